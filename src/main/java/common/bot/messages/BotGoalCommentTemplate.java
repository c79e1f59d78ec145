/*
 * Turns a subclass's candidate sentences into one bot comment per language key. create asks
 * getComment to fill a HashListMap of alternatives and picks one at random for each key. It then
 * makes sure each pick ends in punctuation. Under the happy scheme it may also swap punctuation
 * for emojis, append a follow-up and prepend a shout-out from BotMessageUtil. The map is
 * serialised to JSON and handed to EntityFactory together with the subclass's class name, which
 * BotMessageUtil.findGoalMessage later reads back to enforce allowReuse.
 */
package common.bot.messages;

import com.google.gson.Gson;

import common.HashListMap;
import common.bot.Bot;
import common.log.Logga;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.web.app.iface.BotComment;
import modules.web.app.impl.BotCommentImpl;

/**
 * Generates the base text describing the goal
 * 
 *
 */
public abstract class BotGoalCommentTemplate {

	/**
	 * Shared by every subclass instance; it is only used to serialise the final language-to-text
	 * map.
	 */
	private static Gson gson = new Gson();
	
	
	abstract public boolean canHandle(Bot.BotGoalData data);
	
	abstract public boolean allowReuse();
	
	
	/**
	 * A subclass returning true here makes BotMessageUtil.findGoalMessage drop every candidate
	 * that returns false for the same data.
	 */
	public boolean isHighPriority(Bot.BotGoalData data) {
		return false;
	}

	/**
	 * If true, other text could be added on additional later lines
	 */
	abstract public boolean allowFollowUp();
	
	
	/**
	 * Filling this doesn't guarantee that a comment will be generated
	 */
	abstract public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment);
	



	/**
	 * Returns null when getComment left every language's list empty, so callers must handle a
	 * missing comment.
	 */
	public final BotComment create(Bot.BotGoalData data, Cup.BotCommentSchemes scheme) {
		HashListMap<Integer, String> alternatives = new HashListMap<Integer, String>();
		
		getComment(data, alternatives);
	
		Map<Integer, String> comment = new HashMap<Integer, String>();
		
		
		for (Integer integer : alternatives.keySet()) {
			int language = integer;
			
			List<String> strings = alternatives.get(language);
			if (!strings.isEmpty()) {
				// Math.random()*size lies in [0, size), so the cast always gives a valid index;
				// for example, size 3 and a random value of 0.9 give index 2.
				String string = strings.get((int) (Math.random()*strings.size())).trim();
				
				// Sentences without a closing . ! or ? get a period, so the emoji swap below
				// normally finds a '.' to replace.
				if (!string.endsWith(".") && !string.endsWith("!") && !string.endsWith("?"))
					string += ".";

				
				if (scheme == Cup.BotCommentSchemes.happy) {
					// Each swap fires with roughly 30% probability. replaceFirst hits the first
					// match, which may sit mid-sentence rather than at the end.
					if (Math.random() > 0.7)
						string = string.replaceFirst("\\.", BotMessageUtil.getEmojis(1));
					
					if (Math.random() > 0.7)
						string = string.replaceFirst("!", BotMessageUtil.getEmojis(2));
				}
					

				
				comment.put(language, string);
			}
		}


		if (comment.isEmpty())
			return null;
		
		
		
		if (scheme == Cup.BotCommentSchemes.happy) {
			// Follow-ups are only appended to languages that already have a comment; keys present
			// only in the follow-up map are ignored.
			if (allowFollowUp() && Math.random() > 0.5) {
				
				HashListMap<Integer, String> followUp = new HashListMap<Integer, String>();
				BotMessageUtil.getFollowUp(data, followUp);
				for (Integer integer : followUp.keySet()) {
					int language = integer;
					
					if (comment.containsKey(language)) {
						List<String> strings = followUp.get(language);
						if (!strings.isEmpty()) {
							String string = comment.get(language);
							comment.put(language, string +" " + strings.get((int) (Math.random()*strings.size())) + (Math.random() > 0.8 ? " " + BotMessageUtil.getEmojis(1) : ""));
						}
					}
				}
				
			}
		
			// This roll is independent of the follow-up roll, so one comment can get both: the
			// shout-out is prepended on its own line above the existing text.
			if (allowFollowUp() && Math.random() > 0.5) {
				
				HashListMap<Integer, String> shoutOut = new HashListMap<Integer, String>();
				BotMessageUtil.getShoutout(data, shoutOut);
				for (Integer integer : shoutOut.keySet()) {
					int language = integer;
					
					if (comment.containsKey(language)) {
						List<String> strings = shoutOut.get(language);
						if (!strings.isEmpty()) {
							String string = comment.get(language);
							comment.put(language, BotMessageUtil.getFireworks(2) + " " + strings.get((int) (Math.random()*strings.size())) + " " + BotMessageUtil.getFireworks(2) + "\n" + string);
						}
					}
				}
				
			}
		}
		

		
		Logga.Debug("Bot", "Commenting: " + comment);
		
		
		// The class name is stored as the template identifier, which is what getUsedTemplates in
		// BotMessageUtil reads back for the same match.
		return EntityFactory.construct(BotCommentImpl.class, gson.toJson(comment), getClass().getName(), 0, data.matchId);
		
	}
}
