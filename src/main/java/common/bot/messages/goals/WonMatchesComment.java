/*
 * Produces an upset remark when the scoring team leads the current match despite having won fewer
 * matches than its opponent. getComment gives two Swedish lines under key 11 and an English line
 * naming the opponent under key 12.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class WonMatchesComment extends BotGoalCommentTemplate {
    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        // Example: team with 1 win, opponent with 3, score 2-1 passes; at 1-1, or with equal win
        // counts, it fails.
        return data.teamWonMatches < data.opponentWonMatches &&
                data.teamScore > data.opponentScore;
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
        comment.add(11,data.format("Trots ett underläge i vunna matcher för <'teamName'> tar de ledningen i matchen. Detta kommer bli spännande!"));
        comment.add(11,data.format("De gick in i matchen med färre vunna matcher, men tar trots det ledningen. bra jobbat <'teamName'>. Vi följer matchen på helspänn."));
        comment.add(12,data.format("<'teamName'> in the lead despite having won fewer matches than <'opponentName'>"));
    }
}
