/*
 * Builds a single-elimination playoff bracket for one category stage. The three-argument execute
 * loads the stage's teams and its existing playoff, or constructs a new one, but only when the
 * category has no divisions or just one division that is a playoff. It then hands off to the
 * four-argument execute. That method clears old playoff rows, seeds the teams and pads them with
 * filler teams up to a power of two. It then halves the list of conflict groups round by round,
 * with a dealer strategy pairing groups and a conflict strategy reworking the pairings under a
 * relation that scores each pair of teams; the last group's children become the matches.
 */
package algorithm.playoff;

import algorithm.Lotter;
import algorithm.conference.LotException;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerStrategy;
import algorithm.seed.TeamSeedStrategy;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Taint;
import common.name.Name;

import db.Query;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.PlayoffImpl;

public class StandardPlayoffLotter implements Lotter<PlayoffStage> {
    private static final Query getTeams = new Query(StandardPlayoffLotter.class, 1,
            "SELECT * FROM cm.view_teams WHERE categoryId=%d AND stageId=%d AND editionId=%d AND subCupId=%d");
    @Taint
    private static final Query removeOldPlayoff = new Query(StandardPlayoffLotter.class, 2,
            "SELECT cm.delete_playoff(0, %d, %d, %d, %d)");
    @Taint
    private static final Query refreshPlayoff = new Query(StandardPlayoffLotter.class, 3,
            "SELECT cash.refresh_playoff(%d)");
    private static final Query getPlayoff = new Query(StandardPlayoffLotter.class, 4,
            "SELECT * FROM cm.entityView_playoffs \t\tWHERE categoryId = %d\t\t\t\tAND stageId = %d\t\t\t\tAND editionId = %d\t\t\t\tAND subcupId = %d");
    @Taint
    private static final Query movePlayoffTeams = new Query(StandardPlayoffLotter.class, 5,
            "UPDATE cm.rel_playoffTeams SET playoffRank = -playoffRank -1000 WHERE playoffId = %d;");
    @Taint
    private static final Query clearPlayoffTeams = new Query(StandardPlayoffLotter.class, 7,
            "DELETE FROM cm.rel_playoffTeams WHERE playoffRank < 0 AND playoffId = %d;");
    @Taint
    public static final Query clear = new Query(StandardPlayoffLotter.class, 6, "SELECT cm.clear_playoff(0,%d)\n");

    // Filler team used to pad the bracket up to a power of two
    private class FakeTeam implements PseudoTeam {
        /**
         * Every accessor returns a neutral value (null, zero or no-op), so filler teams carry no
         * division, category, name or settings; getPseudoPlace returns 0, so getPseudoPlace and
         * pseudoDiff treat a filler as being at place 0.
         */
        @Override
        public Division getPseudoDivision() {
            return null;
        }

        @Override
        public int getPseudoDivisionId() {
            return 0;
        }

        @Override
        public int getPseudoPlace() {
            return 0;
        }

        @Override
        public LocalCategory getLocalCategory() {
            return null;
        }

        @Override
        public void setCategory(Category category) {}

        @Override
        public Stage getStage() {
            return null;
        }

        @Override
        public void setStage(Stage stage) {}

        @Override
        public boolean isPseudo() {
            return true;
        }

        @Override
        public Division getDivision() {
            return null;
        }

        /**
         * An id of -1 keeps filler teams apart from stored teams, and equals below compares by
         * identity, so no two fillers are ever equal.
         */
        @Override
        public int getId() {
            return -1;
        }

        @Override
        public Setting getSetting(String name) {
            return null;
        }

        @Override
        public boolean equals(Entity e) {
            return e == this;
        }

        @Override
        public void remove() {}

        @Override
        public SubCup getSubCup() {
            return null;
        }

        @Override
        public Edition getEdition() {
            return null;
        }

        @Override
        public Name getName() {
            return null;
        }

        @Override
        public int getRank() {
            return 0;
        }

        @Override
        public RegistrationClub getRegClub() {
            return null;
        }

        @Override
        public Setting getSetting(Enum e) {
            return null;
        }

        @Override
        public int getCategoryId() {
            return 0;
        }

        @Override
        public Team getRealTeam() {
            return null;
        }

        @Override
        public boolean hasClones() {
            return false;
        }

        @Override
        public Category getCategory() {
            return null;
        }

        @Override
        public boolean isHidden() {
            return true;
        }
    }

    /**
     * Mutates the caller's teams list: seeding reorders it and filler teams are appended, so
     * afterwards indexOf positions reflect seed order. With an empty list, the playoff is only
     * cleared and no bracket is built.
     */
    public void execute(Playoff group, java.util.List<BaseTeam> teams, LocalCategory category, ProgressListener pl) {
        if (teams.isEmpty()) {
            clear.runQuery(group);
            return;
        }
        // These two steps must run in this order. A rank r of zero or more becomes -r-1000 (rank 3
        // becomes -1003), and the next delete then removes every row whose rank is below zero.
        movePlayoffTeams.executeQuery(group);
        clearPlayoffTeams.executeQuery(group);
        final java.util.List<FakeTeam> fakeTeams = new java.util.ArrayList<FakeTeam>();
        // Seeding runs before padding, so filler teams always sit after every real team in the
        // list.
        TeamSeedStrategy sort = TeamSeedStrategy.create(category);
        sort.execute(teams);
        // Adds fillers one at a time until the size is a power of two, e.g. 5 real teams get 3
        // fillers to reach 8.
        while (!Util.is2Pow(teams.size())) {
            FakeTeam pTeam = new FakeTeam();
            teams.add(pTeam);
            fakeTeams.add(pTeam);
        }
        java.util.List<PlayoffConflictGroup> list = PlayoffConflictGroup.create(teams);
        final DealerStrategy d = DealerStrategy.create(category);
        final TeamConflictStrategy conf = TeamConflictStrategy.create(category);
        java.util.Map<PseudoTeam, Integer> pseudoDiff = new java.util.HashMap<PseudoTeam, Integer>();
        // Each round replaces the list with half as many groups, e.g. 8 → 4 → 2 → 1, and stops
        // when one group is left for createMatches.
        while (list.size() > 1) {
            final java.util.List<PlayoffConflictGroup> newList = PlayoffConflictGroup.create(list.size() / 2);
            d.execute(newList, list);
            // The map is filled only once, in the first round after dealing. For each pseudo team
            // it records the pseudo-place gap to its first-round mate when that mate is also a
            // pseudo team, e.g. places 1 and 3 give 2. The break stops the search at the first
            // group holding the team, even when no gap is recorded.
            if (pseudoDiff.isEmpty()) {
                for (BaseTeam team : teams) {
                    if (team instanceof PseudoTeam) {
                        PseudoTeam pseudoTeam = (PseudoTeam) team;
                        for (PlayoffConflictGroup g : newList) {
                            BaseTeam mate = g.getMate(team);
                            if (mate != null) {
                                if (mate instanceof PseudoTeam) {
                                    PseudoTeam pseudoMate = (PseudoTeam) mate;
                                    int placediff = Math.abs(pseudoMate.getPseudoPlace() - pseudoTeam.getPseudoPlace());
                                    pseudoDiff.put(pseudoTeam, placediff);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Scores a pair of teams for the conflict strategy; -1 marks a pair that is not to be
            // compared, and any other value is a non-negative distance.
            conf.execute(newList, new Relation<BaseTeam>() {
                public int compare(BaseTeam adam, BaseTeam eve) {
                    //for FakeTeams never compare fakeTeams
                    if (fakeTeams.contains(adam) || fakeTeams.contains(eve)) {
                        return -1;
                    }
                    // Finds each team's current mate in the newly dealt groups; if several groups
                    // report a mate, the last one wins, and a team with none keeps null.
                    BaseTeam adamMate = null;
                    BaseTeam eveMate = null;
                    for (PlayoffConflictGroup g : newList) {
                        if (g.getMate(adam) != null) {
                            adamMate = g.getMate(adam);
                        }
                        if (g.getMate(eve) != null) {
                            eveMate = g.getMate(eve);
                        }
                    }
                    // Excludes the pair when exactly one of them is facing a filler team, so
                    // filler byes are not moved between opponents.
                    if (fakeTeams.contains(adamMate) ^ fakeTeams.contains(eveMate)) { //if only one of the two mates is a fake team
                        return -1;
                    }
                    // These checks apply only when neither team is a LinkTeam. Where a team or its
                    // mate is a PseudoStageTeam paired with a pseudo team, the other side must be
                    // a pseudo team at the same pseudo place, or the pair is excluded.
                    if (!(adam instanceof LinkTeam) && !(eve instanceof LinkTeam)) {
                        if (adam instanceof PseudoStageTeam && adamMate instanceof PseudoTeam) {
                            if (!(eveMate instanceof PseudoTeam)) {
                                return -1;
                            }
                            if (((PseudoTeam) adamMate).getPseudoPlace() != ((PseudoTeam) eveMate).getPseudoPlace()) {
                                return -1;
                            }
                        }
                        if (eve instanceof PseudoStageTeam && eveMate instanceof PseudoTeam) {
                            if (!(adamMate instanceof PseudoTeam)) {
                                return -1;
                            }
                            if (((PseudoTeam) adamMate).getPseudoPlace() != ((PseudoTeam) eveMate).getPseudoPlace()) {
                                return -1;
                            }
                        }
                        if (adamMate instanceof PseudoStageTeam && adam instanceof PseudoTeam) {
                            if (!(eve instanceof PseudoTeam)) {
                                return -1;
                            }
                            if (((PseudoTeam) adam).getPseudoPlace() != ((PseudoTeam) eve).getPseudoPlace()) {
                                return -1;
                            }
                        }
                        if (eveMate instanceof PseudoStageTeam && eve instanceof PseudoTeam) {
                            if (!(adam instanceof PseudoTeam)) {
                                return -1;
                            }
                            if (((PseudoTeam) adam).getPseudoPlace() != ((PseudoTeam) eve).getPseudoPlace()) {
                                return -1;
                            }
                        }
                        // Uses the first-round gaps: the pair is excluded when a recorded gap
                        // exceeds the new gap plus one. For example, a recorded gap of 3 against a
                        // new gap of 1 gives 3 > 2, so -1 is returned.
                        if (adam instanceof PseudoTeam && eveMate instanceof PseudoTeam) {
                            if (pseudoDiff.containsKey(adam)) {
                                int diff = pseudoDiff.get(adam);
                                if (diff > pseudoDiff(adam, eveMate) + 1) {
                                    return -1;
                                }
                            }
                            if (pseudoDiff.containsKey(eveMate)) {
                                int diff = pseudoDiff.get(eveMate);
                                if (diff > pseudoDiff(adam, eveMate) + 1) {
                                    return -1;
                                }
                            }
                        }
                        if (eve instanceof PseudoTeam && adamMate instanceof PseudoTeam) {
                            if (pseudoDiff.containsKey(eve)) {
                                int diff = pseudoDiff.get(eve);
                                if (diff > pseudoDiff(eve, adamMate) + 1) {
                                    return -1;
                                }
                            }
                            if (pseudoDiff.containsKey(adamMate)) {
                                int diff = pseudoDiff.get(adamMate);
                                if (diff > pseudoDiff(eve, adamMate) + 1) {
                                    return -1;
                                }
                            }
                        }
                    }
                    // The place gap dominates the seed distance. With a gap of 2, 8 teams and
                    // indices 1 and 4, the score is 2*8+3 = 19. When the gap is 0, or -1 because a
                    // place is unknown, only the index distance 3 counts.
                    int diff = pseudoDiff(adam, eve);
                    if (diff > 0) {
                        return diff * teams.size()
                        + Math.abs(teams.indexOf(adam) - teams.indexOf(eve))
                        ;
                    } else {
                        return Math.abs(teams.indexOf(adam) - teams.indexOf(eve));
                    }
                }

                // A lower index in the seeded list counts as better, so a team seeded earlier is
                // preferred over one seeded later.
                public boolean better(BaseTeam oldItem, BaseTeam newItem) {
                    return teams.indexOf(oldItem) < teams.indexOf(newItem);
                }
            });
            list = newList;
        }
        // After the loop exactly one group remains, and its children hold the bracket's pairings
        // in order.
        group.createMatches(list.get(0).getChildren());
        refreshPlayoff.runQuery(group);
    }

    /**
     * A PseudoTeam check comes first, so a team that is both kinds is placed by its pseudo place,
     * not by its conference rank; -1 means the team has no place.
     */
    private int getPseudoPlace(BaseTeam team) {
        if (team instanceof PseudoTeam) {
            return ((PseudoTeam) team).getPseudoPlace();
        }
        if (team instanceof PseudoStageTeam) {
            return ((PseudoStageTeam) team).getConferenceRank();
        }
        return -1;
    }

    /**
     * Returns -1 when either team has no place, otherwise the absolute gap, e.g. places 2 and 5
     * give 3.
     */
    private int pseudoDiff(BaseTeam adam, BaseTeam eve) {
        int adamPlace = getPseudoPlace(adam);
        int evePlace = getPseudoPlace(eve);
        if (adamPlace == -1) {
            return -1;
        }
        if (evePlace == -1) {
            return -1;
        }
        return Math.abs(adamPlace - evePlace);
    }

    public void execute(final LocalCategory category, final ProgressListener pmonitor) throws LotException {
        pmonitor.begin(T.T("Bygger upp X...", category.getStage().getName().get("name")), "", 0);
        // Runs only when the category has no divisions, or its single division is a playoff; in
        // any other case it just ends the progress report.
        if ((((category.getDivisions().size() == 1) && (category.getDivisions().get(0) instanceof Playoff)))
            || category.getDivisions().isEmpty()) {
            java.util.List<BaseTeam> teams = getTeams.getEntities(BaseTeam.class, category, category.getStage(), category.getEdition(), category.getSubCup());
            // With no teams, no playoff is fetched, created or cleared.
            if (teams.size() < 1) {
                pmonitor.end(null);
                return;
            }
            // Reuses the stored playoff for this category, stage, edition and sub-cup, and
            // constructs one only when none exists.
            Playoff playoff = (Playoff) getPlayoff.getEntity(category, category.getStage(), category.getEdition(), category.getSubCup());
            if (playoff == null) {
                playoff = EntityFactory.construct(PlayoffImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
            }
            execute(playoff, teams, category, pmonitor);
        }
        // Ends progress on both the skipped path and the completed path.
        pmonitor.end(null);
    }
}
