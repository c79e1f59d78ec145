/*
 * Chooses which pairs of teams in a conference meet by building a 0/1 constraint model with one
 * variable per unordered team pair, then minimising a list of conflict costs one after another.
 * calculate runs a fixed pipeline: create pair variables, find conflicting pairs per Conflict
 * strategy, impose the total and per-team match counts, turn the collected variable lists into
 * cost variables, then solve cost by cost, capping each found value before the next. The helper
 * maps fill up across these steps and are never cleared, so a second calculate call would add to
 * the first call's data. The chosen pairs end up in a MatchTemplate read through getMatches.
 */
package algorithm.match;

import algorithm.conflict.Conflict;
import algorithm.conflict.ConflictFactory;
import algorithm.conflict.InvertedConflict;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.IfThenElse;
import algorithm.jacop.constraints.Reified;
import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XgtC;
import algorithm.jacop.constraints.XlteqC;
import algorithm.jacop.constraints.XmulYeqZ;
import algorithm.jacop.constraints.XplusCeqZ;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;
import algorithm.jacop.search.ComparatorVariable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.IndomainMin;
import algorithm.jacop.search.Search;
import algorithm.jacop.search.SelectChoicePoint;
import algorithm.jacop.search.Shaving;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SimpleSolutionListener;
import algorithm.jacop.search.SmallestDomain;

import com.google.common.base.Predicate;

import common.EntityCommaSet;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.NameClub;
import modules.cup.iface.Team;
import modules.cup.impl.NameClubImpl;

public class ConferenceConstraintSolverBinary {

    /**
     * Kinds of cost built per conflict; declaration order matters, because the sort in
     * getCostVariables compares these by ordinal for geographic conflicts, putting direct before
     * squared before indirect before extra.
     */
    private enum CostVariableTypes {
        direct,
        squared,
        indirect,
        extra,
        squaredIndirect
    }

    /**
     * Solver variable tagged with the conflict and kind of cost it measures, so the ordering and
     * the progress report can tell costs apart; its name is the conflict's simple class name plus
     * the kind, or "null" without a conflict.
     */
    private static class CostVariable extends Variable {
        private Conflict<?> c;
        public final CostVariableTypes type;

        public CostVariable(Store store, Conflict<?> c, CostVariableTypes type, int minCost, int maxCost) {
            super(store, c == null ? "null" : c.getClass().getSimpleName() + "_" + type, minCost, maxCost);
            this.type = type;
            this.c = c;
        }

        /**
         * Uses the conflict's toString for progress messages, so it needs a non-null conflict.
         */
        public Object getDescription() {
            return c.toString();
        }
    }

    /**
     * Matches each team plays; the extra-match team plays one more.
     */
    private int matchLimit;

    /**
     * Number of pair variables that must be 1, set in calculate.
     */
    private int nbrMatches;

    private int nbrTeams;

    private MatchTemplate template;

    /**
     * One 0/1 variable per unordered pair (i, j) of team indices with i < j; 1 means the two teams
     * meet.
     */
    private HashMatrix<Integer, Integer, Variable> matches = new HashMatrix<>();

    /**
     * Per conflict, the sizes of the groups of conflicting teams found by findConflicts, fed to
     * getMinConflicts for lower bounds.
     */
    private HashListMap<Conflict<BaseTeam>, Integer> quarrelSizes = new HashListMap<>();

    /**
     * Kept conflicts with their flagged index pairs, in insertion order; the first key also
     * collects the too-many-club penalties.
     */
    private Map<Conflict<BaseTeam>, Set<Tuple<Integer, Integer>>> conflicts = new LinkedHashMap<>();
    /**
     * Per conflict, variables whose sum is the direct cost: pair variables of flagged pairs, plus
     * the too-many-club penalties under the first key.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInConflicts = new HashListMap<>();
    /**
     * Per conflict, flags that are 1 when one team meets both teams of a flagged pair.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInCompositeConflicts = new HashListMap<>();
    private HashListMap<Conflict<BaseTeam>, Variable> isInCompositeSquaredConflicts = new HashListMap<>();
    /**
     * Per conflict, squares of how many flagged matches each team plays, so costs spread over
     * teams instead of piling on one.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInSquaredConflicts = new HashListMap<>();
    /**
     * Pair variables of every club-conflict pair, including pairs left out of the direct cost,
     * summed into the extra club cost.
     */
    private List<Variable> secondaryClubCostVariables = new ArrayList<>();

    /**
     * Indices of teams whose club has more than maxTeamsPerClub teams.
     */
    private Collection<Integer> toManyTeamsTeams;

    /**
     * Team indices per club listed in the toManyTeamsClubs setting, later narrowed to clubs above
     * maxTeamsPerClub.
     */
    private HashListMap<NameClub, Integer> clubTeams = new HashListMap<NameClub, Integer>();

    /**
     * For each team index, every pair variable it takes part in; each variable sits in two lists.
     */
    private HashListMap<Integer, Variable> teamMatches = new HashListMap<>();
    private BaseTeam extraMatchTeam;

    /**
     * extraMatchTeam may be absent from the teams given to calculate; indexOf then yields -1 and
     * no team gets an extra match.
     */
    public ConferenceConstraintSolverBinary(int matchLimit, BaseTeam extraMatchTeam) {
        this.matchLimit = matchLimit;
        this.extraMatchTeam = extraMatchTeam;
    }

    /**
     * Wraps each collected variable list in a CostVariable that a Sum constraint ties to the
     * list's total; calculate minimises the returned costs in this order.
     */
    private List<CostVariable> getCostVariables(Store store){
        List<CostVariable> costs = new ArrayList<>();
        // Keys are the conflicts that received a direct-cost list in imposeMatchConstraints;
        // FakeTeamConflict gets no direct or squared cost, only the indirect one.
        for (Conflict<?> c : isInConflicts.keySet()) {
            if (c instanceof ConflictFactory.ClubConflict) {
                //Fixed to the theoretical minimum number of conflicts.
                CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, getMinCost(quarrelSizes.get(c)), getMinCost(quarrelSizes.get(c)));
                // With both bounds equal to the computed minimum, a club conflict must hit that
                // minimum exactly, which prunes the search from the start.
                Sum sum = new Sum(isInConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);
            } else if (c instanceof InvertedConflict) {
                //No lower bound for inverted conflicts.
                CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, 0, nbrMatches);
                Sum sum = new Sum(isInConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);
            } else if (!(c instanceof FakeTeamConflict)) {
                //Lower bound is the theoretical minimum number of conflicts.
                CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, getMinCost(quarrelSizes.get(c)), nbrMatches);
                Sum sum = new Sum(isInConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);
            }

            // Squared cost: total of the per-team squared conflict counts built in
            // imposeMatchConstraints.
            if (!(c instanceof ConflictFactory.ClubConflict) && !(c instanceof FakeTeamConflict)) {
                CostVariable cost = new CostVariable(store, c, CostVariableTypes.squared, 0, Integer.MAX_VALUE);
                Sum sum = new Sum(isInSquaredConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);
            }

            // Every conflict gets an indirect cost counting teams that meet both sides of a
            // flagged pair.
            CostVariable cost = new CostVariable(store, c, CostVariableTypes.indirect, 0, Integer.MAX_VALUE);
            Sum sum = new Sum(isInCompositeConflicts.get(c), cost);
            store.impose(sum);
            costs.add(cost);

            // Club conflicts get their squared cost after the indirect one, plus an extra cost
            // over all club-conflict pairs, also those skipped from the direct cost for too-many
            // clubs.
            if (c instanceof ConflictFactory.ClubConflict) {
                cost = new CostVariable(store, c, CostVariableTypes.squared, 0, Integer.MAX_VALUE);
                sum = new Sum(isInSquaredConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);

                cost = new CostVariable(store, c, CostVariableTypes.extra, 0, nbrMatches);
                sum = new Sum(secondaryClubCostVariables, cost);
                store.impose(sum);
                costs.add(cost);
            }
        }

        // Snapshot of the construction order, used as the fallback rank in the comparator.
        final List<CostVariable> old = new ArrayList<>(costs);

        Collections.sort(costs, new Comparator<CostVariable>() {
            @Override
            public int compare(CostVariable o1, CostVariable o2) {
                // When both costs belong to City or PostalAdminArea conflicts, they are ranked by
                // cost kind first; otherwise, or on equal kind, by construction position. Example:
                // a City indirect cost built before a PostalAdminArea1 direct cost ranks after it.
                if ((o1.c instanceof ConflictFactory.CityConflict || o1.c instanceof ConflictFactory.PostalAdminArea1Conflict || o1.c instanceof ConflictFactory.PostalAdminArea2Conflict) &&
                        (o2.c instanceof ConflictFactory.CityConflict || o2.c instanceof ConflictFactory.PostalAdminArea1Conflict || o2.c instanceof ConflictFactory.PostalAdminArea2Conflict)) {
                    int result = o1.type.compareTo(o2.type);
                    if (result != 0) {
                        return result;
                    }
                }
                return old.indexOf(o1) - old.indexOf(o2);
            }
        });

        return costs;
    }

    /**
     * Lower bound on a conflict's direct cost: the sum of getMinConflicts over each recorded group
     * size, or 0 when the conflict has no sizes.
     */
    private int getMinCost(List<Integer> quarrelSizes) {
        int sum = 0;
        if(quarrelSizes == null){
            return 0;
        }
        for (int i = 0; i < quarrelSizes.size(); i++) {
            sum += getMinConflicts(quarrelSizes.get(i), matchLimit, nbrTeams);
        }
        return sum;
    }

    /**
     * For each conflict, records every index pair (i, j) with i < j that the strategy flags, plus
     * one group size per team for the lower bound; shirt colour conflicts are skipped entirely.
     */
    private void findConflicts(List<Conflict<BaseTeam>> conflicts, List<BaseTeam> baseTeams) {
        for (Conflict<BaseTeam> conflict: conflicts) {
            if (conflict instanceof ConflictFactory.ShirtColorConflict ||
                    conflict instanceof ConflictFactory.ShirtColor2Conflict) {
                continue;
            }
            Set<BaseTeam> conflictTeams = new HashSet<>();
            Set<Tuple<Integer, Integer>> badTuples = new HashSet<>();
            boolean foundNotInConflict = false;
            for (int i = 0; i < baseTeams.size(); i++) {
                BaseTeam team1 = baseTeams.get(i);
                int quarrelSize = 0;
                for (int j = i + 1; j < baseTeams.size(); j++) {
                    BaseTeam team2 = baseTeams.get(j);
                    if (conflict.hasConflict(team1, team2)) {
                        badTuples.add(Tuple.create(i, j));
                        // A team already added as someone's partner does not count its own
                        // partners again, so a group adds its full size once, from its first
                        // member. Example: three mutually conflicting teams record sizes 3, 1, 1,
                        // and a team with no partner records 1.
                        if (!conflictTeams.contains(team1)) {
                            quarrelSize++;
                            conflictTeams.add(team2);
                        }
                    } else {
                        foundNotInConflict = true;
                    }
                }
                // Teams of too-many clubs record no size when they lead no group, and never for
                // club conflicts, so the bound leaves them out.
                if ((quarrelSize <= 0 || conflict instanceof ConflictFactory.ClubConflict) && toManyTeamsTeams.contains(i)) {
                    continue;
                }
                quarrelSizes.add(conflict, quarrelSize + 1);
            }
            // A conflict flagging every pair is dropped, since every possible match would count;
            // one flagging no pair is kept with an empty set. Its sizes were already recorded
            // either way.
            if (badTuples.isEmpty() || foundNotInConflict) {
                Logga.Debug("ConstraintConference", String.format("Will use conflict %s with %d match conflicts", conflict.getClass().getSimpleName(), badTuples.size()));
                this.conflicts.put(conflict, badTuples);
            } else {
                Logga.Debug("ConstraintConference", String.format("All matches in conflict, will ignore %s", conflict.getClass().getName()));
            }
        }

    }

    /**
     * Creates one 0/1 variable per unordered pair and registers it under both teams. Example: 4
     * teams give 6 variables, each team listed with 3.
     */
    private void createVariables(Store store) {
        //Define variables
        for (int i = 0; i < nbrTeams; i++) {
            for (int j = i + 1; j < nbrTeams; j++) {
                Variable v = new Variable(store, 0, 1);
                matches.put(i, j, v);
                teamMatches.add(i, v);
                teamMatches.add(j, v);
            }
        }

    }

    /**
     * Imposes the structural constraints and fills the per-conflict lists that getCostVariables
     * sums; createVariables and findConflicts must have run first.
     */
    private void imposeMatchConstraints(Store store, int maxTeamsPerClub) {
        // Fixes the number of chosen pairs to nbrMatches.
        Variable matchVariable = new Variable(store, nbrMatches, nbrMatches);
        store.impose(new Sum(matches.values(), matchVariable));

        HashListMap<Integer, Variable> toManyTeamConflicts = new HashListMap<>();
        // Gives the first kept conflict a direct-cost list even without flagged pairs, since the
        // too-many-club penalties are filed under it; at least one conflict must have been kept.
        isInConflicts.put(conflicts.keySet().iterator().next(), new ArrayList<Variable>());
        for (Conflict c : this.conflicts.keySet()) {
            Set<Tuple<Integer, Integer>> tuples = this.conflicts.get(c);
            for (Tuple<Integer, Integer> badTuple : tuples) {
                Variable isInConflict = matches.get(badTuple);
                // Club-conflict pairs always feed the extra cost but leave the direct cost when
                // the lower-index team belongs to a too-many club; those teams are penalised
                // separately below.
                if (c instanceof ConflictFactory.ClubConflict) {
                    secondaryClubCostVariables.add(isInConflict);
                    if (toManyTeamsTeams.contains(badTuple.getFirst())) {
                        continue;
                    }
                }
                isInConflicts.add(c, isInConflict);
            }
        }

        // Runs once and is skipped when maxTeamsPerClub is at most 1; for each team of a too-many
        // club it collects the pair variables against each clubmate.
        for (int k = 0; k < 1; k++) {
            if (maxTeamsPerClub <= 1) {
                break;
            }
            for (NameClub gc : clubTeams.keySet()) {
                List<Integer> _teams = clubTeams.get(gc);
                for (int j = 0; j < _teams.size(); j++) {
                    for (int k1 = 0; k1 < _teams.size(); k1++) {
                        if (j == k1) {
                            continue;
                        }
                        int team_j = _teams.get(j);
                        int team_k = _teams.get(k1);
                        Variable isInConflict = matches.get(Math.min(team_j, team_k), Math.max(team_j, team_k));
                        toManyTeamConflicts.add(team_j, isInConflict);
                    }
                }
            }
        }

        // For every team i and flagged pair (j, k) without i, a flag is 1 exactly when i meets
        // both j and k; these flags form the indirect cost, teams × pairs of them per conflict.
        for (Conflict<BaseTeam> c : conflicts.keySet()) {
            Set<Tuple<Integer, Integer>> cs = conflicts.get(c);
            for (int i = 0; i < nbrTeams; i++) {
                List<Variable> compositeConflicts = new ArrayList<>();
                for (Tuple<Integer, Integer> t : cs) {
                    int j = t.getFirst();
                    int k = t.getSecond();
                    if (j == i || k == i) {
                        continue;
                    }
                    Variable m1 = matches.get(Math.min(i, j), Math.max(i, j));
                    Variable m2 = matches.get(Math.min(i, k), Math.max(i, k));
                    Variable comp = new Variable(store, 0, 1);
                    store.impose(new Reified(new And(new XeqC(m1, 1), new XeqC(m2, 1)), comp));
                    compositeConflicts.add(comp);
                    isInCompositeConflicts.add(c, comp);
                }
            }
        }

        // Per team and conflict, counts that team's flagged matches and squares the count: two
        // conflicts on one team cost 4, one each on two teams cost 2. The penalties added below
        // are not in these lists yet.
        for (List<Variable> ms : teamMatches.values()) {
            for (Conflict<BaseTeam> c : isInConflicts.keySet()) {
                List<Variable> conflicts = new ArrayList<>(isInConflicts.get(c));
                conflicts.retainAll(ms);
                if (conflicts.isEmpty()) {
                    continue;
                }
                Variable sum = new Variable(store, 0, conflicts.size());
                store.impose(new Sum(conflicts, sum));
                Variable squared = new Variable(store, 0, conflicts.size() * conflicts.size());
                store.impose(new XmulYeqZ(sum, sum, squared));
                isInSquaredConflicts.add(c, squared);
            }

        }

        // Penalty for meeting too many clubmates: with n clubmates, slack = n − maxTeamsPerClub +
        // 1 and cost = meetings − slack when meetings exceed slack, else 0. Example: 4 clubmates
        // and maxTeamsPerClub 3 give slack 2, so 3 meetings cost 1.
        for (Integer team : toManyTeamConflicts.keySet()) {
            List<Variable> reified = toManyTeamConflicts.get(team);
            int numberOfTeams = reified.size();
            int slack = (numberOfTeams - maxTeamsPerClub) + 1;
            Variable sum = new Variable(store, 0, reified.size());
            store.impose(new Sum(reified, sum));
            Variable cost = new Variable(store, 0, reified.size());
            store.impose(new IfThenElse(new XgtC(sum, slack), new XplusCeqZ(cost, slack, sum), new XeqC(cost, 0)));
            isInConflicts.add(conflicts.keySet().iterator().next(), cost);
        }

        Logga.Debug("ConstraintConference", "Match-constraints imposed (Number of constraints:" + store.numberConstraints() + ")");

    }

    /**
     * Fixes each team's number of matches: matchLimit + 1 for the extra-match team; matchLimit or
     * matchLimit + 1 when there is no such team and both the team count and matchLimit are odd;
     * else exactly matchLimit. With 5 teams and limit 3, 15 slots cannot pair up, so one team
     * plays 4.
     */
    private void imposeConferenceConstraints(Store store, int extraMatchTeamIndex) {
        for (int i = 0; i < nbrTeams; i++) {
            if(i == extraMatchTeamIndex) {
                Variable counter = new Variable(store, matchLimit + 1, matchLimit + 1);
                store.impose(new Sum(teamMatches.get(i), counter));
            } else if(extraMatchTeamIndex == -1 && (nbrTeams % 2) == 1 && (matchLimit % 2) == 1) {
                Variable counter = new Variable(store, matchLimit, matchLimit + 1);
                store.impose(new Sum(teamMatches.get(i), counter));
            } else {
                Variable counter = new Variable(store, matchLimit, matchLimit);
                store.impose(new Sum(teamMatches.get(i), counter));
            }
        }
    }

    /**
     * Builds and solves the model in one pass, reports progress to pl and leaves the result for
     * getMatches; throws RuntimeException when a stage finds no solution.
     */
    public void calculate(Conference c, List<BaseTeam> baseTeams, ProgressListener pl) {
        pl.begin(common.T.T("Unders\u00f6ker f\u00f6ruts\u00e4ttningar"), "", 0);
        // matchLimit × teams / 2, plus 1 only when both the team count and matchLimit are odd,
        // since the modulo binds to the product. Example: 5 teams, limit 3 give 7 + 1 = 8.
        nbrMatches = (matchLimit * baseTeams.size() / 2) + ((baseTeams.size() % 2) * matchLimit % 2);
        nbrTeams = baseTeams.size();
        int extraMatchTeamIndex = baseTeams.indexOf(extraMatchTeam);

        Set<NameClubImpl> toManyTeamsClubs = new HashSet<>(new EntityCommaSet<>(NameClubImpl.class, c.getSetting("toManyTeamsClubs")));

        //Collect teams of clubs with too many teams and detect pseudo teams
        boolean hasPseudoTeams = false;
        // Only Team instances have a club; any other BaseTeam counts as a pseudo team and enables
        // the pseudo-team conflicts below.
        for (BaseTeam bt : baseTeams) {
            if (bt instanceof Team) {
                NameClub nc = ((Team) bt).getRegClub().getNameClub();
                if (toManyTeamsClubs.contains(nc)) {
                    clubTeams.add(nc, baseTeams.indexOf(bt));
                }
            } else {
                hasPseudoTeams = true;
            }
        }

        // Floor of teams / (matchLimit + 1); e.g. 12 teams with limit 3 give 3, so only clubs with
        // 4 or more teams stay in clubTeams.
        final int maxTeamsPerClub = (int) Math.floor(baseTeams.size() / (matchLimit + 1.));
        Logga.Debug("ConstraintConference", "MaxTeamsPerClub: " + maxTeamsPerClub);
        clubTeams = clubTeams.find(new Predicate<List<Integer>>() {
            @Override
            public boolean apply(List<Integer> input) {
                return input.size() > maxTeamsPerClub;
            }
        });
        Logga.Debug("ConstraintConference", "To many teams: " + Util.join(clubTeams.keySet(), "<'name'>", ", ", " , "));
        toManyTeamsTeams = clubTeams.flatValues();

        List<Conflict<BaseTeam>> conflicts = ConflictFactory.createConflicts();

        // FakeTeamConflict goes in at list position 1, after the factory's first conflict.
        conflicts.add(1, new FakeTeamConflict());
        if (hasPseudoTeams) {
            conflicts.add(new TeamConflictStrategy.PseudoTeamConflict());
            // Inverted conflicts get a direct cost without a lower bound in getCostVariables.
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.PseudoTeamConflict2()));
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.MatchTeamConflict()));
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.SameTypeConflict()));
        }


        Store store = new Store();

        // Pair variables must exist before conflicts become constraints, and the degree
        // constraints and costs build on both.
        createVariables(store);
        findConflicts(conflicts, baseTeams);
        imposeMatchConstraints(store, maxTeamsPerClub);
        imposeConferenceConstraints(store, extraMatchTeamIndex);

        final List<CostVariable> costs = getCostVariables(store);

        // A placeholder cost without a conflict lets the loop still run one search when no cost
        // was built.
        if(costs.isEmpty()){
            costs.add(new CostVariable(store, null, CostVariableTypes.direct, 0, Integer.MAX_VALUE));
        }

        // Pair values from the last solved stage, tried first by IndomainPriority in the next
        // stage, so each search starts near the previous answer.
        Map<Variable, Integer> bestSolution = new HashMap<>();

        pl.end(null);
        pl.begin(common.T.T("Undviker konflikter"), "", costs.size());
        for (int i = 0; i < costs.size(); i++) {
            final CostVariable cost = costs.get(i);
            Logga.Debug("ConstraintConference", "Current constraint: " + i + " of " + costs.size() + " (" + cost + ")");
            // Time limit per stage: 30000 for the first two costs, 10000 for the third and fourth,
            // 5000 after that.
            int timeout = 5000;
            if (i == 0) {
                timeout = 30000;
            } else if (i == 1) {
                timeout = 30000;
            } else if (i < 4) {
                timeout = 10000;
            }
            DepthFirstSearch dfs = new DepthFirstSearch();
            // Level 1 sits above the base level holding imposed constraints and earlier caps, so
            // popping back to 0 undoes only this stage's search.
            store.setLevel(1);
            Shaving shaving = new Shaving();
            shaving.setStore(store);
            dfs.setExitChildListener(shaving);
            dfs.setConsistencyListener(shaving);
            dfs.setTimeOut(timeout);
            dfs.setSolutionListener(new SimpleSolutionListener() {

                @Override
                public boolean executeAfterSolution(Search search, SelectChoicePoint select) {
                    Logga.Debug("ConferenceConstraint", "Solution found!");
                    return super.executeAfterSolution(search, select);
                }
            });
            // Copy of the pair variables whose order is reshuffled after each timeout.
            List<Variable> shuffledTeams = new ArrayList<>(matches.values());
            boolean haveSolution = false;
            boolean strict = false;
            while (!haveSolution) {
                // strict alternates per attempt for direct costs: one attempt pins the cost to its
                // current minimum on an extra level, the next searches unpinned.
                if (!strict && cost.type == CostVariableTypes.direct) {
                    store.setLevel(store.level + 1);
                    cost.domain.in(store.level, cost, cost.min(), cost.min());
                    strict = true;
                } else {
                    strict = false;
                }

                // Picks pair variables by smallest domain, tries previous-stage values first and
                // minimises cost.
                dfs.labeling(store,
                        new SimpleSelect(shuffledTeams.toArray(new Variable[]{}),
                                new IndomainPriority(bestSolution, new ArrayList<WeightedDomain>()),
                            new SmallestDomain()),
                        cost);

                haveSolution = dfs.solutionListener.solutionsNo() > 0;
                // On timeout the variable order is reshuffled and the limit raised by 5000 for the
                // first cost or 15000 otherwise; above 60000 it throws. Example: the second cost
                // tries 30000, 45000 and 60000, then throws.
                if (!haveSolution && dfs.timeOutOccured) {
                    Collections.shuffle(shuffledTeams);
                    timeout += (i == 0) ? 5000 : 15000;
                    dfs.setTimeOut(timeout);
                    if (timeout > 60000) {
                        throw new RuntimeException("No solution found.");
                    }
                    Logga.Debug("ConstraintConference", "Timeout with constraint: " + cost);
                    // Pops every search level so the retry starts from the base constraints.
                    while (store.level > 0) {
                        store.removeLevel(store.level);
                        store.setLevel(store.level - 1);
                    }
                } else if (!haveSolution) {
                    // An unpinned search failing without timeout means no schedule fits the
                    // constraints and earlier caps.
                    if (!strict) {
                        throw new RuntimeException("No solution found.");
                    } else {
                        Logga.Debug("ConstraintConference", "Failed finding srtict solution for " + cost);
                    }
                    while (store.level > 0) {
                        store.removeLevel(store.level);
                        store.setLevel(store.level - 1);
                    }
                }
                pl.increase("Loops", 1);
            }

            Logga.Debug("ConstraintConference", matches.values().toString());

            int costValue = dfs.getCostValue();

            if (cost.type == CostVariableTypes.direct) {
                pl.increase(common.T.T("M\u00f6ten mellan X", cost.getDescription()), dfs.getCostValue());
            }

            // Stores each pair's current lower bound as the preferred value for the next stage.
            for (Variable var : matches.values()) {
                bestSolution.put(var, var.min());
            }

            // Between stages the search levels are dropped and cost ≤ found value is imposed at
            // the base level, so later stages cannot worsen it; the last stage keeps its levels,
            // so the variables still hold its answer for the template.
            if (i < costs.size() - 1) {
                while (store.level > 0) {
                    store.removeLevel(store.level);
                    store.setLevel(store.level - 1);
                }

                store.impose(new XlteqC(cost, costValue));
                store.consistency();
            }
            pl.work(1);
        }

        pl.end(null);

        Logga.Debug("ConstraintConference", "Constraint solving complete! \nCosts: " + costs.toString());


        //Build the match template from the chosen matches and shuffle them.
        template = new MatchTemplate(nbrTeams);
        // Every pair whose variable can still be 1 after the final stage becomes a match between
        // its two team indices.
        for (Tuple<Integer, Integer> tuple : matches.keySet()) {
            int matchteam_id = 0;
            if (matches.get(tuple).max() == 1) {
                template.add(tuple.getFirst(), tuple.getSecond(), 0, matchteam_id++);
            }
        }
        template.shuffleMatches();

    }


    /**
     * Value chooser preferring the variable's previous-stage value when still allowed, then the
     * lowest value of the first priority domain that overlaps, then the domain minimum; calculate
     * passes an empty priority list, so the minimum is the fallback.
     */
    public static class IndomainPriority extends IndomainMin {

        private List<WeightedDomain> priorities;

        private Map<Variable, Integer> bestSolution;

        public IndomainPriority(Map<Variable, Integer> bestSolution, List<WeightedDomain> priorities) {
            this.priorities = priorities;
            this.bestSolution = bestSolution;
        }

        @Override
        public int indomain(Domain dom) {
            for (WeightedDomain priority : priorities) {
                Domain d = priority.intersect(dom);
                if (!d.isEmpty()) {
                    return d.min();
                }
            }
            return dom.min();
        }

        @Override
        public int indomain(Variable var) {
            if (bestSolution.containsKey(var) && var.domain.contains(bestSolution.get(var))) {
                return bestSolution.get(var);
            } else {
                return indomain(Domain.of(var.domain));
            }
        }
    }

    /**
     * Ranks variables by a weighted score over the priority domains; each level's scale is the
     * total weight of that level and all after it. Example: total weights 2, 3, 4 give scales 9,
     * 7, 4. The list must not be empty.
     */
    private static class HighestPriority implements ComparatorVariable {

        private List<WeightedDomain> priorities;
        private int[] scales;

        public HighestPriority(List<WeightedDomain> priorities) {
            this.priorities = priorities;
            scales = new int[priorities.size()];
            scales[scales.length - 1] = priorities.get(priorities.size() - 1).totalWeight();
            for (int i = priorities.size() - 2; i >= 0; i--) {
                scales[i] = scales[i + 1] + priorities.get(i).totalWeight();
            }
        }

        @Override
        public int compare(float metric, Variable var) {
            return Float.compare(metric, metric(var));
        }

        @Override
        public int compare(Variable leftVar, Variable rightVar) {
            return Float.compare(metric(leftVar), metric(rightVar));
        }

        /**
         * Sums, per level, how much weight the variable's values carry, times that level's scale.
         */
        @Override
        public float metric(Variable var) {
            float metric = 0;
            Domain domain = Domain.of(var.domain);
            for (int i = 0; i < priorities.size(); i++) {
                metric += priorities.get(i).weight(domain) * scales[i];
            }
            return metric;
        }
    }

    /**
     * Counts how often each value 0..size−1 was added; values index the array, so they must stay
     * in that range.
     */
    private static class WeightedDomain {
        private int[] weights;
        private int weight = -1;
        private Domain domain;

        public WeightedDomain(int size) {
            weights = new int[size];
        }

        public void add(int i) {
            weights[i]++;
        }

        /**
         * The domain of values with a positive count is built on the first call and cached, so
         * counts added later do not change it.
         */
        public Domain intersect(Domain domain) {
            if (this.domain == null) {
                this.domain = new IntervalDomain();
                for (int i = 0; i < weights.length; i++) {
                    if (weights[i] > 0) {
                        this.domain.addDom(i, i);
                    }
                }
            }
            return this.domain.intersect(domain);
        }

        /**
         * Total of all counts, cached after the first call with -1 as the not-yet-computed mark.
         */
        public int totalWeight() {
            if (weight == -1) {
                weight = 0;
                for (int weight1 : weights) {
                    weight += weight1;
                }
            }
            return weight;
        }

        /**
         * Sums the counts of every value in the domain; e.g. counts [0, 2, 1] and domain {1, 2}
         * give 3.
         */
        public int weight(Domain domain) {
            int weight = 0;
            ValueEnumeration ve = domain.valueEnumeration();
            while (ve.hasMoreElements()) {
                weight += weights[ve.nextElement()];
            }
            return weight;
        }
    }

    /**
     * Null until calculate has finished.
     */
    public MatchTemplate getMatches() {
        return template;
    }

    /**
     * Lower bound on matches inside a group of teamsInConflict teams when each of conferenceSize
     * teams plays matchesPerTeam matches, found by counting how many slots the teams outside the
     * group can absorb; odd and even sizes use separate formulas.
     */
    public static int getMinConflicts(final int teamsInConflict, final int matchesPerTeam, final int conferenceSize) {
        if (conferenceSize % 2 == 1) {
            if (teamsInConflict <= conferenceSize / 2 && matchesPerTeam <= conferenceSize / 2) {
                return 0;
            }
            // Example: 5 teams, 2 matches each, 4 in the group: 2·2 + 1 − 1·2 − 0 = 3, since the
            // single outside team takes only 2 of the 5 matches.
            if (matchesPerTeam < teamsInConflict) {
                return (matchesPerTeam * (conferenceSize / 2)) + (matchesPerTeam + 1) / 2 - (conferenceSize - teamsInConflict) * matchesPerTeam - ((teamsInConflict < conferenceSize) ? matchesPerTeam % 2 : 0);
            }
            // In a full round robin every pair meets, so all t·(t−1)/2 group pairs conflict.
            if (matchesPerTeam == conferenceSize - 1) {
                return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2;
            }
            // A group whose members can fill all matches with outside teams needs none inside,
            // e.g. 8 teams, 5 matches, 3 in the group give 0.
            if (teamsInConflict <= conferenceSize / 2) {
                if (matchesPerTeam <= conferenceSize - teamsInConflict) {
                    return 0;
                }
                return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2 - ((teamsInConflict / 2) * (conferenceSize - matchesPerTeam - 1)) - ((((conferenceSize - matchesPerTeam - 1) / 2) * teamsInConflict) % 2);
            }
            return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2 - ((teamsInConflict / 2) * (conferenceSize - matchesPerTeam - 1)) - ((((conferenceSize - matchesPerTeam - 1) / 2) * teamsInConflict) % 2);
        } else {

            // A group and match count of at most half the conference can be kept fully apart.
            if (teamsInConflict <= conferenceSize / 2 && matchesPerTeam <= conferenceSize / 2) {
                return 0;
            }
            // Example: 8 teams, 3 matches, 6 in the group give 3·(6 − 4) = 6; the two outside
            // teams absorb 6 of the 18 slots and the other 12 pair up inside.
            if (matchesPerTeam <= teamsInConflict) {
                return matchesPerTeam * (teamsInConflict - conferenceSize / 2);
            }
            if (matchesPerTeam == conferenceSize - 1) {
                return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2;
            }
            if (teamsInConflict <= conferenceSize / 2) {
                if (matchesPerTeam <= conferenceSize - teamsInConflict) {
                    return 0;
                }
                // Starts from all group pairs and subtracts those that can be skipped, each member
                // missing conferenceSize − matchesPerTeam − 1 opponents. Example: 8 teams, 6
                // matches, 4 in the group give 6 − 2·1 − 0 = 4.
                return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2 - ((teamsInConflict / 2) * (conferenceSize - matchesPerTeam - 1)) - ((((conferenceSize - matchesPerTeam - 1) / 2) * teamsInConflict) % 2);
            }
            return ((teamsInConflict * teamsInConflict) - teamsInConflict) / 2 - ((teamsInConflict / 2) * (conferenceSize - matchesPerTeam - 1)) - ((((conferenceSize - matchesPerTeam - 1) / 2) * teamsInConflict) % 2);
        }
    }

    /**
     * Flags a pair only when both teams are ConstraintConferenceMatchesCalc.FakeTeam instances; in
     * this solver it yields only an indirect cost.
     */
    public static class FakeTeamConflict implements Conflict<BaseTeam> {
        @Override
        public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
            if (adam instanceof ConstraintConferenceMatchesCalc.FakeTeam && eve instanceof ConstraintConferenceMatchesCalc.FakeTeam) {
                return true;
            }
            return false;
        }
    }


}
