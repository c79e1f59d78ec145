/*
 * Draws unplaced teams into conferences grouped by lodging area. Each conference area takes a
 * fixed number of teams from each lodging area. Those counts come from the current placements or
 * from a ConferenceAreaLotter, and the conferences are either the existing ones or rebuilt in
 * groups of four. Teams are seeded within their lodging area, dealt into the area's conferences,
 * and separated so teams from the same lodging area avoid each other. The wrappers are written
 * back while playoff auto-refresh is switched off.
 */
package algorithm.conference;

import algorithm.Lotter;
import algorithm.conference.areas.ConferenceAreaLotter;
import algorithm.conflict.Conflict;
import algorithm.conflict.ConflictSolver;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerStrategy;
import algorithm.seed.TeamSeedStrategy;

import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.PlayoffImpl;
import modules.schedule.impl.ConferenceAreaWrapper;

public class LodgingConferenceLotter implements Lotter<ConferenceStage> {
    @Taint
    private static final Query removeUnlockedTeams = new Query(LodgingConferenceLotter.class, 1, "SELECT cm.delete_unlockedTeams(0, %d,%d,%d,%d)");
    private static final Query getConferences = new Query(LodgingConferenceLotter.class, 2, "SELECT * FROM cm.view_divisions WHERE categoryId=%d AND stageId=%d AND editionId=%d");
    /**
     * Selects teams with no division together with their lodging area, which includes the teams
     * that removeUnlockedTeams has just taken out.
     */
    private static final Query getTeams = new Query(LodgingConferenceLotter.class, 3, "SELECT lodging.getTeamLodgingArea(cm.view_teams.id) AS lodgingAreaId, cm.view_teams.* FROM cm.view_teams\n" +
            "   WHERE id NOT IN ( SELECT teamId FROM cm.view_teamDivisions WHERE divisionId IS NOT NULL)\n" +
            "   AND categoryId = %d\n" +
            "   AND stageId = %d\n" +
            "   AND editionId = %d\n" +
            "   AND subCupId = %d\n");
    private static final Query isLocked = new Query(LodgingConferenceLotter.class, 4, "SELECT locked FROM cm.rel_conferenceTeams WHERE teamId=%d");
    @Taint
    private static final Query refreshPlayoff = new Query(LodgingConferenceLotter.class, 5, "SELECT cash.refresh_playoff(%d)");
    /**
     * When cal is null, execute keeps the existing conferences and counts sources from them.
     * Otherwise cal supplies targets and sources, and the conferences are recreated.
     */
    private ConferenceAreaLotter cal;

    public LodgingConferenceLotter(ConferenceAreaLotter cal) {
        this.cal = cal;
    }

    public LodgingConferenceLotter() {

    }


    public void execute(LocalCategory category, ProgressListener pl) throws LotException {
        pl.begin(T.T("Lottar lagen i grupper"), "", 5);
        HashListMap<Location, ConferenceWrapper> series = null;
        if (cal == null) {
            series = getSeries(category);
        } else {
            series = recreateSeries(category);
        }
        // Called after the series are built. With cal null it also deletes unlocked teams, even
        // when the early return below follows.
        HashMatrix<Location, Location, Integer> sources = getSources(category);
        if (series.flatSize() < 1) {
            return;
        }
        DataSet ds = getTeams.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
        HashListMap<Location, BaseTeam> teams = new HashListMap<Location, BaseTeam>();
        final Map<BaseTeam, Location> teamSource = new HashMap<BaseTeam, Location>();
        while (ds.next()) {
            Location source = (Location) LocationImpl.SQL.getEntity(ds.getInt("lodgingAreaId"));
            BaseTeam team = (BaseTeam) ds.getEntity();
            teams.add(source, team);
            teamSource.put(team, source);
        }
        // Seeds each lodging area's list separately, so taking from the front of a list takes that
        // area's highest seeds first.
        TeamSeedStrategy sort = TeamSeedStrategy.create(category);
        for (Location l : teams.keySet()) {
            sort.execute(teams.get(l));
        }
        DealerStrategy dealer = DealerStrategy.create(category);
        // Two teams conflict when they share a lodging area; null areas conflict with each other
        // through Util.equals.
        ConflictSolver<BaseTeam> conflictSolver = new ConflictSolver<BaseTeam>(new Conflict<BaseTeam>() {
            public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
                return Util.equals(teamSource.get(adam), teamSource.get(eve));
            }
        });
        // Example: if the row for area A is {X: 2, Y: 1}, A's conferences get the first two seeded
        // teams from X and the first from Y. remove(0) needs each source list to hold at least the
        // counted number of teams.
        for (Location target : series.keySet()) {
            Map<Location, Integer> groupSources = sources.rows(target);
            List<BaseTeam> groupTeams = new ArrayList<BaseTeam>();
            for (Location source : groupSources.keySet()) {
                for (int i = 0; i < groupSources.get(source); i++) {
                    groupTeams.add(teams.get(source).remove(0));
                }
            }
            dealer.execute(series.get(target), groupTeams);
            // Ranks teams by their position in groupTeams, that is source order and then seed
            // order within a source.
            conflictSolver.solve(series.get(target), new Relation<BaseTeam>() {
                public int compare(BaseTeam adam, BaseTeam eve) {
                    return groupTeams.indexOf(adam) - groupTeams.indexOf(eve);
                }

                public boolean better(BaseTeam oldItem, BaseTeam newItem) {
                    return false;
                }
            });
        }

        TeamConflictStrategy conf = TeamConflictStrategy.create(category);
        pl.begin(T.T("Kontrollerar konflikter"), T.T("Kontrollerar om det finns konflikter inom gruppen"), 0);
        // Checks across all conferences. A pair counts as not conflicting (-1) when either team is
        // locked or the two come from different lodging areas; only unlocked teams from the same
        // area compare as 0.
        conf.execute(new ArrayList<ConferenceWrapper>(series.flatValues()), new Relation<BaseTeam>() {
            public int compare(BaseTeam adam, BaseTeam eve) {
                if (isLocked(adam) || isLocked(eve)) {
                    return -1;
                }
                if (!Util.equals(teamSource.get(adam), teamSource.get(eve))) {
                    return -1;
                }
                return 0;
            }

            public boolean better(BaseTeam oldItem, BaseTeam newItem) {
                return false;
            }
        });
        // Auto-refresh stays off while the conferences are written back. Each playoff is then
        // switched on and refreshed once.
        List<Playoff> playoffs = PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, category, category.getEdition(), category.getSubCup());
        for (Playoff playoff : playoffs) {
            playoff.getSetting("AutoRefresh").set("off");
        }
        for (ConferenceWrapper wrapper : series.flatValues()) {
            wrapper.manifest();
        }
        for (Playoff playoff : playoffs) {
            playoff.getSetting("AutoRefresh").set("on");
            refreshPlayoff.runQuery(playoff);
        }
        pl.end(null);
        pl.work(1);
        pl.end(null);
    }

    /**
     * Builds a source-by-target count of unlocked teams: source is a team's lodging area, target
     * is its conference's area. Locked teams are left out because they stay in place.
     */
    private HashMatrix<Location, Location, Integer> getSources(LocalCategory category) {
        if (cal == null) {
            HashMatrix<Location, Location, Integer> matrix = new HashMatrix<Location, Location, Integer>();
            for (Division g : getConferences.getEntities(Division.class, category, category.getStage(), category.getEdition())) {
                Conference c = (Conference) g;
                ConferenceAreaWrapper caw = new ConferenceAreaWrapper(c);
                Map<BaseTeam, Location> locations = caw.getTeamLodgingAreas();
                for (BaseTeam team : locations.keySet()) {
                    if (!isLocked(team)) {
                        Location source = locations.get(team);
                        Location target = caw.getArea();
                        // The first team for a pair stores 1; each later team adds 1.
                        if (!matrix.containsKey(source, target)) {
                            matrix.put(source, target, 1);
                        } else {
                            matrix.put(source, target, 1 + matrix.get(source, target));
                        }
                    }
                }
            }
            removeUnlockedTeams.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
            return matrix;
        } else {
            return cal.getSources(category);
        }
    }

    private HashListMap<Location, ConferenceWrapper> getSeries(LocalCategory category) {
        HashListMap<Location, ConferenceWrapper> series = new HashListMap<Location, ConferenceWrapper>();
        for (Division g : getConferences.getEntities(Division.class, category, category.getStage(), category.getEdition())) {
            Conference c = (Conference) g;
            ConferenceWrapper cw = new ConferenceWrapper(c);
            ConferenceAreaWrapper caw = new ConferenceAreaWrapper(c);
            series.add(caw.getArea(), cw);
        }
        return series;
    }

    /**
     * Removes every playoff and conference of the category before building new conferences.
     */
    private HashListMap<Location, ConferenceWrapper> recreateSeries(LocalCategory category) {
        HashListMap<Location, ConferenceWrapper> series = new HashListMap<Location, ConferenceWrapper>();
        List<Playoff> playoffs = PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, category, category.getEdition(), category.getSubCup());
        for (Playoff p : playoffs) {
            p.remove();
        }
        for (Division g : getConferences.getEntities(Division.class, category, category.getStage(), category.getEdition())) {
            g.remove();
        }
        Map<Location, Integer> targets = cal.getTargets(category);
        for (Location location : targets.keySet()) {
            // Integer division: a target of 10 teams gives 2 conferences of size 4.
            int numGroups = targets.get(location) / 4;
            for (int i = 0; i < numGroups; i++) {
                Conference c = EntityFactory.construct(ConferenceImpl.class, category.getId(), category.getStage(), category.getEdition(), category.getSubCup());
                c.setSize(4);
                series.add(location, new ConferenceWrapper(c));
                new ConferenceAreaWrapper(c).setArea(location);
            }
        }
        return series;
    }

    /**
     * A team with no row in the conference-team table counts as unlocked.
     */
    private boolean isLocked(BaseTeam team) {
        DataSet ds = isLocked.runQuery(team);
        if (ds.next()) {
            return ds.isTrue();
        }
        return false;
    }
}
