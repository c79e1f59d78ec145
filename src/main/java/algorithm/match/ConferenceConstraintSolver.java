/*
 * Builds a conference schedule as a constraint problem in which each match is a pair of integer
 * variables holding team indices, and rounds are consecutive blocks of nbrTeams/2 matches.
 * calculate drives the work. It sizes the problem and finds over-full clubs, then calls
 * createVariables, findConflicts, imposeMatchConstraints, imposeRoundConstraints and
 * imposeConferenceConstraints in that order, because each step reads fields that the earlier ones
 * fill. getCostVariables turns the 0/1 conflict indicators into cost sums. These are minimized one
 * after another, starting from a seed schedule from SeriesMatchesCalc, and each optimum is capped
 * before the next search. The answer is read from variable minimums into a MatchTemplate that
 * getMatches returns.
 */
package algorithm.match;

import algorithm.conflict.Conflict;
import algorithm.conflict.ConflictFactory;
import algorithm.conflict.InvertedConflict;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.jacop.constraints.Alldiff;
import algorithm.jacop.constraints.Alldistinct;
import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.Count;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.IfThenElse;
import algorithm.jacop.constraints.Or;
import algorithm.jacop.constraints.Reified;
import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XeqY;
import algorithm.jacop.constraints.XgtC;
import algorithm.jacop.constraints.XgtY;
import algorithm.jacop.constraints.XlteqC;
import algorithm.jacop.constraints.XlteqY;
import algorithm.jacop.constraints.XmulYeqZ;
import algorithm.jacop.constraints.XneqY;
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
import common.T;
import common.Tuple;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.NameClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Team;
import modules.cup.impl.NameClubImpl;

public class ConferenceConstraintSolver {
    /**
     * Matches each team plays; a team found as extraMatchTeam plays one more.
     */
    private int matchLimit;
    /**
     * Set in calculate from matchLimit and the team count; one variable pair is created per match.
     */
    private int nbrMatches;
    private int nbrTeams;
    private MatchTemplate template;

    /**
     * Every match variable in order home, away, home, away; used by Count, by labeling and to read
     * back the result.
     */
    private List<Variable> teams = new ArrayList<Variable>();
    private List<Tuple<Variable, Variable>> matches = new ArrayList<Tuple<Variable, Variable>>();

    /**
     * Match variables grouped by round index i / (nbrTeams / 2).
     */
    private HashListMap<Integer, Variable> roundTeams = new HashListMap<Integer, Variable>();

    /**
     * Per conflict, the unordered team-index pairs (i < j) that clash. Insertion order is kept, so
     * the first key is stable and receives the too-many-teams costs.
     */
    private Map<Conflict<BaseTeam>, Set<Tuple<Integer, Integer>>> conflicts = new LinkedHashMap<Conflict<BaseTeam>, Set<Tuple<Integer, Integer>>>();
    /**
     * Per conflict, 0/1 indicators that one match directly pairs a clashing couple;
     * getCostVariables sums them into the "direct" cost.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();
    /**
     * Per conflict, indicators that two matches in different rounds share a team whose two
     * opponents clash.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInCompositeConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();
    /**
     * Per conflict, the square of each team's indicator count.
     */
    private HashListMap<Conflict<BaseTeam>, Variable> isInSquaredConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();

    /**
     * Indicators keyed by conflict and team index, so each team's conflicts can be summed and
     * squared.
     */
    private HashMatrix<Conflict, Integer, List<Variable>> isInConflictByTeam = new HashMatrix<Conflict, Integer, List<Variable>>();
    /**
     * Every ClubConflict indicator, including those left out of the direct cost; summed into the
     * club "extra" cost.
     */
    private List<Variable> secondaryClubCostVariables = new ArrayList<Variable>();

    /**
     * Per conflict, sizes of the clashing groups found in findConflicts, fed to getMinCost as a
     * lower bound.
     */
    private HashListMap<Conflict<BaseTeam>, Integer> quarrelSizes = new HashListMap<Conflict<BaseTeam>, Integer>();
    /**
     * Per conflict, one WeightedDomain per team row, counting how often each team index appears in
     * a clashing pair.
     */
    private HashListMap<Conflict, WeightedDomain> priorities = new HashListMap<Conflict, WeightedDomain>();

    /**
     * Cache of equality constraints keyed by variable and constant, so the many Or/And trees reuse
     * one XeqC object per (variable, value).
     */
    private HashMatrix<Variable, Integer, XeqC> constraints = new HashMatrix<Variable, Integer, XeqC>();
    /**
     * Indices of teams per listed club; calculate narrows it to clubs with more teams than
     * maxTeamsPerClub.
     */
    private HashListMap<NameClub, Integer> clubTeams = new HashListMap<NameClub, Integer>();
    /**
     * Flattened team indices of the over-full clubs; their club conflicts are kept out of the
     * direct cost.
     */
    private Collection<Integer> toManyTeamsTeams;

    private BaseTeam extraMatchTeam;

    /**
     * matchLimit must be known before calculate, which derives the match count from it.
     */
    public ConferenceConstraintSolver(int matchLimit, BaseTeam extraMatchTeam) {
        this.matchLimit = matchLimit;
        this.extraMatchTeam = extraMatchTeam;
    }

    /**
     * Builds cost variables per conflict in the priority order used by calculate. Non-club
     * conflicts get direct, squared and indirect costs; ClubConflict gets direct, indirect,
     * squared and extra costs. The list order decides which cost is minimized first.
     */
    private List<Variable> getCostVariables(Store store) {
        List<Variable> costs = new ArrayList<Variable>();

        for (Conflict<?> c : isInConflicts.keySet()) {
            // The lower bound from getMinCost lets the search prune assignments that cannot beat
            // the known minimum.
            Variable cost = new Variable(store, c.getClass().getSimpleName() + " direct ", getMinCost(quarrelSizes.get(c)), nbrMatches);
            Sum sum = new Sum(isInConflicts.get(c), cost);
            store.impose(sum);
            costs.add(cost);

            if (!(c instanceof ConflictFactory.ClubConflict)) {
                cost = new Variable(store, c.getClass().getSimpleName() + " squared ", 0, Integer.MAX_VALUE);
                sum = new Sum(isInSquaredConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);
            }

            cost = new Variable(store, c.getClass().getSimpleName() + " indirect ", 0, Integer.MAX_VALUE);
            sum = new Sum(isInCompositeConflicts.get(c), cost);
            store.impose(sum);
            costs.add(cost);

            if (c instanceof ConflictFactory.ClubConflict) {
                cost = new Variable(store, c.getClass().getSimpleName() + " squared ", 0, Integer.MAX_VALUE);
                sum = new Sum(isInSquaredConflicts.get(c), cost);
                store.impose(sum);
                costs.add(cost);

                // Sums all club indicators, including those for over-full clubs that the direct
                // cost skips.
                cost = new Variable(store, c.getClass().getSimpleName() + " extra ", 0, nbrMatches);
                sum = new Sum(secondaryClubCostVariables, cost);
                store.impose(sum);
                costs.add(cost);
            }
        }

        return costs;
    }

    /**
     * Adds getMinConflicts over each recorded group size. A conflict with no group has no list, so
     * null yields 0.
     */
    private int getMinCost(List<Integer> quarrelSizes) {
        int sum = 0;

        if (quarrelSizes == null) {
            return 0;
        }

        for (int i = 0; i < quarrelSizes.size(); i++) {
            sum += getMinConflicts(quarrelSizes.get(i), matchLimit, nbrTeams);
        }

        return sum;
    }

    /**
     * For each conflict except the shirt-colour ones, tests every unordered team pair and records
     * the clashing index pairs. Conflicts where every pair clashes are dropped, since no schedule
     * could avoid them. Conflicts with no clashing pair are still kept, with an empty set.
     */
    private void findConflicts(List<Conflict<BaseTeam>> conflicts, List<BaseTeam> teams) {
        for (Conflict<BaseTeam> conflict : conflicts) {
            if (conflict instanceof ConflictFactory.ShirtColorConflict || conflict instanceof ConflictFactory.ShirtColor2Conflict) {
                continue;
            }

            Set<BaseTeam> conflictTeams = new HashSet<BaseTeam>();
            Set<Tuple<Integer, Integer>> badTuples = new HashSet<Tuple<Integer, Integer>>();

            // Turns true on the first non-clashing pair; a conflict with bad pairs that never sets
            // it is skipped below.
            boolean foundNotInConflict = false;
            for (int i = 0; i < teams.size(); i++) {
                BaseTeam team1 = teams.get(i);
                // One weight row per team i, counting the indices seen in clashing pairs of that
                // row.
                WeightedDomain priority = new WeightedDomain(nbrTeams);
                int quarrelSize = 0;

                for (int j = i + 1; j < teams.size(); j++) {
                    BaseTeam team2 = teams.get(j);

                    if (conflict.hasConflict(team1, team2)) {
                        badTuples.add(Tuple.create(i, j));
                        priority.add(i);
                        priority.add(j);

                        // Groups are counted only from a team not yet absorbed. For three mutually
                        // clashing teams A, B, C, row A counts B and C and records 3; rows B and C
                        // find their team already in the set and record nothing.
                        if (!conflictTeams.contains(team1)) {
                            quarrelSize++;
                            conflictTeams.add(team2);
                        }
                    } else {
                        foundNotInConflict = true;
                    }
                }

                if (quarrelSize > 0) {
                    // The +1 counts the row team itself in the group size.
                    quarrelSizes.add(conflict, quarrelSize + 1);
                }
                // Added for every row, even when empty, so the list holds one entry per team.
                priorities.add(conflict, priority);

            }

            if (!badTuples.isEmpty() && !foundNotInConflict) {
                Logga.Debug("ConstraintConference", String.format("All matches in conflict, will ignore %s", conflict.getClass().getName()));
                continue;
            }

            Logga.Debug("ConstraintConference", String.format("Will use conflict %s with %d match conflicts", conflict.getClass().getSimpleName(), badTuples.size()));
            this.conflicts.put(conflict, badTuples);
        }
    }

    /**
     * Every match gets two variables over 0..nbrTeams-1. With 6 teams, matches 0-2 form round 0
     * and matches 3-5 form round 1.
     */
    private void createVariables(Store store) {
        for (int i = 0; i < nbrMatches; i++) {
            Variable homeTeam = new Variable(store, 0, nbrTeams - 1);
            Variable awayTeam = new Variable(store, 0, nbrTeams - 1);

            teams.add(homeTeam);
            teams.add(awayTeam);
            roundTeams.add(i / (nbrTeams / 2), homeTeam);
            roundTeams.add(i / (nbrTeams / 2), awayTeam);
            matches.add(Tuple.create(homeTeam, awayTeam));
        }
    }

    /**
     * Creates the list for (conflict, team) on first use, then appends the indicator.
     */
    private void addTeamConflict(Conflict c, Integer team, Variable isInConflict) {
        if (!isInConflictByTeam.containsKey(c, team)) {
            isInConflictByTeam.put(c, team, new ArrayList<Variable>());
        }
        isInConflictByTeam.get(c, team).add(isInConflict);
    }

    /**
     * Imposes constraints for each match, pairwise constraints between matches in different
     * rounds, and then the per-team squared and too-many-teams costs. It reads conflicts,
     * clubTeams and toManyTeamsTeams, so findConflicts and calculate's club filtering must run
     * first.
     */
    private void imposeMatchConstraints(Store store, int maxTeamsPerClub) {
        HashListMap<Integer, Variable> toManyTeamConflicts = new HashListMap<Integer, Variable>();
        // Gives the first conflict an entry, so it yields a direct cost even when all its
        // indicators are skipped and only the too-many-teams costs land there.
        isInConflicts.put(conflicts.keySet().iterator().next(), new ArrayList<Variable>());

        for (int i = 0; i < matches.size(); i++) {
            Tuple<Variable, Variable> match = matches.get(i);
            // A team cannot meet itself.
            store.impose(new XneqY(match.getFirst(), match.getSecond()));
            Logga.Debug("ConstraintConference", "Impose constraints for match: " + i + " (Number of constraints:" + store.numberConstraints() + ")");
            for (Conflict c : conflicts.keySet()) {
                Set<Tuple<Integer, Integer>> tuples = conflicts.get(c);
                for (Tuple<Integer, Integer> badTuple : tuples) {
                    Variable isInConflict = new Variable(store, 0, 1);
                    // The indicator is 1 exactly when this match pairs the two teams, in either
                    // home/away order.
                    store.impose(new Reified(testConflict(match.getFirst(), match.getSecond(), badTuple.getFirst(), badTuple.getSecond()), isInConflict));
                    // Counted for both teams, so the per-team squares see the clash from each
                    // side.
                    addTeamConflict(c, badTuple.getFirst(), isInConflict);
                    addTeamConflict(c, badTuple.getSecond(), isInConflict);

                    if (c instanceof ConflictFactory.ClubConflict) {
                        secondaryClubCostVariables.add(isInConflict);
                        // Club pairs whose first team is in an over-full club stay out of the
                        // direct cost; they still count in the extra and per-team sums.
                        if (toManyTeamsTeams.contains(badTuple.getFirst())) {
                            continue;
                        }
                    }
                    isInConflicts.add(c, isInConflict);
                }
            }

            // For over-full clubs, one indicator per ordered pair of clubmates, keyed by the first
            // team, so each clubmate meeting is counted once for each of its two teams.
            if (maxTeamsPerClub > 1) {
                for (NameClub gc : clubTeams.keySet()) {
                    List<Integer> _teams = clubTeams.get(gc);
                    for (int j = 0; j < _teams.size(); j++)
                        for (int k = 0; k < _teams.size(); k++) {
                            if (j != k) {
                                Variable isInConflict = new Variable(store, 0, 1);
                                toManyTeamConflicts.add(_teams.get(j), isInConflict);
                                store.impose(new Reified(testConflict(match.getFirst(), match.getSecond(), _teams.get(j), _teams.get(k)), isInConflict));
                            }
                        }
                }
            }

            int iRound = i / (nbrTeams / 2);

            // Only later matches in other rounds are paired here; the round constraints already
            // keep a team from appearing twice in one round.
            for (int j = i + 1; j < matches.size(); j++) {
                int jRound = j / (nbrTeams / 2);

                if (jRound == iRound) {
                    continue;
                }

                Tuple<Variable, Variable> otherMatch = matches.get(j);

                // These four equalities test which side the two matches share a team on; they are
                // reused in the composite indicators below.
                XeqY homeEqHome = new XeqY(match.getFirst(), otherMatch.getFirst());
                XeqY homeEqAway = new XeqY(match.getFirst(), otherMatch.getSecond());
                XeqY awayEqHome = new XeqY(match.getSecond(), otherMatch.getFirst());
                XeqY awayEqAway = new XeqY(match.getSecond(), otherMatch.getSecond());

                // A pairing may not repeat across rounds: if the matches share a team, their other
                // teams must differ.
                store.impose(new IfThen(homeEqHome, new XneqY(match.getSecond(), otherMatch.getSecond())));
                store.impose(new IfThen(homeEqAway, new XneqY(match.getSecond(), otherMatch.getFirst())));
                store.impose(new IfThen(awayEqHome, new XneqY(match.getFirst(), otherMatch.getSecond())));
                store.impose(new IfThen(awayEqAway, new XneqY(match.getFirst(), otherMatch.getFirst())));

                // Local map that shadows the field. It holds one indicator per bad pair for this
                // pair of matches, shared by all conflicts that list the same pair.
                HashMatrix<Integer, Integer, Variable> isInConflicts = new HashMatrix<Integer, Integer, Variable>();

                // Composite indicators are built only below 20 teams; their count grows with the
                // square of the matches times the bad pairs.
                if (nbrTeams < 20)
                    for (Conflict c : conflicts.keySet()) {
                        Set<Tuple<Integer, Integer>> tuples = conflicts.get(c);
                        for (Tuple<Integer, Integer> badTuple : tuples) {
                            if (!isInConflicts.containsKey(badTuple)) {
                                Variable isInConflict = new Variable(store, 0, 1);
                                // The indicator is 1 when the two matches share a team and that
                                // team's two opponents form the bad pair.
                                store.impose(new Reified(
                                        new Or(
                                                new And(homeEqHome, testConflict(match.getSecond(), otherMatch.getSecond(), badTuple.getFirst(), badTuple.getSecond())),
                                                new And(homeEqAway, testConflict(match.getSecond(), otherMatch.getFirst(), badTuple.getFirst(), badTuple.getSecond())),
                                                new And(awayEqHome, testConflict(match.getFirst(), otherMatch.getSecond(), badTuple.getFirst(), badTuple.getSecond())),
                                                new And(awayEqAway, testConflict(match.getFirst(), otherMatch.getFirst(), badTuple.getFirst(), badTuple.getSecond()))
                                        ), isInConflict)
                                );
                                isInConflicts.put(badTuple, isInConflict);
                            }
                            isInCompositeConflicts.add(c, isInConflicts.get(badTuple));
                        }
                    }

            }
            // Propagating after each match shrinks domains early, before the next match's
            // constraints are added.
            store.consistency();
        }

        // Sums each team's indicators per conflict and squares the total. This makes clashes piled
        // on one team cost more: two on one team cost 4, one each on two teams cost 2.
        for (Tuple<Conflict, Integer> key : isInConflictByTeam.keySet()) {
            List<Variable> variables = isInConflictByTeam.get(key);

            Variable sum = new Variable(store, 0, variables.size());
            store.impose(new Sum(variables, sum));

            Variable squared = new Variable(store, 0, variables.size() * variables.size());
            store.impose(new XmulYeqZ(sum, sum, squared));

            isInSquaredConflicts.add(key.getFirst(), squared);
        }

        // Each team has matches.size() × (clubSize − 1) indicators, so numberOfTeams recovers the
        // club size. The cost is the meeting count above slack, otherwise 0. For a club of 4 with
        // maxTeamsPerClub 2, slack is 3, and 5 clubmate meetings cost 2.
        for (Integer team : toManyTeamConflicts.keySet()) {
            List<Variable> reified = toManyTeamConflicts.get(team);
            int numberOfTeams = reified.size() / matches.size() + 1;
            int slack = numberOfTeams - maxTeamsPerClub + 1;
            Variable sum = new Variable(store, 0, reified.size());
            store.impose(new Sum(reified, sum));

            Variable cost = new Variable(store, 0, reified.size());
            store.impose(new IfThenElse(new XgtC(sum, slack), new XplusCeqZ(cost, slack, sum), new XeqC(cost, 0)));

            // Adds the too-many-teams cost to the first conflict's direct cost.
            isInConflicts.add(conflicts.keySet().iterator().next(), cost);
        }

        Logga.Debug("ConstraintConference", "Match-constraints imposed (Number of constraints:" + store.numberConstraints() + ")");
    }

    /**
     * True when the two variables hold first and second in either order.
     */
    private Or testConflict(Variable one, Variable two, int first, int second) {
        return new Or(
                new And(XeqC(one, first), XeqC(two, second)),
                new And(XeqC(one, second), XeqC(two, first))
        );
    }

    private int numberOfHits = 0;

    /**
     * Returns the cached XeqC for (variable, constant), creating it on first use; repeat requests
     * increase numberOfHits.
     */
    private XeqC XeqC(Variable variable, int constant) {
        if (!constraints.containsKey(variable, constant)) {
            constraints.put(variable, constant, new XeqC(variable, constant));
        } else {
            numberOfHits++;
        }
        return constraints.get(variable, constant);
    }

    /**
     * Each round's variables must all differ, so a team plays at most once per round. The ordering
     * constraints remove symmetric orderings: home indices rise strictly from match to match, away
     * is above home in every match, and the first home and first away values never decrease from
     * round to round.
     */
    private void imposeRoundConstraints(Store store) {
        List<Variable> firstTeamsInRounds = new ArrayList<Variable>();
        List<Variable> secondTeamsInRounds = new ArrayList<Variable>();

        for (List<Variable> teams : roundTeams.values()) {
            firstTeamsInRounds.add(teams.get(0));
            secondTeamsInRounds.add(teams.get(1));

            store.impose(new Alldiff(teams));
            store.impose(new Alldistinct(teams));

            for (int i = 2; i < teams.size(); i += 2) {
                store.impose(new XgtY(teams.get(i), teams.get(i - 2)));
            }

            // Rounds always hold whole matches, so the variable count is even and i + 1 stays in
            // range.
            for (int i = 0; i < teams.size(); i += 2) {
                store.impose(new XgtY(teams.get(i + 1), teams.get(i)));
            }
        }

        for (int i = 1; i < firstTeamsInRounds.size(); i++) {
            store.impose(new XlteqY(firstTeamsInRounds.get(i - 1), firstTeamsInRounds.get(i)));
            store.impose(new XlteqY(secondTeamsInRounds.get(i - 1), secondTeamsInRounds.get(i)));
        }
    }

    /**
     * Counts each team index across all match variables. When an extra-match team is found, it
     * plays exactly matchLimit + 1 and the others exactly matchLimit. Otherwise each team plays
     * matchLimit or matchLimit + 1, which lets odd slot totals fit.
     */
    private void imposeConferenceConstraints(Store store, int extraMatchTeamIndex) {
        for (int i = 0; i < nbrTeams; i++) {
            if (i == extraMatchTeamIndex) {
                Variable counter = new Variable(store, matchLimit + 1, matchLimit + 1);
                store.impose(new Count(i, teams, counter));
            } else if (extraMatchTeamIndex == -1) {
                Variable counter = new Variable(store, matchLimit, matchLimit + 1);
                store.impose(new Count(i, teams, counter));
            } else {
                Variable counter = new Variable(store, matchLimit, matchLimit);
                store.impose(new Count(i, teams, counter));
            }
        }
    }

    /**
     * Sets up the model, seeds value hints, minimizes the costs in order, then writes the schedule
     * into template. Each instance keeps its lists across calls, so it is meant to be used once.
     */
    public void calculate(Conference c, List<BaseTeam> baseTeams, ProgressListener pl) {
        RuleTemplate rt = c.getLocalCategory().getRuleTemplate();
        pl.begin(T.T("Undersöker förutsättningar"), "", 0);

        // With 5 teams and matchLimit 3, 3 × 5 / 2 = 7 plus ((5 % 2) × 3) % 2 = 1 gives 8 matches
        // and 16 slots, so one team plays a fourth match.
        nbrMatches = matchLimit * baseTeams.size() / 2 + baseTeams.size() % 2 * matchLimit % 2;
        nbrTeams = baseTeams.size();
        // -1 when the extra-match team is not in the list, which imposeConferenceConstraints
        // treats as "no extra team".
        final int extraMatchTeamIndex = baseTeams.indexOf(extraMatchTeam);
        Set<NameClubImpl> toManyTeamsClubs = new HashSet<NameClubImpl>(new EntityCommaSet<NameClubImpl>(NameClubImpl.class, c.getSetting("toManyTeamsClubs")));
        boolean hasPseudoTeams = false;

        // Only Team instances carry a club; any other BaseTeam marks the conference as having
        // pseudo teams.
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

        // For example, 10 teams with matchLimit 4 give floor(10 / 5) = 2.
        final int maxTeamsPerClub = (int) Math.floor(baseTeams.size() / (matchLimit + 1.0));
        Logga.Debug("ConstraintConference", "MaxTeamsPerClub: " + maxTeamsPerClub);
        // Keeps only clubs with more teams than maxTeamsPerClub; only those produce too-many-teams
        // costs.
        clubTeams = clubTeams.find(new Predicate<List<Integer>>() {
            public boolean apply(List<Integer> input) {
                return input.size() > maxTeamsPerClub;
            }
        });
        Logga.Debug("ConstraintConference", "To many teams: " + Util.join(clubTeams.keySet(), "<'name'>", ", ", " , "));
        toManyTeamsTeams = clubTeams.flatValues();

        List<Conflict<BaseTeam>> conflicts = ConflictFactory.createConflicts();

        if (hasPseudoTeams) {
            conflicts.add(new TeamConflictStrategy.PseudoTeamConflict());
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.PseudoTeamConflict2()));
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.MatchTeamConflict()));
            conflicts.add(new InvertedConflict(new TeamConflictStrategy.SameTypeConflict()));
        }

        Store store = new Store();

        // This order matters: createVariables sets up matches, findConflicts fills conflicts, and
        // the impose steps read both.
        createVariables(store);
        findConflicts(conflicts, baseTeams);
        imposeMatchConstraints(store, maxTeamsPerClub);
        imposeRoundConstraints(store);
        imposeConferenceConstraints(store, extraMatchTeamIndex);

        List<Variable> costs = getCostVariables(store);
        // A free dummy cost keeps the search loop running once when no conflict produced costs.
        if (costs.isEmpty()) {
            costs.add(new Variable(store, 0, Integer.MAX_VALUE));
        }

        Map<Variable, Integer> bestSolution = new HashMap<Variable, Integer>();

        Logga.Debug("ConstraintConference", "Calculating initial solution");
        // The seed schedule's value for each match variable becomes the first value
        // IndomainPriority tries.
        SeriesMatchesCalc initialSolver = new SeriesMatchesCalc(nbrTeams, 1);
        initialSolver.calculate(rt.getRoundTemplate());
        MatchTemplate initialSolution = initialSolver.getMatches();

        for (int i = 0; i < matches.size(); i++) {
            Tuple<Variable, Variable> match = matches.get(i);
            MatchTemplate.Entry matchSolution = initialSolution.getMatches().get(i);
            bestSolution.put(match.getFirst(), matchSolution.getFirst());
            bestSolution.put(match.getSecond(), matchSolution.getSecond());
        }

        pl.end(null);
        pl.begin(T.T("Undviker konflikter"), "", costs.size());

        // Lexicographic minimization: each cost is minimized in turn, then capped at its optimum
        // so later passes cannot worsen it. The first pass gets 30 s, later passes 5 s.
        for (int i = 0; i < costs.size(); i++) {
            Variable cost = costs.get(i);

            Logga.Debug("ConstraintConference", "Current constraint: " + i + " of " + costs.size() + " (" + cost + ")");
            int timeout = i == 0 ? 30000 : 5000;
            DepthFirstSearch dfs = new DepthFirstSearch();
            // Search runs above base level 0, so its changes can be removed by backing the store
            // down to 0.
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

            List<Variable> shuffledTeams = new ArrayList<Variable>(teams);
            boolean haveSolution = false;

            // On a timeout with no solution, the variable order is shuffled, the timeout grows by
            // 15 s, the store is reset to level 0 and the search retries. The first pass tries 30,
            // 45, 60 and 75 s before the check above 60 s throws; later passes try 5, 20, 35, 50
            // and 65 s.
            while (!haveSolution) {
                dfs.labeling(
                        store,
                        new SimpleSelect(
                                shuffledTeams.toArray(new Variable[0]),
                                new IndomainPriority(bestSolution, priorities.get(c)),
                                new SmallestDomain()),
                        cost);

                haveSolution = dfs.solutionListener.solutionsNo() > 0;

                if (!haveSolution && dfs.timeOutOccured) {
                    if (timeout > 60000) {
                        throw new RuntimeException("Failed constructing matches!");
                    }

                    Collections.shuffle(shuffledTeams);

                    timeout += 15000;
                    dfs.setTimeOut(timeout);

                    Logga.Debug("ConstraintConference", "Timeout with constraint: " + conflicts.get(i / 2));
                    while (store.level > 0) {
                        store.removeLevel(store.level);
                        store.setLevel(store.level - 1);
                    }
                    continue;
                }

                // The search ended without a timeout and found nothing, so the constraints cannot
                // be met.
                if (!haveSolution) {
                    throw new RuntimeException("No solution found.");
                }
            }

            Logga.Debug("ConstraintConference", teams.toString());
            int costValue = dfs.getCostValue();
            // The values just found become the hints for the next pass.
            for (Variable var : teams) {
                bestSolution.put(var, var.min());
            }

            // The last pass keeps its assignment in the store, because the template below reads it
            // through min().
            if (i < costs.size() - 1) {
                while (store.level > 0) {
                    store.removeLevel(store.level);
                    store.setLevel(store.level - 1);
                }

                // Later passes must stay at or below this pass's optimum.
                store.impose(new XlteqC(cost, costValue));
                store.consistency();
            }

            pl.work(1);
        }

        pl.end(null);
        Logga.Debug("ConstraintConference", "Constraint solving complete! \nCosts: " + costs.toString());

        // Round is i / (nbrTeams / 2) and the slot within the round is i % (nbrTeams / 2),
        // matching createVariables.
        template = new MatchTemplate(nbrTeams);
        for (int i = 0; i < matches.size(); i++) {
            Tuple<Variable, Variable> match = matches.get(i);
            template.add(match.getFirst().min(), match.getSecond().min(), i / (nbrTeams / 2), i % (nbrTeams / 2));
        }
        template.shuffleMatches();
    }


    /**
     * Value choice for labeling: first the previous best value if it is still in the domain, then
     * the smallest value shared with the first priority set that overlaps the domain, then the
     * domain minimum.
     */
    public static class IndomainPriority extends IndomainMin {
        private List<WeightedDomain> priorities;
        private Map<Variable, Integer> bestSolution;

        public IndomainPriority(Map<Variable, Integer> bestSolution, List<WeightedDomain> priorities) {
            this.priorities = priorities;
            this.bestSolution = bestSolution;
        }

        public int indomain(Domain dom) {

            // Priority sets are tried in list order; the first non-empty intersection wins.
            for (WeightedDomain priority : priorities) {
                Domain d = priority.intersect(dom);
                if (!d.isEmpty()) {
                    return d.min();
                }
            }

            return dom.min();
        }

        public int indomain(Variable var) {
            // Reusing the last solution's value steers each pass toward the schedule already
            // found.
            if (bestSolution.containsKey(var) && var.domain.contains(bestSolution.get(var))) {
                return bestSolution.get(var);
            }

            return indomain(Domain.of(var.domain));
        }

    }

    /**
     * Variable comparator that scores a domain by the clash weights of its values. Each priority
     * level is scaled by the total weight of that level and all later ones, so earlier levels
     * dominate: totals 3, 2, 1 give scales 6, 3, 1.
     */
    private static class HighestPriority implements ComparatorVariable {
        private List<WeightedDomain> priorities;

        private int[] scales;

        public HighestPriority(List<WeightedDomain> priorities) {
            this.priorities = priorities;
            scales = new int[priorities.size()];
            // Filled from the end as suffix sums; an empty priorities list would leave no last
            // index.
            scales[scales.length - 1] = priorities.get(priorities.size() - 1).totalWeight();
            for (int i = priorities.size() - 2; i >= 0; i--) {
                scales[i] = scales[i + 1] + priorities.get(i).totalWeight();
            }
        }

        public int compare(float metric, Variable var) {
            return Float.compare(metric, metric(var));
        }

        public int compare(Variable leftVar, Variable rightVar) {
            return Float.compare(metric(leftVar), metric(rightVar));
        }

        /**
         * Sums each level's weight over the domain values, times that level's scale.
         */
        public float metric(Variable var) {
            float metric = 0;
            Domain domain = Domain.of(var.domain);
            for (int i = 0; i < priorities.size(); i++) {
                metric += (priorities.get(i).weight(domain) * scales[i]);
            }

            return metric;
        }

    }

    /**
     * Per-index clash counts for one team row, with a lazily cached domain of the indices whose
     * count is positive and a cached total.
     */
    private static class WeightedDomain {
        private int[] weights;
        /**
         * -1 marks the total as not yet computed.
         */
        private int weight = -1;

        private Domain domain;

        public WeightedDomain(int size) {
            weights = new int[size];
        }

        public void add(int i) {
            weights[i]++;
        }

        /**
         * The domain is built on the first call and kept, so later add calls do not change it.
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
         * Computed once and cached; later add calls do not change the cached value.
         */
        public int totalWeight() {
            if (weight == -1) {
                this.weight = 0;
                for (int weight : weights) {
                    this.weight += weight;
                }
            }
            return weight;
        }

        /**
         * Adds the counts of every value in the domain; values must lie within 0..size-1.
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
     * Returns, case by case, a count of clashing meetings for a group of teamsInConflict teams
     * when each plays matchesPerTeam matches in a conference of conferenceSize. With 8 teams, 6 in
     * the group and 3 matches, it gives 3 × (6 − 4) = 6. When every team meets every other
     * (matchesPerTeam = conferenceSize − 1), it gives t(t − 1)/2, so 3 teams give 3.
     */
    public static int getMinConflicts(int teamsInConflict, int matchesPerTeam, int conferenceSize) {
        if (conferenceSize % 2 == 1) { //Udda konferenser
            // Both sizes fit in half the conference, so the group can be kept apart and the count
            // is 0.
            if (teamsInConflict <= conferenceSize / 2 && matchesPerTeam <= conferenceSize / 2) {
                return 0;
            }

            if (matchesPerTeam < teamsInConflict) {
                // For 7 teams, a group of 5 and 3 matches: 3 × 3 + 2 − 2 × 3 − 1 = 4.
                return conferenceSize / 2 * matchesPerTeam + (matchesPerTeam + 1) / 2 - (conferenceSize - teamsInConflict) * matchesPerTeam - (teamsInConflict < conferenceSize ? matchesPerTeam % 2 : 0);
            } else {
                if (matchesPerTeam == conferenceSize - 1) {
                    return (teamsInConflict * teamsInConflict - teamsInConflict) / 2;
                } else {
                    if (teamsInConflict <= conferenceSize / 2) {
                        if (matchesPerTeam <= conferenceSize - teamsInConflict) {
                            return 0;
                        } else {
                            return (teamsInConflict * teamsInConflict - teamsInConflict) / 2
                                    - teamsInConflict / 2 * (conferenceSize - matchesPerTeam - 1)
                                    - (conferenceSize - matchesPerTeam - 1) / 2 * teamsInConflict % 2;
                        }
                    } else {
                        return (teamsInConflict * teamsInConflict - teamsInConflict) / 2
                                - teamsInConflict / 2 * (conferenceSize - matchesPerTeam - 1)
                                - (conferenceSize - matchesPerTeam - 1) / 2 * teamsInConflict % 2;
                    }
                }
            }
        } else { //Jämna konferenser
            // For 8 teams, a group of 3 with 4 matches each fits in half the conference, so the
            // result is 0.
            if (teamsInConflict <= conferenceSize / 2 && matchesPerTeam <= conferenceSize / 2) {
                return 0;
            }

            // Each group team's matches beyond the half of the conference outside the group are
            // counted: matches × (group − conferenceSize / 2).
            if (matchesPerTeam <= teamsInConflict) {
                return matchesPerTeam * (teamsInConflict - conferenceSize / 2);
            } else {
                if (matchesPerTeam == conferenceSize - 1) {
                    return (teamsInConflict * teamsInConflict - teamsInConflict) / 2;
                } else {
                    if (teamsInConflict <= conferenceSize / 2) {
                        if (matchesPerTeam <= conferenceSize - teamsInConflict) {
                            return 0;
                        } else {
                            return (teamsInConflict * teamsInConflict - teamsInConflict) / 2
                                    - teamsInConflict / 2 * (conferenceSize - matchesPerTeam - 1)
                                    - (conferenceSize - matchesPerTeam - 1) / 2 * teamsInConflict % 2;
                        }
                    } else {
                        return (teamsInConflict * teamsInConflict - teamsInConflict) / 2
                                - teamsInConflict / 2 * (conferenceSize - matchesPerTeam - 1)
                                - (conferenceSize - matchesPerTeam - 1) / 2 * teamsInConflict % 2;
                    }
                }
            }
        }
    }
}
