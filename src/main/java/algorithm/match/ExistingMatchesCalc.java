/*
 * Produces a conference's match template, either from the matches it already holds or by solving
 * anew. The constructor records each existing match by its home and away slot positions, all in
 * round 0, with ranks 0, 1, 2 in match order. calculate replaces that template: it turns empty
 * slots into FakeTeam placeholders, lets virtualSplitTeams cut the teams into sets, solves each
 * set with its own extra-constraint solver, merges the results and shuffles them.
 */
package algorithm.match;

import common.ProgressListener;
import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;

public class ExistingMatchesCalc extends MatchesCalc {

    public ExistingMatchesCalc(Conference c)
    {
        template = new MatchTemplate(c.size());
        int i = 0;
        for(Match m : c.getMatches()) {
            ConferenceMatch cm = new ConferenceMatch(m);
            template.add(cm.getHomeTeamPosition(), cm.getAwayTeamPosition(), 0, i++);
        }
    }

    @Override
    public void calculate(Conference c, ProgressListener pl) {
        // A matchLimit of 0 means one match against every other team; for example, 6 teams give 5.
        int matchLimit = c.getSetting("matchLimit").getInt();
        if (matchLimit == 0) {
            matchLimit = c.size() - 1;
        }
        List<BaseTeam> teams = Util.filterList(c.getSlots(),
                new Util.Converter<TeamSlot, BaseTeam>() {
                    public BaseTeam convert(TeamSlot s) {
                        return (s.getTeam() == null ? new FakeTeam() :s.getTeam());

                    }
                });

        List<Map<Integer, BaseTeam>> teamSets = virtualSplitTeams(teams);

        // This replaces any template built by the constructor, so the result holds only what the
        // solvers return.
        template = new MatchTemplate(c.size());

        // Each set is solved independently, and its matches are added to the one shared template.
        for (Map<Integer, BaseTeam> _teams : teamSets) {
            ConferenceExtraConstraintSolverBinary solver = new ConferenceExtraConstraintSolverBinary(matchLimit);
            solver.calculate(c, _teams, pl);
            template.addAll(solver.getMatches());
        }

        template.shuffleMatches();
    }

    /**
     * Placeholder for an empty slot: pseudo and hidden, id -1, an empty name, and null or 0
     * elsewhere; equals(Entity) matches only the same instance.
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
