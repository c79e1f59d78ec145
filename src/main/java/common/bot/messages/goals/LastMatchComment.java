/*
 * Supplies goal commentary about how the scoring team's previous match ended, offered only when
 * the team has played earlier matches and now leads. getComment picks one text family from
 * teamLastMatchStatus and adds each candidate to the shared comments map, with the Swedish lines
 * under key 11 and the English under key 12. Placeholders such as <'teamName'> are filled by
 * botData.format. The class allows a follow-up but not reuse.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

import org.eclipse.jface.util.Util;

public class LastMatchComment
    extends BotGoalCommentTemplate
{
    /**
     * Both conditions must hold: with zero matches played there is no earlier result, and every
     * text assumes the team is ahead, so a 2-1 score passes while 1-1 or 0-1 does not.
     */
    public boolean canHandle(Bot.BotGoalData botData)
    {   return botData.teamMatchesPlayed > 0 && botData.teamScore>botData.opponentScore;   } // Team leads current match
    public boolean allowReuse()         { return( false );  }
    public boolean allowFollowUp()      { return( true );  }

    public void getComment(Bot.BotGoalData botData, HashListMap<Integer,String> comments)
    {
        if( Util.equals(botData.teamLastMatchStatus, "win") )
        {
            comments.add(11, botData.format("<'teamName'> verkar ha behållt farten från vinsten i sin förra match. <'opponentName'> får se upp!"));
            comments.add(11, botData.format("Kommer <'teamName'> ta en ny vinst i bara farten?"));
            comments.add(12, botData.format("<'teamName'> won their last match, and seems to have kept their spirits up."));

            // These lines are added on top of the three win lines above, so when both teams won
            // last time the map gets six candidates instead of three.
            if( Util.equals(botData.opponentLastMatchStatus, "win") )
            {   // Both won last match
                comments.add(11, botData.format("Både <'teamName'> och <'opponentName'> vann sin förra match, men just nu verkar det vara <'teamName'> som tagit med sig mest glöd till den här matchen"));
                comments.add(11, botData.format("Båda lagen kommer med en vinst överst i sitt bagage. Får se om <'teamName'> fortsätter förvalta den bäst..."));
                comments.add(12, botData.format("<'teamName'> is in the lead in this match, but don't count <'opponentName'> out as both teams won their last match."));
            } // End of if both won last match
        } // End of last match won case
        else if( Util.equals(botData.teamLastMatchStatus, "tie") )
        {   // Draw in last match
            comments.add(11, botData.format("I sin förra match spelade <'teamName'> lika. Det verkar som om de satsar på att ta revansch nu mot <'opponentName'> istället"));
            comments.add(11, botData.format("Ska det bli en vinst för <'teamName'> i <'arenaName'>? Deras förra match slutade lika"));
            comments.add(12, botData.format("The last game of <'teamName'> ended with a tie, let's see if they manage to keep the lead over <'opponentName'>"));
        }
        else
        {   // Team lost last match
            // Any status that is neither "win" nor "tie", null included, lands in this branch and
            // gets the lost-last-match texts.
            comments.add(11, botData.format("<'teamName'> förlorade sin förra match, men det lutar åt att de satsar på att ta revansch mot <'opponentName'>"));
            comments.add(11, botData.format("<'teamName'> förlorade sin förra match, men det verkar som om de satsar på att ta revansch mot <'opponentName'>"));
            comments.add(11, botData.format("<'teamName'> förlorade sin förra match, men det ser att att bli revansch i <'arenaName'>"));
            comments.add(11, botData.format("Det verkar som om <'teamName'> lyckats hålla lågan uppe efter förlusten i förra matchen"));
            comments.add(11, botData.format("Ska det bli revansch för <'teamName'> i <'arenaName'>? De förlorade sin förra match i turneringen"));
            comments.add(11, botData.format("Tungt bagage med en förlust senast för <'teamName'>. Starkt att hålla lågan uppe ändå!"));
            comments.add(12, botData.format("<'teamName'> is in the lead despite the fact that they lost their previous match."));
        }
    }
}
