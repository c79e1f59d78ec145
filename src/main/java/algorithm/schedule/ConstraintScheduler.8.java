package algorithm.schedule;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.Cumulative;
import algorithm.jacop.constraints.Distance;
import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.Or;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.XplusClteqZ;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariables;
import algorithm.jacop.cupman.TimeVariable;
import algorithm.jacop.search.BestDomainByPriority;
import algorithm.jacop.search.ComparatorVariable;
import algorithm.jacop.search.DomainMostUsed;
import algorithm.jacop.search.InListOrder;
import algorithm.jacop.search.IndomainCountOrder;
import algorithm.jacop.search.IndomainMinExtended;
import algorithm.jacop.search.LargestElevation;
import algorithm.jacop.search.LargestVariableValue;
import algorithm.jacop.search.MatchRank;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SmallestDomainExtended;
import algorithm.jacop.search.SmallestDomainExtendedOnlyGround;
import algorithm.jacop.search.SmallestMinOrGround;
import algorithm.jacop.search.TravelDistanceOrder;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.EditionSettings;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.regman.iface.TeamDependence;
import modules.schedule.iface.Arena;

/**
 * Builds constraints on the time and location variables of scheduled matches in one store, and
 * sets up the search heuristics that pick variables and values.
 */
public class ConstraintScheduler {

	private class VariableConverter implements Util.Converter<Integer, Variable> {

		@Override
		public Variable convert(Integer s) {
			// A constant variable whose domain holds only s.
			return new Variable(store, s, s);
		}
	}

	private Store store;

	private HashListMap<TeamDependence, Match> teamDependenceMatches;

	private HashListMap<PseudoTeam, Match> pseudoTeamMatches;

	private HashListMap<PseudoStageTeam, Match> pseudoStageTeamMatches;

	private HashListMap<Integer, Match> conferenceMatches;

	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableArrivalDayDomains, locationVariableDepartureDayDomains;

	private HashMatrix<Location, EditionDay, List<ScheduleVariables>> differentSizeBlocks;

	private HashMatrix<Arena, EditionDay, ScheduleVariables> openingHourBlocks;

	private HashMatrix<Arena, EditionDay, Tuple<Variable, Integer>> closingHourBlocks;

	private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;

	private Set<Match> fixed;

	private Edition edition;

	private SubCup subcup;

	private HashMap<Match, MatchVariables> matches;

	private ProgressListener pl;

	/**
	 * Expects a non-empty list, because slot length and day limits are read from the first match
	 * and apply to every match of the team.
	 */
	private void imposeMaxRestOrder(List<Match> matches, Division division, BaseTeam team) {

		Match lastMatch = null;

		int duration = getMatchLength(matches.get(0))
				+ getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();

		int maxDayPlayTime = getSetting(matches.get(0), RuleTemplate.Settings.maxDayPlayTime).getInt();

		if (maxDayPlayTime > 0) {

			// Values of 9 or less are counted in matches instead of minutes
			if (maxDayPlayTime <= 9)
				maxDayPlayTime *= duration;

			// One match slot is removed from the day limit, e.g. a limit of 3 with 20-minute
			// matches and 5-minute pauses gives 3*25 - 25 = 50 minutes.
			maxDayPlayTime -= getMatchLength(matches.get(0));
			maxDayPlayTime -= getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();

			int rest = getSetting(matches.get(0), RuleTemplate.Settings.groupRest).getInt();
			if (rest <= 9)
				rest *= duration;

			int extraMatchTime = 0;
			// Stays at Integer.MAX_VALUE unless the implicit-round adjustment is on and the
			// division is a Conference.
			int expectedMatchCount = Integer.MAX_VALUE;

			if (getSetting(matches.get(0), RuleTemplate.Settings.adjustMaxDayPlayTimeForImplicitRounds).isTrue()) {

				extraMatchTime = duration + rest;

				if (division instanceof Conference) {
					Conference c = (Conference) division;
					int limit = c.getSetting("matchLimit").getInt();
					if (limit > 0) {
						expectedMatchCount = limit;
					} else {
						// Each team meets every other team vsCount times, e.g. 6 teams with
						// vsCount 2 expect 5*2 = 10 matches; a vsCount of 0 falls back to the rule
						// template, and at least 1 is used.
						expectedMatchCount = c.size() - 1;
						int vsCount = c.getSetting("vsCount").getInt();
						if (vsCount == 0) {
							vsCount = c.getLocalCategory().getRuleTemplate().getSetting(RuleTemplate.Settings.vscount).getInt();
						}
						expectedMatchCount *= Math.max(vsCount, 1);
					}
				}
			}

			imposeSameDayMaxPlayTime(matches, team, maxDayPlayTime, extraMatchTime, expectedMatchCount);
		}

		for (Match match : matches) {

			if (lastMatch != null) {

				int maxRest = getSetting(match, RuleTemplate.Settings.maxGroupRest).getInt();

				if (maxRest > 0) {

					if (maxRest <= 9)
						maxRest *= duration;

					if (getSetting(matches.get(0), RuleTemplate.Settings.adjustMaxRestForImplicitRounds).isTrue()) {

						boolean shouldCompensateForMissingRound = isMissingRound(lastMatch, match, team, pl);

						if (shouldCompensateForMissingRound) {
							int rest = getSetting(matches.get(0), RuleTemplate.Settings.groupRest).getInt();
							if (rest <= 9)
								rest *= duration;

							// Two rests plus one slot leave room for the round the team sits out,
							// e.g. rest 30, match 20, pause 5 gives 85 minutes; the larger of this
							// and the configured limit wins.
							int _maxRest = rest * 2 + getMatchLength(match)
									+ getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();
							maxRest = Math.max(maxRest, _maxRest);
							System.err.println(maxRest);
						}
					}

					imposeMaxMatchWait(lastMatch, match, maxRest, duration, true);
				}
			}

			lastMatch = match;
		}
	}

	/**
	 * Consecutive matches in the list are chained, so the list must be in playing order.
	 */
	private void imposeMatchOrder(List<Match> matches, boolean require, boolean max) {

		Match lastMatch = null;

		for (Match match : matches) {

			if (lastMatch != null) {

				int rest = getSetting(match, RuleTemplate.Settings.groupRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				if (rest <= 9)
					rest *= duration;

				if (max) {
					int maxRest = getSetting(match, RuleTemplate.Settings.maxGroupRest).getInt();
					if (maxRest > 0) {
						if (maxRest <= 9)
							maxRest *= duration;
						imposeMaxMatchWait(lastMatch, match, maxRest, duration, false);
					}
				}

				// The gap is start to start, so it includes the earlier match's slot, e.g. a rest
				// of 1 with 25-minute slots requires 50 minutes between starts.
				imposeMatchOrder(lastMatch, match, rest + duration, "team", require);

				if (nightRest > 0) {
					imposeNightRest(lastMatch, match, nightRest + duration);
				}

				// Determine possible days a team could be present given its first possible day at the arena.
				expandLocationVariableArrivalDayDomain(lastMatch, match);
			}

			lastMatch = match;
		}
	}

	/**
	 * Requires that at least one consecutive pair is on the same day with extraRest minutes
	 * between starts, not every pair.
	 */
	private void imposeExtraRest(List<Match> matches, int extraRest) {

		Match lastMatch = null;

		if (fixed.containsAll(matches)) {
			// everything has been pre-determined
			return;
		}

		ArrayList<PrimitiveConstraint> ands = new ArrayList<>();

		for (Match match : matches) {

			if (lastMatch != null) {

				Variable time1 = this.matches.get(lastMatch).timeVariable;
				Variable time2 = this.matches.get(match).timeVariable;
				Variable location1 = this.matches.get(lastMatch).locationVariable;
				Variable location2 = this.matches.get(match).locationVariable;

				PrimitiveConstraint isSameDay = isSameDay(location1, location2);

				// t1 + extraRest <= t2 and d1 = d2
				XplusClteqZ withinDay = new XplusClteqZ(time1, extraRest, time2);

				ands.add(new And(isSameDay, withinDay));
			}

			lastMatch = match;
		}

		// A single Or over all pairs, so the rest only has to appear once in the sequence.
		store.impose(new Or(ands));
	}

	private void imposeTeamDependencies() {

		Logga.Debug("JaCoP", "Imposing " + teamDependenceMatches.size() + " team dependencies");

		for (TeamDependence td : teamDependenceMatches.keySet()) {

			EditionSettings settings = edition.getEditionSettings();

			if (settings.isTeamDependenciesUsedInSchedule(td)) {

				List<Match> matches = teamDependenceMatches.get(td);
				int rest = settings.getTeamDependencyRest(td);

				if (!fixed.containsAll(matches)) {
					pl.message(T.T("Lagrelationer"), ProgressListener.ProgressPriority.Information, T.T("Använder lagrelation (minsta vila X min) mellan Y", rest,
							Util.join(
									td.getTeams(),
									Context.getContext().getCup().getFormats().format("<*'team_simple'*> <'category.shortName'>"),
									", ",
									T.T(" och "))),
							null);
				}

				for (int i = 0; i < matches.size(); i++) {
					for (int j = i + 1; j < matches.size(); j++) {

						Match m1 = matches.get(i);
						Match m2 = matches.get(j);

						// Slot length comes from the first match of the pair and covers both
						// directions.
						int duration = getMatchLength(m1) + getSetting(m1, RuleTemplate.Settings.pauseLength).getInt();

						// Ensure matches are different, scheduled and they aren't both fixed already.
						if (m1.equals(m2) || fixed.contains(m1) && fixed.contains(m2)
								|| !this.matches.containsKey(m1) || !this.matches.containsKey(m2)) {
							continue;
						}

						Variable time1 = this.matches.get(m1).timeVariable;
						Variable time2 = this.matches.get(m2).timeVariable;
						Variable location1 = this.matches.get(m1).locationVariable;
						Variable location2 = this.matches.get(m2).locationVariable;

						PrimitiveConstraint isSameDay = isSameDay(location1, location2);

						// Distance works in both directions, so either match may come first; on
						// the same day their starts must differ by at least rest plus one slot and
						// at most two days in minutes (2880).
						store.impose(new IfThen("TeamDependenyMatchOrder", isSameDay, new Distance(time1, time2, new Variable(store, rest + duration, 24 * 60 * 2))));

						// Records the pair against the later match's time for use during search.
						jointMatches.add(time2, Tuple.create(isSameDay, time1));
					}
				}
			}
		}
	}

	/**
	 * Carries the arrival-day domain of the earlier match forward, since a team present for the
	 * earlier match can be present for the later one.
	 */
	private void expandLocationVariableArrivalDayDomain(Match lastMatch, Match nextMatch) {

		Variable location1 = matches.get(lastMatch).locationVariable;
		Variable location2 = matches.get(nextMatch).locationVariable;

		if (this.locationVariableArrivalDayDomains.containsKey(location1)) {

			if (!this.locationVariableArrivalDayDomains.containsKey(location2)) {

				// Stores the same Tuple, not a copy, so later unions into location2's entry also
				// change location1's.
				this.locationVariableArrivalDayDomains.put(location2, this.locationVariableArrivalDayDomains.get(location1));

			} else {

				Tuple<Domain, Integer> lastTuple = this.locationVariableArrivalDayDomains.get(location1);
				Tuple<Domain, Integer> nextTuple = this.locationVariableArrivalDayDomains.get(location2);

				nextTuple.getFirst().addDom(lastTuple.getFirst());

				// Keeps the larger of the two integers when the domains are merged.
				nextTuple.setSecond(Math.max(nextTuple.getSecond(), lastTuple.getSecond()));
			}
		}
	}

	/**
	 * Every match of the division that feeds a pseudo team must end, with inter-stage rest, before
	 * the pseudo team plays.
	 */
	private void imposePseudoTeamMatchOrder() {
		for (PseudoTeam team : pseudoTeamMatches.keySet()) {
			for (Match match : pseudoTeamMatches.get(team)) {
				int rest = getSetting(match, RuleTemplate.Settings.interStageRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int maxRest = getSetting(match, RuleTemplate.Settings.maxInterStageRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				if (rest <= 9)
					rest *= duration;

				List<Match> pseudoMatches = conferenceMatches.get(team.getPseudoDivision().getId());

				for (Match pseudoMatch : pseudoMatches) {
					imposeMatchOrder(pseudoMatch, match, rest + duration, "pseudoTeam", true);

					if (maxRest > 0) {
						if (maxRest <= 9)
							maxRest *= duration;
						imposeMaxMatchWait(pseudoMatch, match, maxRest, duration, false);
					}

					if (nightRest > 0) {
						imposeNightRest(pseudoMatch, match, nightRest + duration);
					}
				}
			}
		}

		for (PseudoStageTeam team : pseudoStageTeamMatches.keySet()) {
			for (Match match : pseudoStageTeamMatches.get(team)) {
				int rest = getSetting(match, RuleTemplate.Settings.interStageRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int maxRest = getSetting(match, RuleTemplate.Settings.maxInterStageRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				if (rest <= 9)
					rest *= duration;

				ConferenceStage stage = team.getConferenceStage();
				// Looks up the category for this stage so all of its divisions feed the pseudo
				// stage team.
				LocalCategory category = team.getCategory().getLocal(subcup, edition, stage);

				for (Division d : category.getDivisions()) {

					List<Match> pseudoMatches = conferenceMatches.get(d.getId());

					for (Match pseudoMatch : pseudoMatches) {
						imposeMatchOrder(pseudoMatch, match, rest + duration, "pseudoStageTeam", true);

						if (maxRest > 0) {
							if (maxRest <= 9)
								maxRest *= duration;
							imposeMaxMatchWait(pseudoMatch, match, maxRest, duration, false);
						}

						if (nightRest > 0) {
							imposeNightRest(pseudoMatch, match, nightRest + duration);
						}
					}
				}
			}
		}
	}

	private void imposeLocationCumulative(List<TimeVariable> times, List<LocationVariable> locations) {

		// Upper bound of ten days in minutes (14400).
		this.superTimeLimit = new Variable(store, 0, 24 * 60 * 10);

		List<Integer> durations = getDurations(times);
		List<Integer> resources = getResources(locations);

		Cumulative cumulative = new Cumulative(locations, Util.convertList(resources, new VariableConverter()), Util.convertList(durations, new VariableConverter()), superTimeLimit,
				false);

		store.impose(cumulative);
	}

	private Setting getSetting(Match match, RuleTemplate.Settings setting) {
		return match.getRuleTemplate().getRuleSetting(setting);
	}

	private int getMatchLength(Match match) {
		int stageRank = getDivision(match).getStage().getRank();
		// Match lengths are kept per stage rank of the match's division.
		return (Integer) match.getRuleTemplate().getMatchLengths().getForStage(stageRank);
	}

	private Map<Variable, Variable> playoffMatchPairs;

	private Map<Tuple<Variable, Variable>, PrimitiveConstraint> playoffIsSameDay;

	private HashListMap<Variable, Tuple<PrimitiveConstraint,Variable>> jointMatches;

	private Variable superTimeLimit;

	private void initSelectChoicePoints(List<TimeVariable> times, List<LocationVariable> locations) {

		// Determine all unique opening hour starts
		Tuple<List<TimeVariable>, List<LocationVariable>> _oot = splitMatchVariables(openingHourBlocks.values());
		List<TimeVariable> ootimes = _oot.getFirst();
		List<LocationVariable> oolocations = _oot.getSecond();

		// Determine all unique arena blocks used for different location types (must be within a location)
		List<ScheduleVariables> list = new ArrayList<>();
		for (List<ScheduleVariables> part : differentSizeBlocks.values()) {
			list.addAll(part);
		}

		Tuple<List<TimeVariable>, List<LocationVariable>> _dtt = splitMatchVariables(list);
		List<TimeVariable> dttimes = _dtt.getFirst();
		List<LocationVariable> dtlocations = _dtt.getSecond();

		// Determine all unique arena blocks used for match items
		List<ScheduleVariables> a = Util.join(scheduleItemBlocks.values());

		Tuple<List<TimeVariable>, List<LocationVariable>> _a = splitMatchVariables(a);
		List<TimeVariable> itemTimes = _a.getFirst();
		List<LocationVariable> itemLocations = _a.getSecond();

		// dwdVariables and dwdWeights are paired by index, so both lists must be filled in the
		// same order with the same sources.
		List<Variable> dwdVariables = new ArrayList<>(locations);
		dwdVariables.addAll(oolocations);
		dwdVariables.addAll(dtlocations);
		// Each closing-hour tuple contributes its variable here and its integer as the weight
		// below.
		dwdVariables.addAll((Collection) Util.split(closingHourBlocks.values()).getFirst());
		dwdVariables.addAll(itemLocations);

		List<Integer> dwdWeights = new ArrayList<>(getDurations(times));
		dwdWeights.addAll(getDurations(ootimes));
		dwdWeights.addAll(getDurations(dttimes));
		dwdWeights.addAll((Collection) Util.split(closingHourBlocks.values()).getSecond());
		dwdWeights.addAll(getDurations(itemTimes));

		DomainWeightDistribution dwd = new DomainWeightDistribution(dwdVariables, dwdWeights, this.floatingGroundVariables);
		store.impose(dwd.getConstraint());

		sde = new SmallestDomainExtended(dwd);
		sdeog = new SmallestDomainExtendedOnlyGround(dwd);

		se = new LargestElevation(dwd);

		smog = new SmallestMinOrGround(dwd);

		ilo = new InListOrder(this.roundRankMatches.flatValues());

		idme = new IndomainMinExtended(this.playoffMatchPairs, this.playoffIsSameDay, dwd);

		dmu = new DomainMostUsed(dwd);

		dmu.setDomainValues(domainValues);
		dmu.setBadDomains(locationVariableArrivalDayDomains);
		dmu.setBadDomains(locationVariableDepartureDayDomains);
		dmu.setCountOrder(ido);
		dmu.setFixedOrder(this.roundRankMatches.flatValues(), matches);

		// ido and tdo must already be set; they are not created here.
		tdo.setIndomain(dmu);
		ido.setIndomain(dmu);

		pStage = new BestDomainByPriority.Priority() {

			@Override
			public int getPriority(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {

					if (!matchStageRankCache.containsKey(match)) {
						int rank = getDivision(match).getStage().getRank();
						matchStageRankCache.put(match, rank);
					}

					int rank = matchStageRankCache.get(match);
					// Rank 2 stages come first (1000), then rank 3 (100), then rank 1 (10); other
					// ranks get 0.
					switch (rank) {
						case 1:
							return 10;
						case 2:
							return 1000;
						case 3:
							return 100;
						default: return 0;
					}
				}

				return 0;
			}
		};

		pAge = new BestDomainByPriority.Priority() {

			@Override
			public int getPriority(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {

					if (!matchAgeCache.containsKey(match)) {
						int age = getDivision(match).getLocalCategory().getAge();
						matchAgeCache.put(match, age);
					}

					int age = matchAgeCache.get(match);
					// Priority doubles every year of age above 10, e.g. age 10 or younger gives 2,
					// age 12 gives 2 << 4 = 32; the shift is capped at 22 (8388608, reached from
					// age 21), which keeps the value inside an int.
					int value = 2 << Math.min(22, Math.max(0, (age - 10) * 2));
					return value;
				}

				return 0;
			}
		};

		dv = new BestDomainByPriority.DomainValue() {
			@Override
			public int getValue(int domain) {
				// Domains with no entry count as 0.
				return Util.coalesce(domainValues.get(domain), 0);
			}
		};

		ageCV = new ComparatorVariable() {
			@Override
			public float metric(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {
					if (!matchAgeCache.containsKey(match)) {
						int age = getDivision(match).getLocalCategory().getAge();
						matchAgeCache.put(match, age);
					}

					return matchAgeCache.get(match);
				}

				return 0;
			}

			@Override
			public int compare(Variable leftVar, Variable rightVar) {
				// Sorts older ages first; the float difference is truncated to int.
				return (int) (metric(rightVar) - metric(leftVar));
			}

			@Override
			public int compare(float metric, Variable var) {
				return (int) (metric(var) - metric);
			}
		};

		selectLocations = new SimpleSelect(locations.toArray(new Variable[0]),
				dmu,
				sde,
				sdeog,
				ido,
				tdo,
				new MatchRank(dmu),
				new LargestVariableValue(this.locationVariableArrivalDayDomains, dmu),
				new BestDomainByPriority(dmu, pStage, dv),
				new BestDomainByPriority(dmu, pAge, dv));
	}

	private Match getMatch(Variable v) {
		ScheduleVariables variables = null;

		// Returns null for variables that do not belong to a match, such as opening-hour or item
		// blocks.
		if (v instanceof TimeVariable) {
			variables = ((TimeVariable) v).variables;
		}
		if (v instanceof LocationVariable) {
			variables = ((LocationVariable) v).variables;
		}

		if (variables != null && variables instanceof MatchVariables) {
			return ((MatchVariables) variables).match;
		}

		return null;
	}

	private HashMap<Match, Integer> matchStageRankCache = new HashMap<>();
	private HashMap<Match, Integer> matchAgeCache = new HashMap<>();

	private HashMap<Integer, Integer> domainValues;

	private DomainMostUsed dmu;

	private SimpleSelect selectLocations;

	private SmallestDomainExtended sde;

	private SmallestDomainExtendedOnlyGround sdeog;

	private IndomainCountOrder ido;

	private TravelDistanceOrder tdo;

	private BestDomainByPriority.Priority pStage;

	private BestDomainByPriority.Priority pAge;

	private BestDomainByPriority.DomainValue dv;

	private ComparatorVariable ageCV;

	private LargestElevation se;

	private IndomainMinExtended idme;

	private SmallestMinOrGround smog;

	private InListOrder ilo;

	private HashListMap<Integer, Match> roundRankMatches;

	private Map<Variable, Integer> floatingGroundVariables;
}
