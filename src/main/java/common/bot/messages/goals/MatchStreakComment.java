/*
 * Goal comment rule that applies only when both the scoring team and its opponent have a match
 * streak above zero; it permits neither reuse nor a follow-up.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class MatchStreakComment
    extends BotGoalCommentTemplate
{
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.teamMatchStreak > 0 && botData.opponentMatchStreak > 0;   } // Both teams have a match streak
    public boolean allowReuse()         { return( false );  }
    public boolean allowFollowUp()      { return( false );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {   }
}
