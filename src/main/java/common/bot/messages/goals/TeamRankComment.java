/*
 * Comments on a team's place in goal rankings once it has scored more than six goals. canHandle
 * passes when any of four ranks is below six: tournament or category, absolute or per match.
 * getComment looks at the tournament-wide pair first and turns to the category pair only when both
 * tournament ranks are six or more. Within the chosen pair it reports the lower rank, and ties go
 * to the per-match figure. Every line goes under key 11, with no English variant.
 */
package common.bot.messages.goals;

import common.HashListMap;
import common.bot.Bot;
import common.bot.messages.BotGoalCommentTemplate;

public class TeamRankComment extends BotGoalCommentTemplate {
    @Override
    public boolean canHandle(Bot.BotGoalData data) {
        // Requires at least one earlier match and more than six tournament goals, so early goals
        // never bring a ranking remark; since one rank must be under six, one of getComment's
        // branches always adds lines.
        return data.teamMatchesPlayed > 0 &&
                data.teamMadeGoals > 6 &&
                (data.teamRankCategory < 6 || data.teamRankCategoryPerMatch < 6 ||
                data.teamRankTotal < 6 || data.teamRankTotalPerMatch < 6);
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
        // Tournament-wide ranks take precedence over category ranks
        if(data.teamRankTotal < 6 || data.teamRankTotalPerMatch < 6) {
            // Example: total rank 3 with per-match rank 2 gives the per-match lines, total 2 with
            // per-match 9 gives the absolute lines, and equal ranks fall to the per-match lines.
            if(data.teamRankTotal < data.teamRankTotalPerMatch) {
                comment.add(11,data.format("Just nu är det <'teamName'> som gjort <'teamRankTotal' plural='flest|näst flest|tredje flest|<'teamRankTotal'>e flest'> mål (<'teamMadeGoals'> st) av alla lag i hela turneringen."));
                comment.add(11,data.format("När jag räknar på det ser jag att det just nu är <'teamName'> med sina <'teamMadeGoals'> mål som gjort <'teamRankTotal' plural='flest|näst flest|tredje flest|<'teamRankTotal'>e flest'> mål av alla lag i hela turneringen."));
                comment.add(11,data.format("Det går bra för <'teamName'>. I mina tabeller ser jag att de med sina <'teamMadeGoals'> mål faktiskt gjort <'teamRankTotal' plural='flest|näst flest|tredje flest|<'teamRankTotal'>e flest'> mål av alla lag i hela turneringen."));
            }
            else {
                comment.add(11,data.format("Just nu är det <'teamName'> som gjort <'teamRankTotalPerMatch' plural='flest|näst flest|tredje flest|<'teamRankTotalPerMatch'>e flest'> mål per match (<'teamMadeGoalsPerMatch'> st) av alla lag i hela turneringen."));
                comment.add(11,data.format("När jag räknar på det ser jag att det just nu är <'teamName'> som gjort <'teamRankTotalPerMatch' plural='flest|näst flest|tredje flest|<'teamRankTotalPerMatch'>e flest'> mål per match av alla lag i hela turneringen (<'teamMadeGoalsPerMatch'> st) ."));
            }
        }
        else if(data.teamRankCategory < 6 || data.teamRankCategoryPerMatch < 6) {
            // Reached only when both tournament ranks are six or more, so a category rank is under
            // six here; the same lower-rank rule picks the wording.
            if(data.teamRankCategory < data.teamRankCategoryPerMatch) {
                comment.add(11,data.format("Just nu är det <'teamName'> som gjort <'teamRankCategory' plural='flest|näst flest|tredje flest|<'teamRankCategory'>e flest'> mål (<'teamMadeGoals'> st) av alla lag i <'category.name'>."));
                comment.add(11,data.format("När jag räknar på det ser jag att det just nu är <'teamName'> med sina <'teamMadeGoals'> mål som gjort <'teamRankCategory' plural='flest|näst flest|tredje flest|<'teamRankCategory'>e flest'> mål av alla lag i <'category.name'>."));
            }
            else {
                comment.add(11,data.format("Just nu är det <'teamName'> som gjort <'teamRankCategoryPerMatch' plural='flest|näst flest|tredje flest|<'teamRankCategoryPerMatch'>e flest'> mål per match (<'teamMadeGoalsPerMatch'> st) av alla lag i <'category.name'>."));
                comment.add(11,data.format("När jag räknar på det ser jag att det just nu är <'teamName'> som gjort <'teamRankCategoryPerMatch' plural='flest|näst flest|tredje flest|<'teamRankCategoryPerMatch'>e flest'> mål per match av alla lag i <'category.name'> (<'teamMadeGoalsPerMatch'> st) ."));
            }
        }

    }
}
