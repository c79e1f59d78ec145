/*
 * Draws unplaced teams into a category's conferences. It can first resize the conferences,
 * creating or removing some. It then deletes unlocked placements and seeds all unplaced teams as
 * one list. The teams are dealt, conflicts are separated, and the wrappers are written back.
 * Playoff auto-refresh is off for the whole draw and is restored in a finally block.
 */
package algorithm.conference;

import algorithm.Lotter;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerStrategy;
import algorithm.groupcalc.GroupCalc;
import algorithm.seed.TeamSeedStrategy;

import common.ProgressListener;
import common.T;
import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.PlayoffImpl;

public class StandardConferenceLotter implements Lotter<ConferenceStage> {
    @Taint
    private static final Query removeUnlockedTeams = new Query(StandardConferenceLotter.class, 1, "SELECT cm.delete_unlockedTeams(0, %d,%d,%d,%d)");
    private static final Query getConferences = new Query(StandardConferenceLotter.class, 2, "SELECT * FROM cm.view_divisions WHERE categoryId=%d AND stageId=%d AND editionId=%d");
    private static final Query getTeams = new Query(StandardConferenceLotter.class, 3, "SELECT cm.view_teams.* FROM cm.view_teams\n" +
            "   WHERE id NOT IN ( SELECT teamId FROM cm.view_teamDivisions WHERE divisionId IS NOT NULL)\n" +
            "   AND categoryId = %d\n" +
            "   AND stageId = %d\n" +
            "   AND editionId = %d\n" +
            "   AND subCupId = %d\n");
    private static final Query isLocked = new Query(StandardConferenceLotter.class, 4, "SELECT locked FROM cm.rel_conferenceTeams WHERE teamId=%d");
    @Taint
    private static final Query refreshPlayoff = new Query(StandardConferenceLotter.class, 5, "SELECT cash.refresh_playoff(%d)");
    /**
     * When true, execute first sets the number and sizes of conferences from the rule template
     * before drawing.
     */
    private boolean createConferences;

    public StandardConferenceLotter(boolean createConferences) {
        this.createConferences = createConferences;
    }

    public StandardConferenceLotter() {
        this(false);
    }

    public void execute(LocalCategory category, ProgressListener pl) throws LotException {
        pl.begin(T.T("Lottar lagen i X...", category.getNameString()), "", 7);
        pl.work(1);
        // The rule template's extra-conference flag decides whether group sizes are calculated up
        // or down for the category's team count.
        if (createConferences) {
            GroupCalc groupCalc = new GroupCalc();
            List<Integer> sizes = category.getRuleTemplate().getConferenceSizes();
            if (category.getRuleTemplate().getUseExtraConference()) {
                groupCalc.forceCalculateUp(category.getTeams().size(), sizes);
            } else {
                groupCalc.forceCalculateDown(category.getTeams().size(), sizes);
            }
            List<Division> conferences = getConferences.getEntities(Division.class, category, category.getStage(), category.getEdition());
            pl.begin(T.T("Skapar och uppdaterar grupper..."), "", Math.max(groupCalc.getGroupCount(), conferences.size()) + 1);
            pl.work(1);
            // Existing conferences are reused in order and new ones are constructed for the rest.
            // For example, 3 groups and 5 existing conferences reuse the first 3, and the loop
            // below removes the last 2.
            for (int i = 0; i < groupCalc.getGroupCount(); i++) {
                Conference c = null;
                if (i >= conferences.size()) {
                    c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
                } else {
                    c = (Conference) conferences.get(i);
                }
                c.setSize(groupCalc.getTeamCount(i));
                pl.work(1);
            }
            for (int i = groupCalc.getGroupCount(); i < conferences.size(); i++) {
                conferences.get(i).remove();
                pl.work(1);
            }
            pl.end(null);
        }
        pl.work(1);
        List<ConferenceWrapper> series = new ArrayList<ConferenceWrapper>();
        List<Playoff> playoffs = PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, category, category.getEdition(), category.getSubCup());
        // The finally block turns auto-refresh back on and refreshes each playoff even on an
        // exception or the early return when there are no conferences.
        try {
            for (Playoff playoff : playoffs) {
                playoff.getSetting("AutoRefresh").set("off");
            }
            pl.begin(T.T("Tar bort ol\u00e5sta lag..."), "", 0);
            // Must run before getTeams, so that the teams it frees are returned as unplaced and
            // drawn again.
            removeUnlockedTeams.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
            pl.end(null);
            pl.work(1);
            for (Division g : getConferences.getEntities(Division.class, category, category.getStage(), category.getEdition())) {
                ConferenceWrapper s = new ConferenceWrapper((Conference) g);
                series.add(s);
            }
            pl.work(1);
            if (series.size() < 1) {
                    pl.end(null);
                return;
            }
            final List<BaseTeam> teams = getTeams.getEntities(BaseTeam.class, category, category.getStage(), category.getEdition(), category.getSubCup());
            TeamSeedStrategy sort = TeamSeedStrategy.create(category);
            sort.execute(teams);
            pl.work(1);
            DealerStrategy d = DealerStrategy.create(category);
            pl.begin(T.T("Delar ut lagen"), T.T("Delar ut lagen till de olika grupperna"), 0);
            d.execute(series, teams);
            pl.end(null);
            pl.work(1);
            TeamConflictStrategy conf = TeamConflictStrategy.create(category);
            pl.begin(T.T("Kontrollerar konflikter"), T.T("Kontrollerar om det finns konflikter inom gruppen"), 0);
            // Gives locked teams -1. Otherwise the value is the distance between the two teams in
            // seeded order; for example, positions 2 and 5 give 3. Only a team compared with
            // itself gives 0.
            conf.execute(series, new Relation<BaseTeam>() {
                public int compare(BaseTeam adam, BaseTeam eve) {
                    if (isLocked(adam) || isLocked(eve)) {
                        return -1;
                    }
                    return Math.abs(teams.indexOf(adam) - teams.indexOf(eve));
                }

                public boolean better(BaseTeam oldItem, BaseTeam newItem) {
                    return false;
                }
            });

            for (ConferenceWrapper wrapper : series) {
                wrapper.manifest();
            }
        } finally {
            for (Playoff playoff : playoffs) {
                playoff.getSetting("AutoRefresh").set("on");
                refreshPlayoff.runQuery(playoff);
            }
        }
        pl.end(null);
        pl.work(1);
        pl.end(null);
    }

    private boolean isLocked(BaseTeam team) {
        DataSet ds = isLocked.runQuery(team);
        if (ds.next()) {
            return ds.isTrue();
        }
        return false;
    }
}
