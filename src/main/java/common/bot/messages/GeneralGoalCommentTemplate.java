/*
 * Template that accepts any goal data, forbids reuse within a match, allows follow-ups and offers
 * one fixed line under key 11.
 */
package common.bot.messages;

import common.HashListMap;
import common.bot.Bot;

public class GeneralGoalCommentTemplate extends BotGoalCommentTemplate {

	@Override
	public boolean canHandle(Bot.BotGoalData data) {
		return true;
	}

	@Override
	public boolean allowReuse() {
		return false;
	}

	@Override
	public boolean allowFollowUp() {
		return true;
	}

	@Override
	public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment) {
		
		comment.add(11, "Testkommentar");
		
		
	}

}
