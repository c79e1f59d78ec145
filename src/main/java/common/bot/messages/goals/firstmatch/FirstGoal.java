/*
 * Greets the opening goal of a team's first match in the cup. canHandle needs no earlier matches
 * and a combined score of exactly one. getComment picks scorer-named or team-only variants by
 * hasPlayer, each case giving two Swedish lines under key 11 and one English line under key 12.
 * Unlike most templates here it allows reuse.
 */
package common.bot.messages.goals.firstmatch;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class FirstGoal extends BotGoalCommentTemplate {

    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        // A combined score of one marks the match's first goal: 1-0 qualifies, but 2-0 or 1-1 does
        // not.
        return data.teamMatchesPlayed == 0 && data.teamScore+data.opponentScore == 1;
    }

    @Override
    public boolean allowReuse() {
        return true;
    }

    @Override
    public void getComment(Bot.BotGoalData data, HashListMap<Integer, String> comment) {
        if(data.hasPlayer) {
            comment.add(11,data.format("<'scorerName'>' inleder matchen och <'cupName'> starkt och sätter första målet för <'teamName'>!"));
            comment.add(11,data.format("Första målet i matchen och turneringen för <'scorerName'> av <'teamName'>!"));
            comment.add(12,data.format("First score for <'teamName'> by <'scorerName'>' in this years <'cupName'>."));
        }
        else {
            comment.add(11,data.format("<'teamName'> inleder matchen och <'cupName'> starkt med sitt första mål!"));
            comment.add(11,data.format("Bra start i turneringen för <'teamName'> som sätter första målet i matchen!"));
            comment.add(12,data.format("First score for <'teamName'> in this years <'cupName'>."));
        }
    }

    @Override
    public boolean allowFollowUp() {
        return true;
    }
}
