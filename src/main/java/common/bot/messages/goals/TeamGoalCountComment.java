/*
 * Offers tournament goal-tally remarks after a team scores in a later match. canHandle admits the
 * event only when the team has played earlier matches and its tournament goal total exceeds its
 * score in this match; getComment then files three Swedish variants under key 11 and one English
 * line under key 12, each filled by data.format.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class TeamGoalCountComment extends BotGoalCommentTemplate {
    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        // Example: 2 matches played, 5 tournament goals and a current score of 1 passes, while a
        // team whose only goals came in this match (made 1, score 1) fails.
        return data.teamMatchesPlayed > 0 &&
                data.teamMadeGoals > data.teamScore;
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
        comment.add(11,
                data.format("Det där var <'teamName'>s <'teamMadeGoals' plural='Första|Andra|Tredje|<'teamMadeGoals'>e'> mål totalt under turneringen."));
        comment.add(11,
                data.format("Efter det senaste målet av <'teamName'> noterar jag att de totalt under turneringen har <'teamMadeGoals'> gjorda och <'teamLostGoals'> insläppta mål."));
        comment.add(11,
                data.format("Jag uppdaterar bland mina tabeller för <'teamName'>. Nu har de <'teamMadeGoals'> gjorda och <'teamLostGoals'> insläppta mål."));
        comment.add(12,
                data.format("After that last goal, <'teamName'> have a total of <'teamMadeGoals'> made and <'teamLostGoals'> lost goals."));
    }
}
