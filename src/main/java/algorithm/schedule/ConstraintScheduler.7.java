package algorithm.schedule;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.Distance;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.IfThenElse;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Not;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.XeqY;
import algorithm.jacop.constraints.XltY;
import algorithm.jacop.constraints.XlteqY;
import algorithm.jacop.constraints.XplusClteqZ;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.MatchVariables;

import common.CountMap;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.name.Nameable;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.schedule.iface.Size;
import modules.schedule.impl.ConferenceDayWrapper;

/**
 * Builds scheduling constraints for an edition's matches in a constraint store. Each match has a
 * time and a location variable, and team, round, conference and playoff rules relate them.
 */
public class ConstraintScheduler {

    /**
     * Fetches the match actors of an edition, filtered per match.
     */
    @Filter(value = "vcmaMatchId=%d")
    private static final Query getTeams = new Query(ConstraintScheduler.class, 123561, "SELECT vcma.matchId AS vcmaMatchId, vct.* , vcma.status, vcma.role " +
            " FROM cm.view_teams AS vct, cash.matchActors AS vcma WHERE vct.id = vcma.entityId" +
            "\tAND vct.editionId = %d");

    private Store store;
    private Map<EditionDay, Domain> dayDomains;
    private HashListMap<Team, Match> teamMatches;
    private HashListMap<PseudoTeam, Match> pseudoTeamMatches;
    private HashListMap<PseudoStageTeam, Match> pseudoStageTeamMatches;
    private HashListMap<ConferenceTeam, Match> conferenceTeamMatches;
    private HashListMap<Match, Match> matchMatches;
    private HashListMap<Integer, Match> conferenceRoundMatches;
    private HashListMap<Integer, Match> playoffRoundMatches;
    private HashListMap<Integer, Match> conferenceMatches;
    private HashMap<Match, Long> matchArrival;
    private Set<Match> fixed;
    private Edition edition;
    private SubCup subcup;
    private HashMap<Match, MatchVariables> matches;
    private List<Category> categories;
    private Size size;
    private HashSet<Integer> matchLengths;
    private Set<Match> arrivalMatches = new HashSet<Match>();
    /**
     * One row per match in key order of matches: column 0 holds the time, column 1 the location.
     */
    private Variable[][] variableMatrix;
    private Map<Variable, Variable> playoffMatchPairs;
    private Map<Tuple<Variable, Variable>, PrimitiveConstraint> playoffIsSameDay;
    private boolean oneArenaForTeams;
    /**
     * Marks a team together with the match at which it returns after sitting out a round.
     */
    private HashMatrix<BaseTeam, Match, Boolean> hasImplicitRound;
    private HashListMap<Integer, Match> roundRankMatches;


    /**
     * Impose playoff round rules
     */
    private void imposePlayoffRules() {
        playoffMatchPairs = new HashMap<Variable, Variable>();
        playoffIsSameDay = new HashMap<Tuple<Variable, Variable>, PrimitiveConstraint>();
        Map<Match, List<Match>> turnedMatchMatches = Util.turnListMap(matchMatches);
        for(Match m : turnedMatchMatches.keySet()) {
            List<Match> teams = turnedMatchMatches.get(m);
            // Only entries whose list holds exactly two matches get pair rules.
            if(teams == null || teams.size() != 2)
                continue;
            imposePlayoffRules(m, teams, turnedMatchMatches);
        }
        for(List<Match> roundMatches : playoffRoundMatches.values()) {
            Constraint c = isSameDay(roundMatches);
            // A null result is skipped here, whereas imposeTeamMatchOrder aborts on null.
            if(c != null)
                store.impose(c);
        }
    }

    /**
     * Initialize variable domains
     */
    private void initTimeDomain() {
        int GCD = Util.GCD(matchLengths);
        Domain GCDDomain = new IntervalDomain();
        // Start times lie on a grid stepped by the GCD of all match lengths, so every length fits
        // the grid. Lengths 20 and 30 give 10000, 10010, ..., 12880.
        for (int i = 10000; i <= 12880; i += GCD) {
            GCDDomain.addDom(i, i);
        }
        variableMatrix = new Variable[matches.size()][2];
        int i = 0;
        //Gå igenom alla matcher i matches
        for (Match m : matches.keySet()) {
            variableMatrix[i][1] = matches.get(m).locationVariable;
            variableMatrix[i++][0] = matches.get(m).timeVariable;

            // Fixed matches get no time or area domain here and keep the domains they already
            // have.
            if (!fixed.contains(m)) {
                store.impose(new In(matches.get(m).timeVariable, GCDDomain));
                List<Location> areas = getAreas(m);
                // With no areas, the location stays unrestricted.
                if (!areas.isEmpty())
                    store.impose(new In("AreaDomain_" + Util.join(areas, "<'name'>", "_", "_"), matches.get(m).locationVariable, getAreaDomain(areas)));
            }
        }
    }

    /**
     * Impose conference round rules (first pass)
     */

    private void imposeConferenceRoundRulesFirst() {
        //Sätta upp bindningsvillkor för alla (grund)matcher
        for (Integer r : conferenceRoundMatches.keySet()) {
            List<Match> matches = new ArrayList<Match>(conferenceRoundMatches.get(r));

            Collections.sort(matches, new Comparator<Match>() {
                public int compare(Match o1, Match o2) {
                    // Comparing the sign of the long difference avoids an int cast of the
                    // difference. Every match of the round needs an arrival entry. After the
                    // reverse, the latest arrival comes first.
                    return (int) Math.signum(matchArrival.get(o1) - matchArrival.get(o2));
                }
            });
            Collections.reverse(matches);
            List<Match> sortedMatches = new ArrayList<Match>();

            //sorterar matcherna i runda
            CountMap<BaseTeam> teamCount = new CountMap<BaseTeam>();
            for (Match m : matches) {
                teamCount.increaseAll(getTeams(m));
            }

            // A round list must not be empty here.
            sortedMatches.add(matches.remove(0));
            CountMap<BaseTeam> currentTeamCount = new CountMap<BaseTeam>();
            currentTeamCount.increaseAll(getTeams(sortedMatches.get(0)));

            // This greedily picks, at each step, the match whose teams have played least so far,
            // breaking ties toward teams with more matches in the round. The loop stops one short,
            // and the last match is appended after it.
            for (int i = 0, matchSize = matches.size(); i < matchSize - 1; i++) {
                int bestCurrentCount = Integer.MAX_VALUE;
                int bestCount = Integer.MAX_VALUE;
                Match bestMatch = null;
                for (Match m : matches) {
                    int currentCount = currentTeamCount.maxCount(getTeams(m));
                    if (currentCount < bestCurrentCount) {
                        bestCurrentCount = currentCount;
                        bestCount = teamCount.totalCount(getTeams(m));
                        bestMatch = m;
                    } else if (currentCount == bestCurrentCount) {
                        int count = teamCount.totalCount(getTeams(m));
                        if (count > bestCount) {
                            bestCurrentCount = currentCount;
                            bestCount = teamCount.totalCount(getTeams(m));
                            bestMatch = m;
                        }
                    }
                }
                sortedMatches.add(bestMatch);
                matches.remove(bestMatch);
                currentTeamCount.increaseAll(getTeams(bestMatch));
            }

            if (!matches.isEmpty()) {
                sortedMatches.add(matches.remove(0));
            }
            // The reversed greedy order replaces the round's list, and later passes and
            // orderMatches see this order.
            Collections.reverse(sortedMatches);
            conferenceRoundMatches.put(r, sortedMatches);
            }
        for (Category category : categories) {
            RuleTemplate rules = category.getLocal(subcup, edition).getRuleTemplate();
            if (rules.isFinalRoundJitterEnabled()) {
                DataSet ds = getFinalRounds.runQuery(edition, subcup, category);
                while (ds.next()) {
                    int roundId = ds.getInt("roundId");
                    //Gå bara in om runda innehåller konferenomatcher
                    if (conferenceRoundMatches.containsKey(roundId)) {
                        List<Match> matches = new ArrayList<Match>(conferenceRoundMatches.get(roundId));
                        // With two or more fixed matches in the round, every fixed one is dropped,
                        // so no distance is imposed between fixed times. A single fixed match
                        // stays, and the free matches are bound to it.
                        List<Match> matchesFixed = new ArrayList<>(matches);
                        matchesFixed.retainAll(fixed);
                        if (!matches.isEmpty()) {
                            // The same-day constraint is only a feasibility test here and is not
                            // imposed. Jitter distances are added only when the whole round can
                            // share a day.
                            Constraint c = isSameDay(matches);
                            if (c != null) {
                                if (matchesFixed.size() > 1) {
                                    matches.removeAll(fixed);
                                }
                                int wait = rules.getFinalRoundJitter();
                                for (int i = 0, matchSize = matches.size() - 1; i < matchSize; i++) {
                                    for (int j = i + 1, matchSize2 = matches.size(); j < matchSize2; j++) {
                                        Variable time1 = this.matches.get(matches.get(i)).timeVariable;
                                        Variable time2 = this.matches.get(matches.get(j)).timeVariable;
                                        // The distance variable spans 0..wait, so two starts may
                                        // differ by at most wait minutes. With wait 10, starts at
                                        // 10020 and 10030 are allowed.
                                        Variable distance = new Variable(store, 0, wait);
                                        if (wait == 0) {
                                            // The map keeps one partner per variable, and it is
                                            // created in imposePlayoffRules. That method must
                                            // therefore run before this one.
                                            playoffMatchPairs.put(time1, time2);
                                        }
                                        Distance dc = new Distance(time1, time2, distance);
                                        dc.id = "Spela den sista omgången i varje runda ihop inom: " + wait + " minuter (" + category.getShortName() + ")";
                                        store.impose(dc);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        roundRankMatches = new HashListMap<Integer, Match>();

        for (Integer r : conferenceRoundMatches.keySet()) {
            if (getRuleTemplate(r).maintainRoundOrder()) {
                // Rounds that share a rank are merged into one group.
                int rank = getRoundRank(r, true);
                roundRankMatches.addAll(rank, conferenceRoundMatches.get(r));
            }
        }
        List<Integer> ranks = new ArrayList<Integer>(roundRankMatches.keySet());
        Collections.sort(ranks);
        // Order is imposed only when at least two ranks exist. All pairs within a rank follow list
        // order, and each rank is ordered only against the next one, which chains across all
        // ranks.
        if (ranks.size() > 1) {
            int fromRank = ranks.get(0);
            List<Match> matches = roundRankMatches.get(fromRank);

            for (int j = 0; j < matches.size(); j++) {
                for (int k = j + 1; k < matches.size(); k++) {


                    imposeInitialMatchOrder(matches.get(j), matches.get(k));


                }
            }


            for (int i = 1; i < ranks.size(); i++) {

                int toRank = ranks.get(i);
                matches = roundRankMatches.get(toRank);


                System.err.println(Util.join(matches, "<'category.shortName'>", ", ", ", "));

                for (int j = 0; j < matches.size(); j++) {
                    for (int k = j + 1; k < matches.size(); k++) {

                        imposeInitialMatchOrder(matches.get(j), matches.get(k));
                    }
                }
                for (Match from : roundRankMatches.get(fromRank)) {
                    for (Match to : roundRankMatches.get(toRank)) {

                        imposeInitialMatchOrder(from, to);

                    }
                }
                fromRank = toRank;

            }
        }
        for (Integer divisionId : conferenceMatches.keySet()) {
            ConferenceDayWrapper cdw = new ConferenceDayWrapper(divisionId, edition.getId());
            // Days are expressed as sets of location values. Excluding tabu days keeps the
            // location variable out of that set.
            Domain domain = getDomain(cdw.getTabuDays());

            if (!domain.isEmpty()) {
                for (Match m : conferenceMatches.get(divisionId)) {
                    if (fixed.contains(m))
                        continue;
                    // This is the field again, since the earlier locals named matches are out of
                    // scope.
                    Variable location = matches.get(m).locationVariable;
                    Constraint c = new Not("CONFERENCETABOO (Division: " +
                            new Nameable(EntityFactory.get(divisionId))
                                    .getName().format("<'category.name'> <'name'> <'suffix'>") + " .. tabudays: " + cdw.getTabuDays() + ")",
                            new In(location, domain));
                    store.impose(c);
                }
            }
        }
    }

    /**
     * Impose conference round rules (second pass)
     */
    private void imposeConferenceRoundRulesSecond() {
        for (Map.Entry<Integer, List<Match>> entry : conferenceRoundMatches.entrySet()) {
            List<Match> matches = entry.getValue();
            int roundId = entry.getKey();
            if (matches.isEmpty() || getRuleTemplate(roundId).getSingleConference())
                continue;

            // Rounds that contain an arrival match or allow a single conference get no same-day
            // rule. A null result, meaning no shared day, is skipped silently.
            if (!Util.containsAny(arrivalMatches, matches)) {
                Constraint c = isSameDay(matches);
                if (c != null) {
                    store.impose(c);
                }
            }
        }
    }

    /**
     * Impose the order of two matches
     */
    private void imposeInitialMatchOrder(Match from, Match to) {
        if (fixed.contains(from) || fixed.contains(to))
            return;
        if (!matches.containsKey(from) || !matches.containsKey(to))
            return;
        Variable time1 = matches.get(from).timeVariable;
        Variable time2 = matches.get(to).timeVariable;
        Variable location1 = matches.get(from).locationVariable;
        Variable location2 = matches.get(to).locationVariable;
        PrimitiveConstraint isSameDay = isSameDay(location1, location2);
        XeqY eq = new XeqY(time1, time2);
        XlteqY lteq = new XlteqY(time1, time2);
        int duration = getMatchLength(from) + getSetting(from, RuleTemplate.Settings.pauseLength).getInt();
        // From starts at least one match length plus pause before to. With length 20 and pause 5,
        // from at 10000 lets to start at 10025 or later. The length and pause come from the from
        // match only.
        XplusClteqZ lt = new XplusClteqZ(time1, duration, time2);
        XltY ltLocation = new XltY(location1, location2);
        // Equal start times are allowed only when from has the lower location value. Otherwise the
        // full gap applies. The order holds only when both matches fall on the same day.
        IfThenElse ite = new IfThenElse(eq, ltLocation, lt);
        store.impose(new IfThen("MAINTAIN_ROUND_ORDER_1", isSameDay, lteq));
        store.impose(new IfThen("MAINTAIN_ROUND_ORDER_2", isSameDay, ite));
    }

    /**
     * Marks teams that sit out a conference round and reports them to the listener.
     */
    private void initConferenceMatchTeamShit(ProgressListener pl) {
        // Built only on the first call, and later calls reuse it. Conferences with every match
        // fixed are skipped.
        if (hasImplicitRound == null) {
            hasImplicitRound = new HashMatrix<BaseTeam, Match, Boolean>();
            for(int cid : conferenceMatches.keySet()) {
                CountMap<BaseTeam> matchCounts = new CountMap<BaseTeam>();
                List<Match> matches = orderMatches(this.conferenceMatches.get(cid));
                if(fixed.containsAll(matches))
                    continue;

                for(Match m : matches) {
                    List<BaseTeam> teams = this.getTeams(m);
                    if(teams.size()==2) {
                        int count_home = matchCounts.get(teams.get(0));
                        int count_away = matchCounts.get(teams.get(1));
                        if(count_home < count_away) {
                            // A lower count of zero is the team's first match in the conference,
                            // so it is not treated as sitting out.
                            if(count_home!=0) {
                                hasImplicitRound.put(teams.get(0), m, true);

                                pl.message(common.T.T("Lag som står över runda"), ProgressListener.ProgressPriority.Information, common.T.T(
                                    "X står över en runda och tillåts därför ha en längre vila och längre speldag än normalt",
                                    teams.get(0).getName().format(Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*> <'category.shortName'>"))), null);
                            }
                            // The team with fewer matches catches up: both counts become the
                            // larger count plus one. With home at 1 and away at 2, home is marked
                            // for this match and both become 3.
                            matchCounts.put(teams.get(0), count_away+1);
                            matchCounts.put(teams.get(1), count_away+1);
                        } else if(count_away < count_home) {
                            if(count_away!=0) {
                                hasImplicitRound.put(teams.get(1), m, true);
                                pl.message(common.T.T("Lag som står över runda"), ProgressListener.ProgressPriority.Information, common.T.T(
                                    "X står över en runda och tillåts därför ha en längre vila och längre speldag än normalt",
                                    teams.get(1).getName().format(Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*> <'category.shortName'>"))), null);
                            }
                            matchCounts.put(teams.get(0), count_home+1);
                            matchCounts.put(teams.get(1), count_home+1);
                        } else {
                            matchCounts.increase(teams.get(0));
                            matchCounts.increase(teams.get(1));
                        }
                    }
                }
            }
        }
    }



    /**
     * Sorts matches by round rank, and by rank within the round for matches of the same round.
     */
    private List<Match> orderMatches(List<Match> matches) {
        // The input list is copied and not changed.
        List<Match> sorted = new ArrayList<Match>(matches);
        Collections.sort(sorted, new Comparator<Match>() {
            @Override
            public int compare(Match o1, Match o2) {
                int r1 = o1.getRoundId();
                int r2 = o2.getRoundId();
                int rrank1 = getRoundRank(r1, getRuleTemplate(r1).maintainRoundOrder() || getRuleTemplate(r1).maintainRoundRank());
                int rrank2 = getRoundRank(r2, getRuleTemplate(r2).maintainRoundOrder() || getRuleTemplate(r2).maintainRoundRank());
                // Matches of the same round sort by their own rank, and others sort by round rank.
                if (r1 == r2) {
                    List<Match> round = conferenceRoundMatches.get(r1);
                    return o1.getRoundRank() - o2.getRoundRank();
                } else
                    return rrank1 - rrank2;
            }
        });
        return sorted;
    }


    private void imposeTeamMatchOrder() throws FailedSchedulingException {
        for (Team team : teamMatches.keySet()) {
            // Settings are read from the team's first match, so every team needs at least one
            // match.
            if (getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                // This flag enables the cross-team arena pass below.
                oneArenaForTeams = true;
                imposeSameDayLocation(teamMatches.get(team), team);
            }

            if (getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.oneDayForTeams).isTrue()) {
                Constraint c = isSameDay(teamMatches.get(team));
                if (c == null)
                    throw new FailedSchedulingException(common.T.T("Matcherna som X spelar kan inte läggas på samma dag. Det går därför inte att skapa ett schema!", team.getName()
                            .format("<'category.shortName'> <key='name'><key='textSuffix' pre=' '><key='suffix' pre=' '>")), null, null, null, size);
                store.impose(c);
            }

            imposeMatchOrder(orderMatches(teamMatches.get(team)), false, false);

            int extraRest = getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.extraGroupRest).getInt();
            if (extraRest > 0) {
                int duration = getMatchLength(teamMatches.get(team).get(0)) + getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.pauseLength).getInt();
                // Values up to 9 count match slots and larger ones count minutes. Either way one
                // slot is added, so with length 20 and pause 5 an extraRest of 2 becomes
                // 2*25+25=75 minutes and an extraRest of 30 becomes 30+25=55.
                if (extraRest <= 9) // small values count matches, larger ones count minutes
                    extraRest *= duration;
                extraRest += duration;
                imposeExtraRest(orderMatches(teamMatches.get(team)), extraRest);
            }
        }
        // Propagates every order and rest rule imposed so far before max-rest rules are added.
        store.consistency();
        for (Team team : teamMatches.keySet()) {
            imposeMaxRestOrder(orderMatches(teamMatches.get(team)), team.getDivision(), team);
        }

        if (oneArenaForTeams) {
            for(Match match : conferenceRoundMatches.flatValues()) {

                if(getSetting(match, RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                    List<BaseTeam> teams = getTeams(match);
                    if(fixed.contains(match) || teams.size() != 2)
                        continue;
                    BaseTeam team1 = teams.get(0);
                    BaseTeam team2 = teams.get(1);
                    List<Match> team1Matches = teamMatches.get(team1);
                    List<Match> team2Matches = teamMatches.get(team2);
                    Variable matchLocation = matches.get(match).locationVariable;
                    for(Match team1Match : team1Matches) {
                        for(Match team2Match : team2Matches) {
                            if(team1Match.equals(match) || team2Match.equals(match))
                                continue;

                            // If both teams play a day at different locations in their other
                            // matches, this match may not be on that day. Days that either
                            // location cannot reach are skipped.
                            for(Domain d : dayDomains.values()) {
                                Variable location1 = matches.get(team1Match).locationVariable;
                                Variable location2 = matches.get(team2Match).locationVariable;
                                if(location1.domain.intersect(d).isEmpty() || location2.domain.intersect(d).isEmpty())
                                    continue;
                                In in1 = new In(location1, d);
                                In in2 = new In(location2, d);
                                And sameDay = new And(in1, in2);
                                Not notSameLocation = new Not("TeamOrder1", isSameLocation(location1, location2));
                                IfThen implication = new IfThen(new And(sameDay, notSameLocation), new Not("TeamOrder2", new In(matchLocation, d)) {
                                    @Override public void consistency(Store store) {
                                        super.consistency(store);
                                    }
                                });
                                store.impose(implication);
                            }
                        }
                    }
                }
            }
        }

        for (PseudoTeam team : pseudoTeamMatches.keySet()) {
            if (getSetting(pseudoTeamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                imposeSameDayLocation(pseudoTeamMatches.get(team), team);
            }
            // Pseudo teams keep their list order instead of orderMatches.
            imposeMatchOrder(pseudoTeamMatches.get(team), false, true);
        }


        for (ConferenceTeam team : conferenceTeamMatches.keySet()) {
            // Conference teams read the setting from their own category template, not from a
            // match.
            if (team.getLocalCategory().getRuleTemplate().getOneArenaForTeams()) {
                imposeSameDayLocation(conferenceTeamMatches.get(team), team);
            }
            imposeMatchOrder(orderMatches(conferenceTeamMatches.get(team)), false, false);
        }
        store.consistency();
        for (ConferenceTeam team : conferenceTeamMatches.keySet()) {
            imposeMaxRestOrder(orderMatches(conferenceTeamMatches.get(team)), team.getDivision(), team);
        }

        for (PseudoStageTeam team : pseudoStageTeamMatches.keySet()) {
            if (getSetting(pseudoStageTeamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                imposeSameDayLocation(pseudoStageTeamMatches.get(team), team);
            }
            imposeMatchOrder(pseudoStageTeamMatches.get(team), false, true);
        }
    }

}
