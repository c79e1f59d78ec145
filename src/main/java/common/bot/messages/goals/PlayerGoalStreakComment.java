/*
 * Comments on a scorer's goals in the current match, offered once playerFakeGoalStreak exceeds one
 * and marked high priority once playerRealGoalStreak exceeds two. The texts built on
 * playerRealGoalStreak speak of goals in a row, while those built on playerFakeGoalStreak count
 * goals against the opponent that need not be consecutive. getComment walks an if-else chain, so
 * exactly one text group is added per call. Reuse and follow-up are both allowed.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class PlayerGoalStreakComment
    extends BotGoalCommentTemplate
{
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.playerFakeGoalStreak > 1; } // Player has made more than 1 goal against opponent.
    public boolean allowReuse()         { return( true  );  }
    public boolean allowFollowUp()      { return( true  );  }
    /**
     * Uses the consecutive count, so a player with three non-consecutive goals passes canHandle
     * but is not high priority unless playerRealGoalStreak is at least 3.
     */
    public boolean isHighPriority(Bot.BotGoalData botData)     { return botData.playerRealGoalStreak > 2; }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        // Order matters: the consecutive counts are checked before the non-consecutive hat-trick,
        // so a real streak of 3 gets the true hat-trick text even when playerFakeGoalStreak is
        // also 3.
        if( botData.playerRealGoalStreak>3 )
        {
            comments.add(11, botData.format("<'scorerName'> är ostoppbar! <'playerRealGoalStreak'> mål på raken..."));
            comments.add(12, botData.format("<'scorerName'> is unstoppable! <'playerRealGoalStreak'> goals in a row!"));
        }
        else if( botData.playerRealGoalStreak==3 )
        {
            comments.add(11, botData.format("Hattrick! <'scorerName'> gjorde precis sitt tredje mål på raken mot <'opponentName'>."));
            comments.add(12, botData.format("Hattrick! <'scorerName'> just made the third goal in a row against <'opponentName'>."));
        }
        else if( botData.playerFakeGoalStreak==3 )
        {
            comments.add(11, botData.format("Hattrick! Kanske inte äkta, men <'scorerName'> gjorde precis sitt tredje mål mot <'opponentName'>."));
            comments.add(11, botData.format("Tre mål av <'scorerName'> mot <'opponentName'>. Inte på rad, men vi ger <'scorerName' format='first'> en hattrick ändå va?"));
            comments.add(11, botData.format("Det där var <'scorerName'>s tredje mål den här matchen."));
            comments.add(12, botData.format("Three goals by <'scorerName'> against <'opponentName'>. Perhaps not in a row, but close enough to give <'scorerName' format='first'> hattrick"));
        }
        else if( botData.playerRealGoalStreak==2 )
        {
            comments.add(11, botData.format("Två mål på raken av <'scorerName'>. Får vi se en hattrick måntro?"));
            comments.add(11, botData.format("Nära hattrick för <'scorerName'> nu, med två mål på raken."));
            comments.add(11, botData.format("Två mål på raken av <'scorerName'>!"));
            comments.add(11, botData.format("<'scorerName'> satte en till! Två mål efter varandra nu."));
            comments.add(11, botData.format("<'scorerName'> på väg mot en hattrick!"));
            comments.add(12, botData.format("Two goals in a row by <'scorerName'>. Closing in on a hattrick perhaps?"));
        }
        else
        {
            // Reached when no earlier branch fits, e.g. playerFakeGoalStreak 4 with
            // playerRealGoalStreak 1 lands here, while fake 4 with real 2 takes the two-in-a-row
            // texts above.
            comments.add(11, botData.format("Det där var <'scorerName'>s <'playerFakeGoalStreak' plural='första|andra|tredje|<'playerFakeGoalStreak'>e'> mål mot <'opponentName'>."));
            comments.add(11, botData.format("Det där var <'scorerName'>s <'playerFakeGoalStreak' plural='första|andra|tredje|<'playerFakeGoalStreak'>e'> mål den här matchen."));
            comments.add(11, botData.format("Se upp för <'scorerName'> <'opponentName'>! <'playerFakeGoalStreak'> mål bara den här matchen (än så länge)."));
            comments.add(11, botData.format("<'scorerName'> är på gång nu! <'playerFakeGoalStreak'> mål mot <'opponentName'>."));
            comments.add(12, botData.format("That was <'scorerName'>s <'playerFakeGoalStreak' plural='first|second|third|<'playerFakeGoalStreak'>th'> goal against <'opponentName'>."));
        }
    }
}
