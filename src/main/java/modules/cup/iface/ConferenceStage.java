/*
 * Declares a stage made of conferences, with every query scoped by edition, sub-cup and category.
 * The queries cover whether the stage is finished, whether pseudo-stage teams exist for a given
 * conference size, which teams hold a given rank, and which best-rank conferences there are.
 */
package modules.cup.iface;

import java.util.List;

public interface ConferenceStage extends Stage
{
    public boolean isFinished(Edition edition, SubCup subCup, Category category);
    public boolean hasPseudoStageTeams(int conferenceSize, Edition edition, SubCup subCup, Category category);
    public List<BaseTeam> getTeamsWithRank(Edition edition, SubCup subCup, Category category, int rank);
    public List<BestRankConference> getBestRankCategories(Edition edition, SubCup subCup, Category category);
}
