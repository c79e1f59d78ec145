/*
 * Adds commentary counting a scorer's goals and the team's goals across the tournament, offered
 * once the team has more than one goal and botData has a scorer. Three base lines are added on
 * every call. A further set comparing the player's goals with matches played is added only when
 * both counts exceed one. Reuse and follow-up are both allowed.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class PlayerGoalCountComment
    extends BotGoalCommentTemplate
{
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.teamMadeGoals >1 && botData.hasPlayer; }
    public boolean allowReuse()         { return( true  );  }
    public boolean allowFollowUp()      { return( true  );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {

        comments.add(11, botData.format("Det där var <'playerMadeGoals' plural='första|andra|tredje|<'playerMadeGoals'>e'> målet för <'scorerName'> och <'teamMadeGoals' plural='Första|Andra|Tredje|<'teamMadeGoals'>e'> målet för <'teamName'> under turneringen"));
        comments.add(11, botData.format("Ni på plats såg precis <'scorerName'> göra sitt <'playerMadeGoals' plural='första|andra|tredje|<'playerMadeGoals'>e'> mål under <'cupName'>"));
        comments.add(12, botData.format("That was the <'playerMadeGoals' plural='first|second|third|<'playerMadeGoals'>th'> goal by <'scorerName'> and the <'teamMadeGoals' plural='first|second|third|<'teamMadeGoals'>th'> goal by <'teamName'> during the tournament"));

        // For example, playerMadeGoals 3 with teamMatchesPlayed 2 passes, while either count at 1
        // skips these three lines.
        if( botData.playerMadeGoals>1 && botData.teamMatchesPlayed>1 )
        {
            comments.add(11, botData.format("Det där var <'scorerName'>s <'playerMadeGoals' plural='Första|Andra|Tredje|<'playerMadeGoals'>e'> mål under <'cupName'>. Bra jobbat!"));
            comments.add(11, botData.format("<'playerMadeGoals'> mål på <'teamMatchesPlayed' format='add(1)'> matcher av <'scorerName'>. Starkt jobbat!"));
            comments.add(12, botData.format("<'playerMadeGoals'> goals in <'teamMatchesPlayed' format='add(1)'> matches by <'scorerName'>"));
        }
    }
}
