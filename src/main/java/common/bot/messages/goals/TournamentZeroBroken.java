/*
 * A goal comment template that never applies: canHandle always returns false and getComment adds
 * nothing to the map, so it contributes no text.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class TournamentZeroBroken extends BotGoalCommentTemplate {
    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        return false;
    }

    @Override
    public boolean allowReuse() {
        return false;
    }

    @Override
    public boolean allowFollowUp() {
        return false;
    }

    @Override
    public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment) {

    }
}
