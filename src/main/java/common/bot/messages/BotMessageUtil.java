/*
 * Selects which registered goal-comment template speaks for a goal and supplies the shared text
 * pieces those templates mix in. findGoalMessage narrows the static template list in three passes:
 * templates that can handle the data, then templates not already used in the match unless they
 * allow reuse, then high-priority ones if any remain. It ends with a random pick. The
 * used-template check reads class names that BotGoalCommentTemplate.create stored with each
 * comment. The remaining methods fill HashListMaps with shout-out and follow-up lines, or build
 * runs of random symbols from fixed byte tables decoded as UTF-8.
 */
package common.bot.messages;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Util;
import common.bot.Bot;
import common.bot.messages.goals.LastMatchComment;
import common.bot.messages.goals.MatchStatisticsComment;
import common.bot.messages.goals.MatchZeroBroken;
import common.bot.messages.goals.PlayerGoalCountComment;
import common.bot.messages.goals.PlayerGoalStreakComment;
import common.bot.messages.goals.PlayerRankComment;
import common.bot.messages.goals.TeamGoalCountComment;
import common.bot.messages.goals.TeamGoalStreakComment;
import common.bot.messages.goals.TeamRankComment;
import common.bot.messages.goals.WonMatchesComment;
import common.bot.messages.goals.firstmatch.FirstGoal;
import common.bot.messages.goals.firstmatch.LastEdition;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BotMessageUtil {

	
	/**
	 * Returns each distinct template name already stored for a match; the %d placeholder receives
	 * the match id passed to runQuery.
	 */
	@Cached(Taints.app)
	private static final Query getUsedTemplates = new Query(BotMessageUtil.class, 0, "SELECT DISTINCT template FROM web.entityView_botComments WHERE matchId = %d");
	

	/**
	 * Filled once by the static initializer below. The order of entries does not affect which
	 * template wins, because the final choice is random.
	 */
	private static List<BotGoalCommentTemplate> messageTemplates;
	
	/**
	 * Example: candidates A (reusable), B (already used in this match, not reusable) and C (high
	 * priority). The reuse pass keeps A and C. Because C is high priority, the last pass keeps
	 * only C, which is returned.
	 */
	public static BotGoalCommentTemplate findGoalMessage(final Bot.BotGoalData data) {

		
		List<BotGoalCommentTemplate> canditateMessages = Util.filter(messageTemplates, new Predicate<BotGoalCommentTemplate>() {
			@Override
			public boolean apply(BotGoalCommentTemplate messageTemplate) {
				return messageTemplate.canHandle(data);
			}
		});
		
		// One query per call, so every goal comment costs a database round trip unless the cached
		// query answers it.
		final Set<String> usedTemplates = getUsedTemplates(data.matchId);
		
		canditateMessages = Util.filter(canditateMessages, new Predicate<BotGoalCommentTemplate>() {
			@Override
			public boolean apply(BotGoalCommentTemplate messageTemplate) {
				return messageTemplate.allowReuse() || !usedTemplates.contains(messageTemplate.getClass().getName());
			}			
		});

		boolean highPriority = false;
		
		// This loop only decides whether any high-priority candidate exists; the filter below
		// calls isHighPriority again to keep them.
		for (BotGoalCommentTemplate template : canditateMessages)
			if (template.isHighPriority(data)) {
				highPriority = true;
				break;
			}
			
		// Copied into a final local so the anonymous Predicate can capture it.
		final boolean filterPriority = highPriority;
		
		canditateMessages = Util.filter(canditateMessages, new Predicate<BotGoalCommentTemplate>() {
			@Override
			public boolean apply(BotGoalCommentTemplate messageTemplate) {
				return !filterPriority || messageTemplate.isHighPriority(data);
			}			
		});
		
		
		// Null when no template can handle the data or all matching ones were already used without
		// reuse allowed.
		if (canditateMessages.isEmpty())
			return null;
		
		
		// Uniform random pick among the survivors, using the same index scheme as in
		// BotGoalCommentTemplate.create.
		return canditateMessages.get((int) (Math.random()*canditateMessages.size()));
		
	}


	/**
	 * Reads the single string column of each row into a set, so duplicate names collapse and
	 * lookups are constant time.
	 */
	private static Set<String> getUsedTemplates(int matchId) {
		DataSet ds = getUsedTemplates.runQuery(matchId);
		
		Set<String> strings = new HashSet<String>();
		
		while (ds.next())
			strings.add(ds.getString());

		
		return strings;
	}
	
	
	/**
	 * Appends to the map it is given rather than replacing it, all under key 11. data.format fills
	 * the <'...'> placeholders from the goal data. Scorer lines are added only when data.hasPlayer
	 * is set, so a goal without a known player never references a scorer name.
	 */
	public static void getShoutout(Bot.BotGoalData data, HashListMap<Integer, String> comment) {
		comment.add(11, "Måååål!");
		comment.add(11, "Mål, där satt den!");
		comment.add(11, data.format("Heja <'teamName'>!"));
		comment.add(11, "Där satt den!");
		comment.add(11, "Det är så det går till!");
		comment.add(11, "Snyggt!");
		comment.add(11, data.format("Grymt jobbat <'teamName'>!"));
		comment.add(11, data.format("<'homeScore'> - <'awayScore'>!"));
		comment.add(11, "Där blev det mål!");
		comment.add(11, "Mål måål måååål!");
		comment.add(11, data.format("<'teamName'> satte den!"));
		comment.add(11, "Bollen smög över mållinjen");
		comment.add(11, data.format("Härlig fart i <'arenaName'>!"));
		comment.add(11, data.format("Jubel i <'arenaName'>!"));
		comment.add(11, data.format("Mål i <'arenaName'>!"));
		comment.add(11, data.format("Utdelning för <'teamName'>!"));
		comment.add(11, data.format("<'teamName'>!"));
		comment.add(11, data.format("<'teamName' format='UP'>!"));
		comment.add(11, data.format("<'teamName' format='UP'>"));
		
		
		if (data.hasPlayer) {
			
			comment.add(11, data.format("Grymt jobbat <'scorerName' format='first'>!"));
			comment.add(11, data.format("Heja <'scorerName' format='first'>!"));
			comment.add(11, data.format("<'scorerName' format='first'>!"));
			comment.add(11, data.format("<'scorerName' format='first.UP'>!"));
			comment.add(11, data.format("<'scorerName' format='first'> satte den!"));
			
		}
		
		
		
	}

	String test = "\ud83d\udc4d";
	
	static {
		// Runs at class load, so messageTemplates is populated before findGoalMessage can first be
		// called.
		messageTemplates = new ArrayList<BotGoalCommentTemplate>();
		
		messageTemplates.add(new FirstGoal());
		messageTemplates.add(new TeamGoalStreakComment());
		messageTemplates.add(new TeamGoalCountComment());
		messageTemplates.add(new TeamRankComment());
		messageTemplates.add(new PlayerGoalCountComment());
		messageTemplates.add(new PlayerGoalStreakComment());
		messageTemplates.add(new MatchZeroBroken());
		messageTemplates.add(new MatchStatisticsComment());
		messageTemplates.add(new WonMatchesComment());
		messageTemplates.add(new LastMatchComment());
		messageTemplates.add(new PlayerRankComment());
		messageTemplates.add(new LastEdition());
	}
		
	
	
	

	
	/**
	 * Each row is four bytes; getString picks rows at random and decodes the concatenated bytes as
	 * UTF-8.
	 */
	private static int[][] emojis = new int[][] {{0xF0, 0x9F, 0x98, 0x81},
			                                     {0xF0, 0x9F, 0x98, 0x83},
			                                     {0xF0, 0x9F, 0x98, 0x84},
			                                     {0xF0, 0x9F, 0x98, 0x8A},
			                                     {0xF0, 0x9F, 0x98, 0x9B},
			                                     {0xF0, 0x9F, 0x98, 0x80}};
	
	
	/**
	 * Same four-byte row format as emojis; read only through getClaps.
	 */
	private static int[][] symbols = new int[][] {{0xF0, 0x9F, 0x91, 0x8D},
			                                     {0xF0, 0x9F, 0x91, 0x8F},
			                                     {0xF0, 0x9F, 0x91, 0x8C}};
	
	
	/**
	 * Same row format; BotGoalCommentTemplate.create asks for two of these on each side of a
	 * shout-out.
	 */
	private static int[][] fireworks = new int[][] {{0xF0, 0x9F, 0x8E, 0x88},
			                                     {0xF0, 0x9F, 0x8E, 0x89},
			                                     {0xF0, 0x9F, 0x8E, 0x8A},
			                                     {0xF0, 0x9F, 0x8F, 0x86},
			                                     {0xF0, 0x9F, 0x92, 0xA5},
			                                     {0xF0, 0x9F, 0x92, 0xAB}};
	

	public static String getClaps(int count) {
		return getString(symbols, count);
	}


	public static String getFireworks(int count) {
		return getString(fireworks, count);
	}

	public static String getEmojis(int count) {
		return getString(emojis, count);
	}



	/**
	 * A count above 1 is jittered by -1, 0 or +1, so a request for 2 yields 1 to 3 symbols. A
	 * count of 1 is used as is, and a count of 0 or less gives an empty string. Rows are drawn
	 * with replacement, so repeats are possible.
	 */
	private static String getString(int[][] chars, int count) {
		List<Integer> bytes = new ArrayList<Integer>();


		if (count > 1)
			count += (int) (Math.random()*3)-1;
		
		
		for (int i = 0; i < count; i++) {
			int[] emoji = chars[(int) (Math.random()*chars.length)];
			
			for (int b : emoji)
				bytes.add(b);
			

		}

		byte[] bytearray = new byte[bytes.size()];


		// The cast wraps values above 127 into negative bytes with the same bit pattern; for
		// example, 0xF0 becomes -16, which is what the UTF-8 decoder expects.
		for (int i = 0; i < bytes.size(); i++)
			bytearray[i] = (byte) (int) bytes.get(i);

		// UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
		// expected to be reached.
		try {
			return new String(bytearray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}

	}
	
	
	
	
	/**
	 * Adds lines under key 11 based on the score after the goal, and adds nothing during
	 * penalties. The branch order matters: the one-goal cases must be tested before the general
	 * lead and deficit cases. Otherwise a 2-1 lead would land in the teamScore > opponentScore
	 * branch. Example: 3-0 reaches the lead branch, and because the difference of 3 is under 4 and
	 * the opponent has 0 goals, both extra groups are added.
	 */
	public static void getFollowUp(Bot.BotGoalData data, HashListMap<Integer, String> comment) {
		
		if (!data.isInPenalties) {

			if (data.teamScore == data.opponentScore) {
				comment.add(11, "Nu är det upp till båda lagen att ta ledningen och kommandot i matchen");
				comment.add(11, data.format("Vi väntar med spänning på vem som tar ledningen efter att <'teamName'> kvitterat"));
				comment.add(11, data.format("Matchen är öppen efter kvitteringen, vem tar kommandot?"));
				comment.add(11, data.format("Viktigt nästa mål efter <'teamName'>s kvittering"));

				// These lines are only offered when the match cannot end level and less than half
				// of it remains.
				if (!data.canTie && data.fractionLeft < 0.5) {
					
					comment.add(11, "Matchen kan ju inte sluta oavgjort, så det är upp till något av lagen att visa framfötterna!");
					comment.add(11, "Det går inte att spela för oavgjort, det gäller att satsa framåt för båda lagen");
				}

			} else if (data.teamScore == data.opponentScore+1) {
				
				comment.add(11, data.format("Nu får vi se om <'teamName'> lyckas hålla i sin nyvunna ledning"));
				comment.add(11, data.format("Det återstår att se om <'teamName'> lyckas behålla ledningen resten av matchen"));
				comment.add(11, data.format("Tror ni <'teamName'> lyckas behålla ledningen resten av matchen?"));
				comment.add(11, data.format("Ett mål är inte omöjligt att hämta upp för <'opponentName'>"));
				comment.add(11, data.format("En kvittering är bara ett mål bort för <'opponentName'>"));
				comment.add(11, data.format("Kommer <'opponentName'> lyckas få in ett kvitteringsmål?"));
				comment.add(11, data.format("Nu får vi se om <'opponentName'> lyckas få in ett kvitteringsmål"));
				comment.add(11, data.format("Kommer <'teamName'> lyckas hålla <'opponentName'> från att kvittera"));
				
				// Only when the opponent has scored, so the lines quoting their goal count never
				// read as zero goals.
				if (data.opponentScore > 0) {
					comment.add(11, data.format("<'opponentName'> har ju redan gjort <'opponentScore'> mål i matchen, så det borde gå att hämta upp <'teamName'> nyvunna ledning!"));
					comment.add(11, data.format("Har man gjort <'opponentScore'> mål kan man göra <'opponentScore' format='add(1)'> (och kvittera), <'teamName'> får akta sig!"));
				}
				
			} else if (data.opponentScore == data.teamScore+1) {

				comment.add(11, data.format("Ett mål till så har <'teamName'> kvitterat. Spännande!"));
				comment.add(11, data.format("Bara ett mål kvar på <'opponentName'>s ledning"));
				comment.add(11, data.format("Kommer <'teamName'> hämta upp det sista ledningsmålet också?"));
				comment.add(11, data.format("Får vi se en kvittering nu också eller kommer <'opponentName'> lyckas hålla emot?"));
				comment.add(11, data.format("Bara ett mål kvar på <'opponentName'>s ledning över <'teamName'> "));
				comment.add(11, data.format("Nu leder <'opponentName'> bara med ett mål över <'teamName'>. Kommer <'teamName'> lyckas kvittera? "));
				
			} else if (data.teamScore > data.opponentScore) {
				comment.add(11, data.format("Kämpa på <'opponentName'>, ni sätter nästa!"));
				comment.add(11, data.format("Ge inte upp <'opponentName'>, ni sätter nästa istället!"));
				comment.add(11, data.format("Jag känner på mig att <'opponentName'> sätter nästa nu!"));
				comment.add(11, data.format("Nu tycker jag det är dags för <'opponentName'> att reducera!"));
				
				// Catch-up encouragement is limited to deficits of 3 or fewer; for example, 5-1
				// gives a difference of 4 and skips it.
				if (data.teamScore - data.opponentScore < 4) {
					comment.add(11, data.format("Kom igen <'opponentName'>! Det är lång ifrån omöjligt att hämta hem <'scoreDiffDown'> mål."));
					comment.add(11, data.format("Nu är det <'scoreDiffDown'> mål till kvittering. Kämpa på <'opponentName'> så ska ni se att det går att kvittera (och kanske vinna!)"));
				}
				
				if (data.opponentScore == 0) {
					comment.add(11, data.format("Ett ryck nu <'opponentName'> så knäcker ni nollan för <'teamName'>"));
					comment.add(11, data.format("Fortfarande chans att knäcka <'teamName'>s nolla"));
				}
				
			} else if (data.opponentScore > data.teamScore) {
				comment.add(11, data.format("Reducerat, men fortfarande <'scoreDiffUp'> mål kvar upp till kvittering"));
				comment.add(11, data.format("Ett välbehövt mål, men fortfarande <'scoreDiffUp'> mål kvar upp till kvittering"));
				comment.add(11, data.format("Kommer det bli <'scoreDiffUp'> mål till för <'teamName'>? I så fall är det kvitterat"));
				comment.add(11, data.format("Gör de <'scoreDiffUp'> mål till så är det kvitterat"));
				comment.add(11, data.format("De håller sig i alla fall kvar i matchen, <'scoreDiffUp'> mål till så är det kvitterat"));
				
				// Only when the scoring team has more than one consecutive goal in the match,
				// which fits the line about closing in.
				if (data.teamGoalStreakInMatch > 1) {
					comment.add(11, data.format("Se upp <'opponentName'>! <'teamName'> kämpar sig närmre och närmre. Nu bara <'scoreDiffUp'> mål kvar upp till kvittering"));
				}
			} 
		}
	}

}
