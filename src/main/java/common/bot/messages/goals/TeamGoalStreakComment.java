/*
 * Marks runs of consecutive goals by one team within a match. canHandle requires a run of at least
 * two; getComment adds scorer-named Swedish lines when a player is known and team-only ones
 * otherwise, then always adds two general Swedish lines under key 11 and an English line under key
 * 12.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class TeamGoalStreakComment extends BotGoalCommentTemplate {

    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        // A streak of one is just the goal itself, so only runs of two or more qualify.
        return data.teamGoalStreakInMatch > 1;
    }

    @Override
    public boolean allowReuse() {
        return true;
    }

    @Override
    public boolean allowFollowUp() {
        return true;
    }

    @Override
    public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment) {

        if(data.hasPlayer) {
            // The ordinal list leaves its first slot empty, matching canHandle's exclusion of a
            // streak of one.
            comment.add(11, data.format("<'scorerName'> slår in det <'teamGoalStreakInMatch' plural='|andra|tredje|<'teamGoalStreakInMatch'>e'> målet på raken för <'teamName'>!"));
            comment.add(11, data.format("<'teamGoalStreakInMatch'> mål efter varandra för <'teamName'>. Bra jobbat av <'scorerName'> som satte målet!"));
        }
        else {
            comment.add(11,data.format("<'teamName'> gör sitt <'teamGoalStreakInMatch' plural='|andra|tredje|<'teamGoalStreakInMatch'>e'> mål på raken!"));
            comment.add(11,data.format("Mål efter mål för <'teamName'>. Nu bara rasar målen in."));
        }
        comment.add(11,data.format("<'teamGoalStreakInMatch'> mål efter varandra för <'teamName'>! Nu verkar det som om de sätter fart."));
        comment.add(11,data.format("Jag noterar <'teamGoalStreakInMatch'> mål efter varandra för <'teamName'>. Gör de nästa mål också? "));
        comment.add(12,data.format("<'teamGoalStreakInMatch'> goals in a row for <'teamName'>"));
    }
}
