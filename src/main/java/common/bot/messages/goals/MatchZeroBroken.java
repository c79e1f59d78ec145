/*
 * Comments on a goal that gives the team its first goal while the opponent already has two or
 * more, so a 1-2 score qualifies but 1-1 does not. It adds two Swedish lines under key 11 and one
 * English line under key 12, and allows neither reuse nor a follow-up.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class MatchZeroBroken
    extends BotGoalCommentTemplate
{
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.teamScore==1 && botData.opponentScore>1;   } // Team has scored its first goal while the opponent has more than one
    public boolean allowReuse()         { return( false );  }
    public boolean allowFollowUp()      { return( false );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        comments.add(11, botData.format("Så länge höll <'opponentName'>s nolla. Får se hur balansen i matchen förändras nu när <'teamName'> också gjort mål."));
        comments.add(11, botData.format("<'teamName'> är med i matchen! Nu har båda lagen gjort mål."));
        comments.add(12, botData.format("That was how long <'opponentName'> managed to keep the ball out. Let's see how the balance of the match change when both teams have scored."));
    }
}
