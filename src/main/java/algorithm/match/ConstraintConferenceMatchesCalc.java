/*
 * Builds a conference's match template by splitting its teams into groups, solving each group with
 * a constraint solver and merging the matches into one template indexed by conference slot
 * position. calculate decides whether one team must play an extra match and replaces empty slots
 * with FakeTeam placeholders. When there are enough teams, ListDealerGroup adapters let the dealer
 * and conflict strategies fill the per-group lists directly. Each group is solved in passes of at
 * most one full round-robin, with rounds shifted per pass and round ranks shifted per group.
 */
package algorithm.match;

import algorithm.conflict.ConflictGroup;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerGroup;
import algorithm.deal.DealerStrategy;

import common.CountMap;
import common.EntityCommaSet;
import common.ProgressListener;
import common.T;
import common.Util;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.NameClub;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.NameClubImpl;

public class ConstraintConferenceMatchesCalc extends MatchesCalc {

    /**
     * Matches each team should play; inside the pass loop a local of the same name shadows it.
     */
    private int matchLimit;
    private int nbrTeams;

    public ConstraintConferenceMatchesCalc(int matchLimit) {
        this.matchLimit = matchLimit;
    }

    @SuppressWarnings("unchecked")
    public void calculate(final Conference c, ProgressListener pl) {
        c.getLocalCategory().getRuleTemplate();
        final LocalCategory category = c.getLocalCategory();
        // An extra-match team is only needed when both matchLimit and the team count are odd,
        // because their product, twice the number of matches, would otherwise be odd; an index
        // past the last slot is ignored.
        int extraMatchTeamIndex = -1;
        if (c.getSetting("extraMatchTeamIndex").hasValue()) {
            if (matchLimit % 2 == 1 && c.size() % 2 == 1) {
                extraMatchTeamIndex = c.getSetting("extraMatchTeamIndex").getInt();
            }
        }
        if (extraMatchTeamIndex >= c.size()) {
            extraMatchTeamIndex = -1;
        }

        nbrTeams = c.size();
        // Empty slots become fresh FakeTeam instances, so the list stays aligned with slot
        // positions and teams.indexOf later maps group members back to them.
        List<BaseTeam> teams = Util.filterList(c.getSlots(),
                new Util.Converter<TeamSlot, BaseTeam>() {
                    public BaseTeam convert(TeamSlot s) {
                        return (s.getTeam() == null ? new FakeTeam() :s.getTeam());

                    }
                });

        final BaseTeam extraMatchTeam;
        if (extraMatchTeamIndex != -1) {
            extraMatchTeam = teams.get(extraMatchTeamIndex);
        } else {
            extraMatchTeam = null;
        }

        CountMap<NameClub> clubTeamCounts = new CountMap<>();
        Set<NameClubImpl> toManyTeamsClubs = new HashSet<>(
                new EntityCommaSet<>(NameClubImpl.class, c.getSetting("toManyTeamsClubs")));
        for (BaseTeam bt : teams) {
            if (bt instanceof Team) {
                NameClub nc = ((Team)bt).getRegClub().getNameClub();
                if (toManyTeamsClubs.contains(nc)) {
                    continue;
                }
                clubTeamCounts.increase(nc);
            }
        }
        clubTeamCounts.max();


        boolean compactSchedule = false;

        // Groups hold at least max(10, 2*matchLimit) teams; for example, 33 teams with matchLimit
        // 3 give 3 solvers of 11 teams with rest 0.
        int minSolverSize = Math.max(10, matchLimit * 2);
        int nbrOfSolvers = Math.max(1, nbrTeams / minSolverSize);
        int nbrOfTeamsPerSolver = nbrTeams / nbrOfSolvers;
        int rest = nbrTeams % nbrOfSolvers;
        // Progress counts one unit for distributing teams and one per solved group.
        pl.begin(T.T("Beräknar och lägger till matcher"),
                T.T("Letar upp de bästa matcherna enligt förutsättningarna i gruppen.\nDetta kan ta uppemot 2 minuter..."),
                1 + nbrOfSolvers);

        template = new MatchTemplate(nbrTeams);
        List<List<BaseTeam>> lists = new ArrayList<>();

        if (nbrOfSolvers == 1) {
            lists.add(teams);
        } else {
            pl.begin(T.T("Fördelar lag..."), "", 0);
            // Keep an even number of teams per solver; the remainder is spread over the first groups
            if (nbrOfTeamsPerSolver % 2 == 1) {
                nbrOfTeamsPerSolver--;
                rest += nbrOfSolvers;
            }
            List<ListDealerGroup> groups = new ArrayList<ListDealerGroup>();
            List<BaseTeam> _teams = new ArrayList<BaseTeam>(teams);
            for (int i = 0; i < nbrOfSolvers; i++) {
                lists.add(new ArrayList<BaseTeam>());
                // Group size is the base, plus 2 for the first rest/2 groups, plus 1 for the group
                // at index rest/2 when rest is odd; in the example the even adjustment gives base
                // 10 and rest 3, so the sizes are 12, 11 and 10, summing to 33.
                ListDealerGroup ldg = new ListDealerGroup(
                        nbrOfTeamsPerSolver + (i < (rest / 2) ? 2 : 0) + (i == rest / 2 && rest % 2 == 1 ? 1 : 0),
                        lists.get(i));
                groups.add(ldg);
                // The extra-match team goes first in the only odd-sized group and leaves the pool
                // dealt out below, so it is not placed twice.
                if (i == rest / 2 && rest % 2 == 1 && extraMatchTeam != null) {
                    ldg.addObject(extraMatchTeam, 0);
                    _teams.remove(extraMatchTeam);
                }
            }
            // The dealer fills the group lists from the remaining teams; the conflict relation
            // returns -1 only for pairs that include the extra-match team, and its better() never
            // returns true.
            DealerStrategy d = DealerStrategy.create(category);
            d.execute(groups, _teams);
            TeamConflictStrategy conf = TeamConflictStrategy.create(category);
            conf.execute(groups, new Relation<BaseTeam>() {
                public int compare(BaseTeam adam, BaseTeam eve) {
                    if (Util.equals(adam, extraMatchTeam) ||
                            Util.equals(extraMatchTeam, eve)) {
                        return -1;
                    }
                    return 0;
                }


                public boolean better(BaseTeam oldItem, BaseTeam newItem) {
                    return false;
                }
            });
            pl.end(null);
            pl.work(1);

        }
        for (List<BaseTeam> list : lists) {
            Logga.Debug("ConstraintConference", "Group: " + Util.join(list, "<'name'> <'suffix'> <'textSuffix'>", ", ", ", "));
        }

        int offset = 0;
        for (int i = 0; i < nbrOfSolvers; i++) {
            // All passes but the last play size-1 matches and the last plays the rest; for
            // example, 4 teams with matchLimit 5 give 2 passes of 3 and 2 matches, and groups
            // under 2 teams get no pass.
            int vsCount = lists.get(i).size() < 2 ? 0
                    : (int)Math.ceil(matchLimit / (double)(lists.get(i).size() - 1));
            int matchRest = matchLimit - (vsCount - 1) * (lists.get(i).size() - 1);
            for (int vs = 0; vs < vsCount; vs++) {
                int matchLimit = 0;
                if (vs == vsCount - 1) {
                    matchLimit = matchRest;
                } else {
                    matchLimit = lists.get(i).size() - 1;
                }
                // The solver's match entries refer to positions within this group's list.
                ConferenceConstraintSolverBinary solver = new ConferenceConstraintSolverBinary(matchLimit, extraMatchTeam);
                solver.calculate(c, lists.get(i), pl);
                for (MatchTemplate.Entry e : solver.getMatches().getMatches()) {
                    System.out.println("Match: " + lists.get(i).get(e.getFirst()).getName().format("<'name'> <'suffix'> <'textSuffix'>") + " vs. " + lists.get(i).get(e.getSecond()).getName().format("<'name'> <'suffix'> <'textSuffix'>") +
                            "[" + teams.indexOf(lists.get(i).get(e.getFirst())) + "->" + teams.indexOf(lists.get(i).get(e.getSecond())) + "]");

                    // A pass spans size-1 rounds, or size rounds for an odd size, so 4 teams shift
                    // each later pass by 3 rounds and 5 teams by 5.
                    int roundOffset = (lists.get(i).size() - 1 + (lists.get(i).size() % 2)) * vs;
                    // Group positions are translated to conference positions, and round ranks are
                    // shifted by half the summed size-1 of earlier groups.
                    template.add(teams.indexOf(lists.get(i).get(e.getFirst())),
                            teams.indexOf(lists.get(i).get(e.getSecond())),
                            roundOffset + e.getRound(), e.getRoundRank() + offset / 2);
                }
            }
            offset += (lists.get(i).size() - 1);
            pl.work(1);
        }
        pl.end(null);

        Logga.Debug("ConstraintConference", "Matchtemplate: " + template);

        // Shuffling and home/away balancing run once, after every group's matches are in the
        // template.
        template.shuffleMatches();
        template.fixHomeAwayDistribution();
    }

    /**
     * Adapts a team list to the dealer and conflict strategies; the list is the same object held
     * in lists, so filling the group fills the solver's input.
     */
    private static class ListDealerGroup extends ConflictGroup<BaseTeam> implements DealerGroup<BaseTeam>
    {
        private int size;
        private List<BaseTeam> list;
        public ListDealerGroup(int size, List<BaseTeam> list) {
            this.size = size;
            this.list = list;
        }

        public int getSize() {
            return size;
        }

        /**
         * Teams are appended, so the next slot is the current length, and the group is full once
         * the length reaches size.
         */
        public int getFirstEmptySlot() {
            return list.size();
        }

        public void addObject(BaseTeam object, int index) {
            list.add(index, object);
        }

        public boolean isFull() {
            return list.size() == size;
        }

        public List<BaseTeam> getChildren() {
            return list;
        }

        /**
         * A token is the team's index in the list, and setToken writes a team back at that index,
         * so teams are swapped in place.
         */
        public Object getToken(BaseTeam item) {
            return list.indexOf(item);
        }

        public void setToken(Object token, BaseTeam item) {
            list.set((Integer)token, item);
        }
    }

    /**
     * Placeholder for an empty slot: pseudo and hidden, id -1, an empty name, and null or 0 from
     * the other getters; equals(Entity) matches only the same instance and does not override
     * equals(Object).
     */
    public static class FakeTeam implements PseudoTeam {

        public Division getPseudoDivision() {
            return null;
        }

        public int getPseudoDivisionId() {
            return 0;
        }

        public int getPseudoPlace() {
            return 0;
        }

        public LocalCategory getLocalCategory() {
            return null;
        }

        public void setCategory(Category category) {
        }

        public Stage getStage() {
            return null;
        }

        public void setStage(Stage stage) {
        }

        public boolean isPseudo() {
            return true;
        }

        public Division getDivision() {
            return null;
        }

        public int getId() {
            return -1;
        }

        public Setting getSetting(String name) {
            return null;
        }

        public boolean equals(Entity e) {
            return e == this;
        }

        public void remove() {
        }

        public SubCup getSubCup() {
            return null;
        }

        public Edition getEdition() {
            return null;
        }

        public Name getName() {
            return new CompositeName();
        }

        public int getRank() {
            return 0;
        }

        public RegistrationClub getRegClub() {
            return null;
        }

        public Setting getSetting(Enum e) {
            return null;
        }

        public int getCategoryId() {
            return 0;
        }

        public Team getRealTeam() {
            return null;
        }

        public boolean hasClones() {
            return false;
        }

        public Category getCategory() {
            return null;
        }

        public boolean isHidden() {
            return true;
        }
    }
}
