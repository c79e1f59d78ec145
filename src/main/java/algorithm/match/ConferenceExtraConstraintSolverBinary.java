/*
 * Chooses extra matches for a conference so that each team reaches matchLimit matches, using a
 * JaCoP-style constraint store of 0/1 match variables, and then minimises a series of conflict
 * costs one after another. calculate counts the matches already played and estimates how many new
 * ones are needed. It then runs createVariables, findConflicts, imposeMatchConstraints and
 * imposeConferenceConstraints in that order, because each step reads the fields the previous one
 * filled. getCostVariables turns the collected variable lists into ordered cost variables. Each
 * cost is minimised in turn and then capped at its optimum, and the final assignment becomes the
 * MatchTemplate that getMatches returns.
 */
package algorithm.match;

import algorithm.conflict.Conflict;
import algorithm.conflict.ConflictFactory;
import algorithm.conflict.InvertedConflict;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.IfThenElse;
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
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SimpleSolutionListener;
import algorithm.jacop.search.SmallestDomain;

import com.google.common.base.Predicate;

import common.CountMap;
import common.EntityCommaSet;
import common.HashListMap;
import common.HashListMatrix;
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
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Team;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.NameClubImpl;

/**
 * calculate fills every field; getMatches returns null until calculate has finished.
 */
public class ConferenceExtraConstraintSolverBinary {
/**
 * Number of matches each team should end up with; it also feeds getMinConflicts and
 * maxTeamsPerClub.
 */
private int matchLimit;
	
	/**
	 * Existing plus new matches; the sum of all match variables is fixed to this value, and it is
	 * the upper bound of direct costs.
	 */
	private int nbrMatches;
	/**
	 * Team indices 0..nbrTeams-1 follow the order of baseTeams in calculate.
	 */
	private int nbrTeams;
	private MatchTemplate template;
	/**
	 * Keyed by (i, j) with i < j. A pair with no earlier match holds one free 0/1 variable;
	 * otherwise it holds one variable fixed at 1 per earlier match.
	 */
	private HashListMatrix<Integer, Integer, Variable> matches = new HashListMatrix<Integer, Integer, Variable>();
	
	/**
	 * Group sizes found by findConflicts per conflict, turned into lower bounds by
	 * getMinConflicts.
	 */
	private HashListMap<Conflict<BaseTeam>, Integer> quarrelSizes = new HashListMap<Conflict<BaseTeam>, Integer>();
	/**
	 * Insertion order follows the conflict list. Its first key also receives the penalty variables
	 * for clubs with too many teams.
	 */
	private Map<Conflict<BaseTeam>, Set<Tuple<Integer, Integer>>> conflicts = new LinkedHashMap<Conflict<BaseTeam>, Set<Tuple<Integer,Integer>>>();
	/**
	 * Per conflict, match variables whose pair of teams is in conflict; their sum is the direct
	 * cost.
	 */
	private HashListMap<Conflict<BaseTeam>, Variable> isInConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();
	/**
	 * Per conflict, reified variables that are 1 when a third team plays both teams of a
	 * conflicting pair.
	 */
	private HashListMap<Conflict<BaseTeam>, Variable> isInCompositeConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();
	/**
	 * Per conflict and team, the square of that team's number of conflicting matches.
	 */
	private HashListMap<Conflict<BaseTeam>, Variable> isInSquaredConflicts = new HashListMap<Conflict<BaseTeam>, Variable>();
	/**
	 * Every club-conflict match variable, including those left out of the direct cost for
	 * over-sized clubs; summed into the extra cost.
	 */
	private List<Variable> secondaryClubCostVariables = new ArrayList<Variable>();
	
	/**
	 * Indices of teams whose club is listed in the toManyTeamsClubs setting and has more than
	 * maxTeamsPerClub teams.
	 */
	private Collection<Integer> toManyTeamsTeams;
	
	private HashListMap<NameClub, Integer> clubTeams = new HashListMap<NameClub, Integer>();
	/**
	 * Every match variable is listed under both of its teams, so a team's list sums to its match
	 * count.
	 */
	private HashListMap<Integer, Variable> teamMatches = new HashListMap<Integer, Variable>();
	/**
	 * Matches already played per (min, max) index pair; decremented again when the result is
	 * imported.
	 */
	private CountMap<Tuple<Integer, Integer>> existingMatches;
	private CountMap<Integer> matchCounts;
	
	
	public ConferenceExtraConstraintSolverBinary(int matchLimit) {
		this.matchLimit = matchLimit;
		
	}
	
	/**
	 * Declaration order matters: the cost sort compares these values, so direct < squared <
	 * indirect < extra.
	 */
	private enum CostVariableTypes {
		direct,
		squared,
		indirect,
		extra;
	}
	
	private static class CostVariable extends Variable {
		private Conflict<?> c;
		public final CostVariableTypes type;
		
		public CostVariable(Store store, Conflict<?> c, CostVariableTypes type, int minCost, int maxCost) {
			super(store, c==null?"null":c.getClass().getSimpleName()+"_"+type, minCost, maxCost);
			this.type = type;
			this.c = c;
		}
		
		public Object getDescription() {
			return c.toString();
		}
	}
	
	/**
	 * Sums lower bounds; a conflicting match fixed at 1 because it was already played adds 1.
	 */
	private int getMinCost(Collection<Variable> variables) {
		int count = 0;
		for (Variable v : variables) {
			count += v.min();
		}
		return count;
	}
	
	/**
	 * Takes the larger of two lower bounds: already fixed conflicting matches, and the theoretical
	 * minimum from group sizes.
	 */
	private int getMinCost(Collection<Variable> variables, List<Integer> quarrelSizes) {
		return Math.max(getMinCost(variables), getMinCost(quarrelSizes));
	}
	
	/**
	 * Each cost variable is defined by a Sum over one of the collected lists, so it only takes
	 * values the match assignment allows. The order of the returned list is the priority order of
	 * the lexicographic search in calculate. Club conflicts get direct, indirect, squared and
	 * extra costs. Inverted conflicts get a direct cost with no lower bound. Other conflicts,
	 * except FakeTeamConflict, get a direct cost bounded by group sizes, plus squared and indirect
	 * costs. FakeTeamConflict only gets an indirect cost.
	 */
	private List<CostVariable> getCostVariables(Store store) {
		List<CostVariable> costs = new ArrayList<CostVariable>();
		for (Conflict<?> c : isInConflicts.keySet()) {
			if (c instanceof ConflictFactory.ClubConflict) {
				CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, getMinCost(isInConflicts.get(c), quarrelSizes.get(c)), nbrMatches);
				Sum sum = new Sum(isInConflicts.get(c), cost);
				store.impose(sum);
				costs.add(cost);
			} else if (c instanceof InvertedConflict) {
				CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, 0, nbrMatches);
				Sum sum = new Sum(isInConflicts.get(c), cost);
				store.impose(sum);
				costs.add(cost);
			} else if (!(c instanceof FakeTeamConflict)) {
				CostVariable cost = new CostVariable(store, c, CostVariableTypes.direct, getMinCost(quarrelSizes.get(c)), nbrMatches);
				Sum sum = new Sum(isInConflicts.get(c), cost);
				store.impose(sum);
				costs.add(cost);
			}
			if (!(c instanceof ConflictFactory.ClubConflict) && !(c instanceof FakeTeamConflict)) {
				CostVariable cost2 = new CostVariable(store, c, CostVariableTypes.squared, 0, Integer.MAX_VALUE - 1);
				Sum sum2 = new Sum(isInSquaredConflicts.get(c), cost2);
				store.impose(sum2);
				costs.add(cost2);
			}
			CostVariable cost2 = new CostVariable(store, c, CostVariableTypes.indirect, 0, Integer.MAX_VALUE - 1);
			Sum sum2 = new Sum(isInCompositeConflicts.get(c), cost2);
			store.impose(sum2);
			costs.add(cost2);
			if (c instanceof ConflictFactory.ClubConflict) {
				cost2 = new CostVariable(store, c, CostVariableTypes.squared, 0, Integer.MAX_VALUE - 1);
				sum2 = new Sum(isInSquaredConflicts.get(c), cost2);
				store.impose(sum2);
				costs.add(cost2);
				cost2 = new CostVariable(store, c, CostVariableTypes.extra, 0, nbrMatches);
				// Sums club-conflict matches of all clubs, so over-sized clubs are still penalised
				// here after being left out of the direct cost.
				sum2 = new Sum(secondaryClubCostVariables, cost2);
				store.impose(sum2);
				costs.add(cost2);
			}
		}
		
		final List<CostVariable> old = new ArrayList<CostVariable>(costs);
		// Two City or PostalAdminArea conflicts are ordered by cost type first, and everything
		// else keeps its original position. Example: [CityDirect, CitySquared, CityIndirect,
		// Area1Direct] sorts to [CityDirect, Area1Direct, CitySquared, CityIndirect].
		Collections.sort(costs, new Comparator<CostVariable>() {
			@Override
			public int compare(CostVariable o1, CostVariable o2) {
				if ((o1.c instanceof ConflictFactory.CityConflict || o1.c instanceof ConflictFactory.PostalAdminArea1Conflict || o1.c instanceof ConflictFactory.PostalAdminArea2Conflict) &&
						(o2.c instanceof ConflictFactory.CityConflict || o2.c instanceof ConflictFactory.PostalAdminArea1Conflict || o2.c instanceof ConflictFactory.PostalAdminArea2Conflict)) {
					//Behandla dessa konflikter likadant
					int result = o1.type.compareTo(o2.type);
					if (result != 0) return result;
				}
				
				return old.indexOf(o1)-old.indexOf(o2);
			}
		});
		return costs;
	}
	
	/**
	 * A conflict with no recorded groups contributes 0; otherwise each group size is bounded with
	 * the current matchLimit and nbrTeams.
	 */
	private int getMinCost(List<Integer> quarrelSizes) {
		int sum2 = 0;
		if (quarrelSizes == null) return 0;
		for (int i = 0; i < quarrelSizes.size(); i++) {
			sum2 += getMinConflicts(quarrelSizes.get(i), matchLimit, nbrTeams);
		}
		return sum2;
	}

	/**
	 * Sök efter konflikter.
	 * @param conflicts
	 * @param teams
	 */
	private void findConflicts(List<Conflict<BaseTeam>> conflicts, List<BaseTeam> teams) {
		// Tuple indices are positions in teams, which match the keys of matches because both use
		// the baseTeams order.
		for (Conflict<BaseTeam> conflict : conflicts) {
			if ((conflict instanceof ConflictFactory.ShirtColorConflict) || (conflict instanceof ConflictFactory.ShirtColor2Conflict)) {
				//Inte med ännu
				continue;
			}
			
			Set<BaseTeam> conflictTeams = new HashSet<BaseTeam>();
			Set<Tuple<Integer, Integer>> badTuples = new HashSet<Tuple<Integer,Integer>>();
			boolean foundNotInConflict = false;
			
			for (int i = 0; i < teams.size(); i++) {
				BaseTeam team1 = teams.get(i);
				int quarrelSize = 0;
				
				for (int j = i+1; j < teams.size(); j++) {
					BaseTeam team2 = teams.get(j);
					
					// A group is counted at its first member: partners are added to conflictTeams,
					// so later members count nothing. Example: teams 0, 1 and 2 of one club give
					// quarrelSize 2 at i = 0 (recorded as 3) and 0 at i = 1 and i = 2.
					if (conflict.hasConflict(team1, team2)) {
						badTuples.add(Tuple.create(i, j));
						if (!conflictTeams.contains(team1)) {
							quarrelSize++;
							conflictTeams.add(team2);
						}
					} else {
						foundNotInConflict = true;
					}
				}
				
				// Club conflicts never record groups for teams of over-sized clubs. Other
				// conflicts record any team with partners. Teams outside over-sized clubs are
				// always recorded, as size 1 when they have no partners.
				if ((quarrelSize > 0 && !(conflict instanceof ConflictFactory.ClubConflict)) || !toManyTeamsTeams.contains(i)) {
					quarrelSizes.add(conflict, quarrelSize+1);
				}
			}
			
			// A conflict is dropped only when there is at least one pair and every pair conflicts,
			// since such a cost could not be reduced.
			if (badTuples.isEmpty() || foundNotInConflict) {
				Logga.Debug("ConstraintConference", String.format("Will use conflict %s with %d match conflicts", conflict.getClass().getSimpleName(), badTuples.size()));
				this.conflicts.put(conflict, badTuples);
			} else {
				Logga.Debug("ConstraintConference", String.format("All matches in conflict, will ignore %s", conflict.getClass().getName())); 
			}
		}
	}

	private void createVariables(Store store) {
		for (int i = 0; i < nbrTeams; i++) {
			//Transfer existing matches to the new matches
			for (int j = i+1; j < nbrTeams; j++) {
				// Pairs that already played cannot get an additional match: their variables are
				// fixed at 1 instead of a free one being created.
				int count = existingMatches.get(Tuple.create(i, j));
				
				if (count == 0) {
					Variable v = new Variable(store, "Match" + i + "vs" + j, 0, 1);
					matches.add(i, j, v);
					teamMatches.add(i, v);
					teamMatches.add(j, v);
				} else {
					//There are already matches between these two teams
					for (int k = 0; k < count; k++) {
						Variable v = new Variable(store, "Match" + i + "vs" + j + "nr" + k, 0, 1);
						store.impose(new XeqC(v, 1));
						matches.add(i, j, v);
						teamMatches.add(i, v);
						teamMatches.add(j, v);
					}
				}
			}
		}
	}
	
	private void imposeMatchConstraints(Store store, int maxTeamsPerClub) {
		//Uppge totala antalet matcher (Till detta tal kan man inte lägga fler matcher)
		store.impose(new Sum(matches.flatValues(), new Variable(store, "TotalMatchCount", nbrMatches, nbrMatches)));
		
		HashListMap<Integer, Variable> toManyTeamConflicts = new HashListMap<Integer, Variable>();
		
		//SKapa olika typer av variabler som anger hur många matcher lagen i konflikt har
		isInConflicts.put(conflicts.keySet().iterator().next(), new ArrayList<Variable>());
		for (Conflict c : conflicts.keySet()) {
			Set<Tuple<Integer, Integer>> tuples = conflicts.get(c);
			
			for (Tuple<Integer, Integer> badTuple : tuples) {
				List<Variable> isInConflict = matches.get(badTuple);
				
				// Club-conflict pairs whose first team belongs to an over-sized club go only to
				// the extra cost, not to the direct cost.
				if (c instanceof ConflictFactory.ClubConflict) {
					secondaryClubCostVariables.addAll(isInConflict);
					if (toManyTeamsTeams.contains(badTuple.getFirst())) {
						continue;
					}
				}
				isInConflicts.addAll(c, isInConflict);
			}
		}
		
		// For each team of an over-sized club, collects its match variables against every
		// clubmate. Both orders of j and k are visited, so each pair is listed under both teams.
		if (maxTeamsPerClub > 1) {
			for (NameClub gc : clubTeams.keySet()) {
				List<Integer> _teams = clubTeams.get(gc);
				for (int j = 0; j < _teams.size(); j++) {
					for (int k = 0; k < _teams.size(); k++) {
						if (j == k) continue;
						int team_j = _teams.get(j);
						int team_k = _teams.get(k);
						List<Variable> isInConflict = matches.get(Math.min(team_j, team_k), Math.max(team_j, team_k));
						toManyTeamConflicts.addAll(team_j, isInConflict);
					}
				}
			}
		}
		

		//reifera matches mellan tre lag för indirekta konflikter
		for (Conflict<BaseTeam> c : conflicts.keySet()) {
			Set<Tuple<Integer, Integer>> cs = conflicts.get(c);
			for (int i = 0; i < nbrTeams; i++) {
				for (Tuple<Integer, Integer> t : cs) {
					int j = t.getFirst();
					int k = t.getSecond();
					if (j == i || k == i) continue; //Ignorera matcher med i
					
					List<Variable> m1s = matches.get(Math.min(i, j), Math.max(i, j));
					List<Variable> m2s = matches.get(Math.min(i, k), Math.max(i, k));
					
					for (Variable m1 : m1s) {
						for (Variable m2 : m2s) {
							Variable comp = new Variable(store, String.format("Reified_%s_team%d_%d_%d", c, i, j, k), 0, 1);
							store.impose(new IfThenElse(new And(new XeqC(m1, 1), new XeqC(m2, 1)), new XeqC(comp, 1), new XeqC(comp, 0)));
							isInCompositeConflicts.add(c, comp);
						}
					}
				}
			}
		}
		
		// Squaring each team's conflicting-match count favours spreading them out. Example: three
		// conflicting matches on one team cost 9, while one each on three teams cost 3.
		for (List<Variable> ms : teamMatches.values()) {
			for (Conflict<BaseTeam> c : isInConflicts.keySet()) {
				List<Variable> conflicts = new ArrayList<Variable>(isInConflicts.get(c));
				conflicts.retainAll(ms);
				
				if (!conflicts.isEmpty()) {
					Variable sum = new Variable(store, 0, conflicts.size());
					store.impose(new Sum(conflicts, sum));
					
					Variable squared = new Variable(store, 0, conflicts.size()*conflicts.size());
					store.impose(new XmulYeqZ(sum, sum, squared));
					
					isInSquaredConflicts.add(c, squared);
				}
			}
		}
		
		// The penalty is the amount by which a team's clubmate matches exceed slack. Example: a
		// club of 5 teams with maxTeamsPerClub 3 gives slack 3, so a team playing all 4 clubmates
		// costs 1.
		for (Integer team : toManyTeamConflicts.keySet()) {
			List<Variable> reified = toManyTeamConflicts.get(team);
			
			int numberOfTeams = 0;
			// If a team appears in several club lists, the size of the last matching list is used.
			for (List<Integer> _teams : clubTeams.values()) {
				if (_teams.contains(team)) numberOfTeams = _teams.size();
			}
			
			int slack = numberOfTeams-maxTeamsPerClub+1;
			
			Variable sum = new Variable(store, 0, reified.size());
			store.impose(new Sum(reified, sum));
			Variable cost = new Variable(store, 0, reified.size());
			store.impose(new IfThenElse(new XgtC(sum, slack), new XplusCeqZ(cost, slack, sum), new XeqC(cost, 0)));
			
			isInConflicts.add(conflicts.keySet().iterator().next(), cost);
		}
		
		Logga.Debug("ConstraintConference", "Match-constraints imposed (Number of constraints:"+store.numberConstraints() + ")");
	}

	/**
	 * Sets each team's allowed match count; the Sum over teamMatches makes the solver respect it.
	 */
	private void imposeConferenceConstraints(Store store) {
		boolean foundModifiable = false;
		//Leta efter tillräckligt med lag som kan ändras
		for (int i = 0; i < nbrTeams; i++) {
			if (matchLimit == matchCounts.get(i)) {
				foundModifiable = true;
			}
		}
		
		//Styr match räknare
		for (int i = 0; i < nbrTeams; i++) {
			//Pga binär lösning kan vi ha överskridit antalet matcher to.ex. om förra varvet varit "defekt"
			int minCount = Math.max(matchCounts.get(i), matchLimit);
			int maxCount = Math.max(matchCounts.get(i), matchLimit);
			
			// The extra match leaves room for the odd endpoint that the rounded-up match estimate
			// can need. Example: limit 3 and counts {2, 3, 4} give bounds [3,4], [3,4] and [4,4].
			if (matchLimit >= matchCounts.get(i)) {
				maxCount += 1;
			} else if (!foundModifiable) {
				maxCount += 1;
			}
			Variable counter = new Variable(store, minCount, maxCount);
			Sum sum = new Sum(teamMatches.get(i), counter);
			sum.id = "Sum_Team_" + i;
			
			store.impose(sum);
		}
	}

	public void calculate(Conference c, Map<Integer, BaseTeam> teamMap, final ProgressListener pl) {
		// Positions in this list are the team indices used throughout the model.
		final List<BaseTeam> baseTeams = new ArrayList<BaseTeam>(teamMap.values());
		
		pl.begin(common.T.T("Undersöker förutsättningar"), "", 0);
		
		this.nbrTeams = baseTeams.size();
		int nbrMissingMatches = 0;
		
		matchCounts = new CountMap<Integer>();
		existingMatches = new CountMap<Tuple<Integer,Integer>>();
		
		// Seeds every team with 0 so teams without matches still appear when counting missing
		// matches.
		for (int i = 0; i < baseTeams.size(); i++) {
			matchCounts.add(i, 0);
		}
		
		//Pre-calc
		for (Match m : c.getMatches()) {
			ConferenceMatch cm = new ConferenceMatch(m);
			
			if (teamMap.containsKey(cm.getHomeTeamPosition())) {
				int ht = baseTeams.indexOf(teamMap.get(cm.getHomeTeamPosition()));
				int at = baseTeams.indexOf(teamMap.get(cm.getAwayTeamPosition()));
				
				matchCounts.add(ht, 1);
				matchCounts.add(at, 1);
				
				// The key is ordered (min, max) to match the keys built by createVariables.
				existingMatches.increase(Tuple.create(Math.min(ht, at), Math.max(ht, at)));
			}
		}
		
		int teamsWithMissingMatches = 0; //Antal lag som saknar matcher i någon omgång
		CountMap<Integer> missingMatchCounts = new CountMap<Integer>();
		for (Integer count : matchCounts.values()) {
			if (count < matchLimit) {
				nbrMissingMatches += matchLimit - count;
				missingMatchCounts.increase(matchLimit - count);
				teamsWithMissingMatches++;
			}
		}
		int teamsLeft = teamsWithMissingMatches;
		int nbrNewMatches = 0;
		
		boolean rest = false;
		List<Integer> keys = new ArrayList<Integer>(missingMatchCounts.keySet());
		Collections.sort(keys);
		// Example: two teams missing 1 and one missing 2 give 4 missing slots. Deficit 1:
		// teamsLeft 3 is odd, adding 1 and setting rest, and teamsLeft drops to 1. Deficit 2: 1 is
		// odd with rest set, adding 1, then break. Two new matches cover all 4 slots, so the
		// remainder adds 0.
		for (int missingMatchCount : keys) {
			int nbrTeams = missingMatchCounts.get(missingMatchCount);
			if (teamsLeft%2 == 1) {
				if (rest) {
					//nbrNewMatches ocksÃ¥ lika med samtliga lag/2
					nbrNewMatches += teamsLeft/2+1;
					rest = false;
				} else {
					//nbrNewMatches ocksÃ¥ lika med samtliga lag/2, dessutom ovanpÃ¥ fÃ¶rre antalet lag med misssing matches
					nbrNewMatches += teamsLeft/2;
					rest = true;
				}
				if (teamsLeft == 1) break;
			} else {
				//nbrNewMatches ocksÃ¥ lika med samtliga lag/2, dessutom ovanpÃ¥ fÃ¶rre antalet lag med misssing matches
				nbrNewMatches += teamsLeft/2;
			}
			teamsLeft -= nbrTeams;
		}
		// The slots not covered by the paired estimate are filled by further matches, rounded up
		// when their count is odd.
		nbrMissingMatches -= nbrNewMatches*2;
		nbrNewMatches += (int) Math.ceil(nbrMissingMatches/2.0);
		
		nbrMatches = existingMatches.sum()+nbrNewMatches;
		
		pl.set(common.T.T("Antal matcher innan"), existingMatches.size());
		pl.set(common.T.T("Antal nya matcher"), nbrNewMatches);
		

		
		// Only Team instances of clubs named in the setting are grouped; any other BaseTeam marks
		// the conference as having pseudo teams.
		Set<NameClubImpl> toManyTeamsClubs = new HashSet<NameClubImpl>(new EntityCommaSet(NameClubImpl.class, c.getSetting("toManyTeamsClubs")));
		boolean hasPseudoTeams = false;
		for (BaseTeam bt : baseTeams) {
			if (bt instanceof Team) {
				NameClub nc = ((Team)bt).getRegClub().getNameClub();
				if (toManyTeamsClubs.contains(nc)) {
					clubTeams.add(nc, baseTeams.indexOf(bt));
				} 
			} else {
				hasPseudoTeams = true;
			}
		}

		// Example: 10 teams with matchLimit 3 gives 2. Only clubs with more teams than this are
		// kept.
		final int maxTeamsPerClub = (int) Math.floor(baseTeams.size()/((double)matchLimit+1));
		Logga.Debug("ConstraintConference", "MaxTeamsPerClub: " + maxTeamsPerClub);
		clubTeams = clubTeams.find(new Predicate<List<Integer>>() {
			@Override
			public boolean apply(List<Integer> input) {
				return input.size()>maxTeamsPerClub;
			}
		});
		Logga.Debug("ConstraintConference", "To many teams: " + Util.join(clubTeams.keySet(), "<'name'>", ", ", " , "));
		
		toManyTeamsTeams = clubTeams.flatValues();
		
		List<Conflict<BaseTeam>> conflicts = ConflictFactory.createConflicts();
		conflicts.add(1, new FakeTeamConflict());
		
		// The inverted pseudo-team conflicts get direct costs with no lower bound in
		// getCostVariables.
		if (hasPseudoTeams) {
			conflicts.add(new TeamConflictStrategy.PseudoTeamConflict());
			conflicts.add(new InvertedConflict(new TeamConflictStrategy.PseudoTeamConflict2()));
			conflicts.add(new InvertedConflict(new TeamConflictStrategy.MatchTeamConflict()));
			conflicts.add(new InvertedConflict(new TeamConflictStrategy.SameTypeConflict()));
		}
		
		// The order matters: findConflicts fills conflicts and quarrelSizes before
		// imposeMatchConstraints reads them, and getCostVariables sums lists that only exist
		// afterwards.
		Store store = new Store();
		createVariables(store);
		findConflicts(conflicts, baseTeams);
		imposeMatchConstraints(store, maxTeamsPerClub);
		imposeConferenceConstraints(store);
		
		
		List<CostVariable> costs = getCostVariables(store);
		// The fallback cost makes the loop below run at least once, so a solution is still
		// produced.
		if (costs.isEmpty()) {
			costs.add(new CostVariable(store, null, CostVariableTypes.direct, 0, Integer.MAX_VALUE));
		}
		// Holds the previous solution; IndomainPriority tries these values first, so later
		// searches start near the last optimum.
		Map<Variable, Integer> bestSolution = new HashMap<Variable, Integer>();
		
		pl.end(null);
		pl.begin(common.T.T("Undviker konflikter"), "", costs.size());
		// The costs are solved as a lexicographic optimisation: each one is minimised and then
		// capped before the next is tried.
		for (int i = 0; i < costs.size(); i++) {
			CostVariable cost = costs.get(i);
			
			Logga.Debug("ConstraintConference", "Current constraint: " + i + " of " + costs.size() + " (" + cost + ")");
			
			int timeout = (i == 0 || i == 1)?30000:5000;//Automatisk timeout för att vi skall komma vidare ibland
			
			DepthFirstSearch dfs = new DepthFirstSearch();
			store.consistency();
			store.setLevel(2);//Tillåt air-bag
			dfs.setTimeOut(timeout);
			dfs.setSolutionListener(new SimpleSolutionListener() {
				@Override
				public boolean executeAfterSolution(Search dfs, SelectChoicePoint select) {
					Logga.Debug("ConferenceConstraint","Solution found!");
					return super.executeAfterSolution(dfs, select);
				}
			});
			// The branching order over match variables; it is reshuffled after each timeout.
			List<Variable> shuffledTeams = new ArrayList<Variable>(matches.flatValues());
			
			boolean haveSolution = false;
			boolean strict = false;
			while (!haveSolution) {
				// Direct costs are first tried pinned to their lower bound at a new store level
				// with a 5 s limit. If that fails, the next pass searches without the pin.
				if (!strict && cost.type == CostVariableTypes.direct) {
					//FÃ¶rsÃ¶k hitta en lÃ¶sning med en cost den ej kan gÃ¥ under
					store.setLevel(store.level+1);
					cost.domain.in(store.level, cost, cost.min(), cost.min());
					strict = true;
					dfs.setTimeOut(5000);//KÃ¶r med lite lÃ¤gre timeout
				} else {
					strict = false;
					dfs.setTimeOut(timeout);
				}
				// Variables are chosen by smallest domain. Values come from the previous solution,
				// otherwise the domain minimum, because the priority list is empty.
				dfs.labeling(store, new SimpleSelect(shuffledTeams.toArray(new Variable[0]), new IndomainPriority(bestSolution, new ArrayList<WeightedDomain>()), new SmallestDomain()), cost);
				haveSolution = dfs.solutionListener.solutionsNo()>0;
				
				// Example: for a later cost the timeout grows 5 s, 20 s, 35 s, 50 s and then 65 s,
				// which throws. Store levels are unwound so the next attempt starts from the
				// level-1 constraints.
				if (!haveSolution && dfs.timeOutOccured) {
					Collections.shuffle(shuffledTeams);//FÃ¶rsÃ¶k med nya slump
					timeout += i == 0?5000:15000;//Utnyttja ev extra tid vid nÃ¤sta varv
					dfs.setTimeOut(timeout);
					
					if (timeout > 60000) {
						throw new RuntimeException("No solution found.");
					}
					
					Logga.Debug("ConstraintConference", "Timeout with constraint: " + cost);
					
					while (store.level > 1) {
						store.removeLevel(store.level);
						store.setLevel(store.level-1);
					}
				} else if (!haveSolution) {
					if (strict) {
						Logga.Debug("ConstraintConference", "Failed finding strict solution for " + cost);
						while (store.level > 1) {
							store.removeLevel(store.level);
							store.setLevel(store.level-1);
						}
					} else {
						throw new RuntimeException("No solution found.");
					}
				}
			}
			
			Logga.Debug("ConstraintConference", matches.values().toString());
			
			int costValue = dfs.getCostValue();
			if (cost.type == CostVariableTypes.direct) {
				pl.increase(common.T.T("Möten mellan X", cost.getDescription()), dfs.getCostValue());
			}
			// Records each match variable's lower bound as the value to prefer in the next search.
			for (Variable var : matches.flatValues()) {
				bestSolution.put(var, var.min());
			}
			// The last cost is not unwound, so the store keeps its final solution for the import
			// below. Earlier costs are capped at their found value so later costs cannot worsen
			// them.
			if (i < costs.size()-1) {
				while (store.level > 1) {
					store.removeLevel(store.level);
					store.setLevel(store.level-1);
				}
				
				store.impose(new XlteqC(cost, costValue));
				store.consistency();
			}
			pl.work(1);
		}
		pl.end(null);
		
		Logga.Debug("ConstraintConference", "Constraint solving complete! \nCosts: " + costs.toString());

		template = new MatchTemplate(nbrTeams);
		
		Map<BaseTeam, Integer> mapTeam = Util.turnDistinct(teamMap);
		
		//Importera matcherna
		for (Tuple<Integer, Integer> tuple : matches.keySet()) {
			int i = 0;
			for (Variable v : matches.get(tuple)) {
				if (v.max() == 1) {
					existingMatches.add(tuple, -1);
					
					template.add(mapTeam.get(baseTeams.get(tuple.getFirst())), mapTeam.get(baseTeams.get(tuple.getSecond())), 0, i++);
				}
			}
		}
		
		template.shuffleMatches();
	}

	/**
	 * Value choice for the search: the previous solution first, then the lowest value of the first
	 * priority domain that overlaps, then the domain minimum.
	 */
	public static class IndomainPriority extends IndomainMin {

		private List<WeightedDomain> priorities;
		private Map<Variable, Integer> bestSolution;
		
		public IndomainPriority(Map<Variable, Integer> bestSolution, List<WeightedDomain> priorities) {
			this.priorities = priorities;
			this.bestSolution = bestSolution;
		}
		
		/**
		 * Försöker hitta det lägsta värdet från varje lista lagrad i priorities,
		 * fallerar allt så returneras domänens lägsta värde.
		 */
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
		
		/**
		 * Letar först efter det lägsta värdet från den tidigare lösningen,
		 * men om detta inte passar global konsistens används en prioritering istället.
		 * 
		 * Kan efter flera sökningar ha tappat bort bästa lösningen.
		 */
		@Override
		public int indomain(Variable var) {
			if (bestSolution.containsKey(var) && var.domain.contains(bestSolution.get(var))) {
				return bestSolution.get(var);
			}
			return indomain(Domain.of(var.domain));
		}
	}
	
	/**
	 * Ordnar variabler efter viktad prioritet.
	 *
	 */
	private static class HighestPriority implements ComparatorVariable {

		private List<WeightedDomain> priorities;
		private int[] scales;
		
		public HighestPriority(List<WeightedDomain> priorities) {
			this.priorities = priorities;
			
			//Skapa skalvÃ¤rdena
			this.scales = new int[priorities.size()];
			scales[scales.length-1] = priorities.get(priorities.size()-1).totalWeight();
			for (int i = priorities.size()-2; i >= 0; i--) {
				scales[i] = scales[i+1]+priorities.get(i).totalWeight();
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

		@Override
		public float metric(Variable var) {
			float metric = 0;
			Domain domain = Domain.of(var.domain);
			for (int i = 0; i < priorities.size(); i++) {
				metric += (float)(priorities.get(i).weight(domain)*scales[i]);
			}
			return metric;
		}
	}
	
	/**
	 * Counts per value 0..size-1. add must use values in that range, and so must every domain
	 * passed to weight.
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
		
		public Domain intersect(Domain domain) {
			// The domain is built once and cached, so add calls made after the first intersect are
			// not reflected.
			if (this.domain == null) {
				this.domain = new IntervalDomain();
				for (int i = 0; i < weights.length; i++) {
					if (weights[i] > 0) this.domain.addDom(i, i);
				}
			}
			return this.domain.intersect(domain);
		}
		
		public int totalWeight() {
			// -1 marks "not computed"; like the domain, the total is cached after the first call.
			if (weight == -1) {
				weight = 0;
				for (int w : weights) {
					weight += w;
				}
			}
			return weight;
		}
		
		public int weight(Domain domain) {
			int weight = 0;
			ValueEnumeration ve = domain.valueEnumeration();
			while (ve.hasMoreElements()) {
				weight += weights[ve.nextElement()];
			}
			return weight;
		}
	}
	
	public MatchTemplate getMatches() {
		return template;
	}
	
	/**
	 * Beräkna antal möten mellan lag i konflikt.
	 */
	public static int getMinConflicts(int teamsInConflict, int matchesPerTeam, int conferenceSize) {
		if (conferenceSize%2 == 1) {
			if (teamsInConflict <= conferenceSize/2 && matchesPerTeam <= conferenceSize/2) {
				return 0;
			} else if (matchesPerTeam < teamsInConflict) {
				return (conferenceSize/2)*matchesPerTeam+(matchesPerTeam+1)/2-(conferenceSize-teamsInConflict)*matchesPerTeam-((teamsInConflict<conferenceSize)?matchesPerTeam%2:0);
			} else {
				if (matchesPerTeam == conferenceSize-1) {
					return (teamsInConflict*teamsInConflict-teamsInConflict)/2;
				} else {
					if (teamsInConflict <= conferenceSize/2) {
						if (matchesPerTeam <= conferenceSize-teamsInConflict) {
							return 0;
						} else {
							return (teamsInConflict*teamsInConflict-teamsInConflict)/2-(teamsInConflict/2)*(conferenceSize-matchesPerTeam-1)-(((conferenceSize-matchesPerTeam-1)/2)*teamsInConflict%2);
						}
					} else {
						return (teamsInConflict*teamsInConflict-teamsInConflict)/2-(teamsInConflict/2)*(conferenceSize-matchesPerTeam-1)-(((conferenceSize-matchesPerTeam-1)/2)*teamsInConflict%2);
					}
				}
			}
		} else {
			if (teamsInConflict <= conferenceSize/2 && matchesPerTeam <= conferenceSize/2) {
				return 0;
			} else if (matchesPerTeam <= teamsInConflict) {
				return matchesPerTeam*(teamsInConflict-(conferenceSize/2));
			} else {
				if (matchesPerTeam == conferenceSize-1) {
					return (teamsInConflict*teamsInConflict-teamsInConflict)/2;
				} else {
					if (teamsInConflict <= conferenceSize/2) {
						if (matchesPerTeam <= conferenceSize-teamsInConflict) {
							return 0;
						} else {
							return (teamsInConflict*teamsInConflict-teamsInConflict)/2-(teamsInConflict/2)*(conferenceSize-matchesPerTeam-1)-(((conferenceSize-matchesPerTeam-1)/2)*teamsInConflict%2);
						}
					} else {
						
						return (teamsInConflict*teamsInConflict-teamsInConflict)/2-(teamsInConflict/2)*(conferenceSize-matchesPerTeam-1)-(((conferenceSize-matchesPerTeam-1)/2)*teamsInConflict%2);
					}
				}
			}
		}
	}
	

	/**
	 * Conflicts only when both teams are ExistingMatchesCalc.FakeTeam instances. getCostVariables
	 * gives it only an indirect cost.
	 */
	public static class FakeTeamConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			if (adam instanceof ExistingMatchesCalc.FakeTeam && eve instanceof ExistingMatchesCalc.FakeTeam) {
				return true;
			} else {
				return false;
			}
		}
	}
}
