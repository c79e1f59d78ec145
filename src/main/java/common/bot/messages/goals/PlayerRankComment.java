/*
 * Comments on a scorer's place in the goal rankings once they have more than four goals and rank
 * in the top five on at least one of four rankings: tournament or category, by total goals or by
 * goals per match. getComment prefers the tournament-wide ranks over the category ranks. Within
 * the chosen pair it mentions whichever rank is better. Only Swedish texts under key 11 are added;
 * reuse is disallowed and a follow-up allowed.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class PlayerRankComment
    extends BotGoalCommentTemplate
{
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.playerMadeGoals>4 && (botData.playerRankCategory<6||botData.playerRankCategoryPerMatch<6||botData.playerRankTotal<6||botData.playerRankTotalPerMatch<6); } // Player is in top 5 of category or tournament
    public boolean allowReuse()         { return( false );  }
    public boolean allowFollowUp()      { return( true  );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        // Tournament ranks take precedence whenever either is in the top five, e.g. tournament
        // rank 4 with category rank 1 still yields tournament text.
        if( botData.playerRankTotal < 6 || botData.playerRankTotalPerMatch < 6 )
        {
            // A lower rank number is the better placing, and a tie goes to the per-match text. For
            // example, playerRankTotal 3 and playerRankTotalPerMatch 3 pick the per-match lines,
            // while 2 against 7 picks the total-goals lines.
            if( botData.playerRankTotal < botData.playerRankTotalPerMatch )
            {
                comments.add(11, botData.format("Just nu är det <'scorerName'> som gjort <'playerRankTotal' plural='flest|näst flest|tredje flest|<'playerRankTotal'>e flest'> mål (<'playerMadeGoals'> st) av alla spelare i hela turneringen."));
                comments.add(11, botData.format("Skytteligauppdatering! Just nu är <'scorerName'> med sina <'playerMadeGoals'> mål som gjort <'playerRankTotal' plural='flest|näst flest|tredje flest|<'playerRankTotal'>e flest'> mål av alla spelare i hela turneringen."));
                comments.add(11, botData.format("Det går bra för <'scorerName'>. I mina tabeller ser jag att de med sina <'playerMadeGoals'> mål faktiskt gjort <'playerRankTotal' plural='flest|näst flest|tredje flest|<'playerRankTotal'>e flest'> mål av alla spelare i hela turneringen."));
            }
            else
            {
                comments.add(11, botData.format("Just nu är det <'scorerName'> som gjort <'playerRankTotalPerMatch' plural='flest|näst flest|tredje flest|<'playerRankTotalPerMatch'>e flest'> mål per match (<'playerMadeGoalsPerMatch'> st) av alla spelare i hela turneringen."));
                comments.add(11, botData.format("När jag räknar på det ser jag att det just nu är <'scorerName'> som gjort <'playerRankTotalPerMatch' plural='flest|näst flest|tredje flest|<'playerRankTotalperMatch'>e flest'> mål per match av alla spelare i hela turneringen (<'playerMadeGoalsPerMatch'> st) ."));
            }
        }
        else
        {
            // Reached only when both tournament ranks are 6 or more. So once canHandle has passed,
            // one of the category ranks is below 6 and this check holds; called without canHandle,
            // a scorer outside every top five gets no text.
            if( botData.playerRankCategory < 6 || botData.playerRankCategoryPerMatch < 6 )
            {
                // Same choice as above: the category total rank is used only when it is strictly
                // better than the per-match rank.
                if( botData.playerRankCategory < botData.playerRankCategoryPerMatch )
                {
                    comments.add(11, botData.format("Just nu är det <'scorerName'> som gjort <'playerRankCategory' plural='flest|näst flest|tredje flest|<'playerRankCategory'>e flest'> mål (<'playerMadeGoals'> st) av alla spelare i <'category.name'>."));
                    comments.add(11, botData.format("När jag räknar på det ser jag att det just nu är <'scorerName'> med sina <'playerMadeGoals'> mål som gjort <'playerRankCategory' plural='flest|näst flest|tredje flest|<'playerRankCategory'>e flest'> mål av alla spelare i <'category.name'>."));
                }
                else
                {
                    comments.add(11, botData.format("Just nu är det <'scorerName'> som gjort <'playerRankCategoryPerMatch' plural='flest|näst flest|tredje flest|<'playerRankCategoryPerMatch'>e flest'> mål per match (<'playerMadeGoalsPerMatch'> st) av alla spelare i <'category.name'>."));
                    comments.add(11, botData.format("När jag räknar på det ser jag att det just nu är <'scorerName'> som gjort <'playerRankCategoryPerMatch' plural='flest|näst flest|tredje flest|<'playerRankCategoryPerMatch'>e flest'> mål per match av alla spelare i <'category.name'> (<'playerMadeGoalsPerMatch'> st) ."));
                }
            }
        }
    }
}
