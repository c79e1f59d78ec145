package algorithm.schedule;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.CountIn;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Not;
import algorithm.jacop.constraints.Or;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.XgteqC;
import algorithm.jacop.constraints.XlteqC;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.search.IndomainCountOrder;

import com.google.common.base.Predicate;
import common.HashListMap;
import common.Tuple;
import common.Util;
import common.log.Logga;

import db.DataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.common.impl.TravelPathImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.wrap.MatchTimeWrapper;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.schedule.iface.Arena;

/**
 * Imposes scheduling rules on the store as constraints over each match's location and time
 * variables; fixed matches and matches without variables are left out of every rule.
 */
public class ConstraintScheduler {
	private Store store;
	private Map<Location, Domain> locationDomains;
	private Map<EditionDay, Domain> dayDomains;

	private HashListMap<Team, Match> teamMatches, teamMatchesOutOfSchedule;
	private HashListMap<ConferenceTeam, Match> conferenceTeamMatches;
	private HashListMap<Category, Match> categoryMatches;
	private HashListMap<Match, Match> matchMatches;
	private HashListMap<Integer, Match> playoffRoundMatches;
	private HashListMap<Integer, Match> divisionMatches;
	private HashListMap<Match, Location> matchAreas;
	private Set<Match> fixed;
	private Map<Integer, Arena> arenas = new HashMap<>();
	private Edition edition;
	private SubCup subcup;
	private TeamArrivalSubFormImpl arrivalForm;
	private boolean arrivalPerTeam;
	private HashMap<Match, MatchVariables> matches;
	private List<Category> categories;
	private HashSet<Integer> matchLengths;
	private HashMap<Integer, Integer> domainValues;
	private IndomainCountOrder ido;
	private Map<Match, Category> matchCategories = new HashMap<>();
	/**
	 * With arrival per team, the answer comes from the team's latest arrival post, and None when
	 * there is no post; otherwise it comes from the club registration form.
	 */
	private String getArrivalMethod(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return (String) ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalMethod +"");
			}
			return ArrivalMethod.None +"";
		}
		return getArrivalTime.getValue(bt, RegClubFormImpl.RegClubFields.ArrivalMethod +"", edition, subcup);
	}
	private String getDepartureMethod(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return (String) ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.DepartureMethod +"");
			}
			return ArrivalMethod.None +"";
		}
		return getArrivalTime.getValue(bt, RegClubFormImpl.RegClubFields.DepartureMethod +"", edition, subcup);
	}
	/**
	 * Returns 0 when arrival is per team and the team has no arrival post, the same as a missing
	 * value.
	 */
	private long getArrivalTime(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return Util.toLong((String) ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalTime +""));
			}
			return 0;
		}
		return getArrivalTime.getLongValue(bt, RegClubFormImpl.RegClubFields.ArrivalTime +"", edition, subcup);
	}

	private long getDepartureTime(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return Util.toLong((String) ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.DepartureTime +""));
			}
			return 0;
		}
		return getArrivalTime.getLongValue(bt, RegClubFormImpl.RegClubFields.DepartureTime +"", edition, subcup);
	}



	private void addToMatchMatches(Match match, Match match2) {
		// A match that fed itself would be ordered and placed relative to itself.
		if (match.equals(match2)) throw new RuntimeException("Both matches are the same!");
		matchMatches.add(match,  match2);
	}

	public void imposeTeamQualityLimits(int quality, int lowerLimit, int upperLimit, Entity ... categories) {
		Set<Entity> cats = new HashSet<>(Arrays.asList(categories));
		if (cats.isEmpty()) return;

		// Turned around, domainValues gives the location values for each quality; a quality with
		// no locations imposes nothing.
		Map<Integer, Set<Integer>> qualityLocations = Util.turn(domainValues);
		if (!qualityLocations.containsKey(quality)) return;
		Domain qualityDomain = new IntervalDomain();
		for (Integer location : qualityLocations.get(quality)) {
			qualityDomain.addDom(location, location);
		}
		// Both limits at -1 means every match must be in the domain, so a plain In replaces
		// counting.
		if (lowerLimit == -1 && upperLimit == -1) {
			Set<Match> matches = getMatches(cats);
			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				store.impose(new In(this.matches.get(match).locationVariable, qualityDomain));
			}
		} else {
			imposeTeamLocationDomainLimits(qualityDomain, lowerLimit, upperLimit, cats);
		}
	}

	public void imposeTeamArenaLimits(List<Arena> arenas, int min, int max, Entity ... categories) {
		Set<Entity> cats = new HashSet<>(Arrays.asList(categories));
		if (cats.isEmpty()) return;

		Domain arenasDomain = new IntervalDomain();
		for (Arena arena : arenas) {
			if (locationDomains.containsKey(arena)) {
				arenasDomain.addDom(locationDomains.get(arena));
			}
		}

		if (min == -1 && max == -1) {
			Set<Match> matches = getMatches(cats);
			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				store.impose(new In(this.matches.get(match).locationVariable, arenasDomain));
			}
		} else {
			imposeTeamLocationDomainLimits(arenasDomain, min, max, cats);
		}
	}

	public void imposeTeamTimeLimits(Map<EditionDay, Tuple<Long, Long>> times, Entity ... entities) {
		Set<Entity> filters = new HashSet<>(Arrays.asList(entities));
		if (filters.isEmpty()) return;

		Set<Match> matches = getMatches(filters);
		for (EditionDay day : times.keySet()) {
			long from = (int) times.get(day).getFirst().longValue(), to = (int) times.get(day).getSecond().longValue();
			// A 0/0 window means no limit for that day.
			if (from == 0 && to == 0) continue;
			Domain dd = dayDomains.get(day);
			if (dd == null) continue;

			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				In inday = new In(this.matches.get(match).locationVariable, dd);
				// An end before the start bars the day entirely: the matches may not be placed in
				// it.
				if (to < from && to != 0) {
					store.impose(new Not(inday));
					continue;
				}


				// Times are compared in minutes offset by 10000, so 9 hours (32,400,000 ms)
				// becomes bound 10540.
				int ifrom = (int) (from / 60000L);
				int ito = (int) (to / 60000L);
				store.impose(new IfThen("TeamTimeLimit_DAY_"+ day.getIndex(), inday, new XgteqC(this.matches.get(match).timeVariable, ifrom + 10000)));
				if (to > 0) {
					if (to < 8*60) to += 24*60;
					store.impose(new IfThen("TeamTimeLimit_DAY_"+ day.getIndex(), inday, new XlteqC(this.matches.get(match).timeVariable, ito + 10000)));
				}

			}
		}
	}

	public void imposeTeamTimeDayLimits(EditionDay day, HashListMap<Integer, TimeIntervals> times, Entity ... entities) {
		Setting autoSchedule = day.getSetting("AutoSchedule");
		if (!autoSchedule.isTrue(true)) return;

		Set<Entity> filters = new HashSet<>(Arrays.asList(entities));
		if (filters.isEmpty()) return;

		Set<Match> matches = getMatches(filters);

		HashListMap<BaseTeam, Match> teamMatches = new HashListMap<>();
		// Only teams whose matches all lie in the filtered set are limited.
		teamMatches.addListMap(this.teamMatches.find(new Predicate<List<Match>>() {
			public boolean apply(List<Match> input) {
				return matches.containsAll(input);
			}
		}));
		teamMatches.addListMap(conferenceTeamMatches.find(new Predicate<List<Match>>() {
			public boolean apply(List<Match> input) {
				return matches.containsAll(input);
			}
		}));

		// Each team's match count on the day is restricted to the keys of times.
		imposeTeamDayMatchCountLimits(day, times.keySet(), teamMatches);


		for (BaseTeam team : teamMatches.keySet()) {
			for (int matchCount : times.keySet()) {
				ArrayList<PrimitiveConstraint> rules = new ArrayList<>();
				Domain d = dayDomains.get(day);
				for (TimeIntervals intervals : times.get(matchCount)) {
					rules.add(createDayMatchCountTimeDayLimits(d, matchCount, intervals, teamMatches.get(team)));
				}

				// The counter is fixed to matchCount, so countIn holds exactly when the team plays
				// that many matches on the day; only then must its matches fit one of the interval
				// sets.
				Variable counter = new Variable(store, "TeamDayMatchCountLimit", matchCount, matchCount);
				CountIn countIn = new CountIn(d, getLocationVariables(teamMatches.get(team)), counter);
				countIn.id = "TeamDayMatchCountLimit";

				// A single rule is imposed without an Or around it.
				if (rules.size() == 1) {
					store.impose(new IfThen(countIn, rules.get(0)));
				} else {
					store.impose(new IfThen(countIn, new Or(rules)));
				}
			}
		}
	}
	/**
	 * Restricts each team's number of matches on the given day to the allowed counts.
	 *
	 * @return counter for each team, holding its number of matches on the day
	 */
	private HashMap<? extends BaseTeam, Variable> imposeTeamDayMatchCountLimits(EditionDay day, Set<Integer> allowedCounts, HashListMap<? extends BaseTeam, Match> teamMatches) {
		Domain d = dayDomains.get(day);

		HashMap<BaseTeam, Variable>  counters = new HashMap<>();

		for (BaseTeam bt : teamMatches.keySet()) {
			List<Match> ms = teamMatches.get(bt);
			IntervalDomain domain = new IntervalDomain();
			for (int count : allowedCounts) {
				domain.addDom(count, count);
			}
			Variable counter = new Variable(store, "TeamDayMatchCountLimit_Extra_Day_"+ day.getIndex(), domain);
			counters.put(bt, counter);

			store.impose(new CountIn(d, getLocationVariables(ms), counter));
		}
		return counters;
	}

	private PrimitiveConstraint createDayMatchCountTimeDayLimits(Domain d, int matchCount, TimeIntervals intervals, List<Match> ms) {
		ArrayList<PrimitiveConstraint> ands = new ArrayList<>();
		for (Match m : ms) {
			MatchVariables variables = matches.get(m);
			IntervalDomain domain = new IntervalDomain();

			for (TimeIntervals.TimeInterval interval : intervals.getIntervals()) {
				// An open interval end (to <= 0) runs to 10000000, beyond any reachable time.
				if (interval.to > 0) domain.addDom((int)(interval.from / 60000L) + 10000, (int)(interval.to / 60000L) + 10000);
				else domain.addDom((int)(interval.from / 60000L) + 10000, 10000000);
				matchLengths.add((int)(interval.from / 60000L) + 10000);
			}

			// The time window applies only if the match is placed on this day.
			ands.add(new IfThen(new In(variables.locationVariable, d),
					new In(variables.timeVariable, domain)));
		}
		return new And(ands);
	}

	private List<LocationVariable> getLocationVariables(List<Match> ms) {
		return Util.convertList(ms, new Util.Converter<Match, LocationVariable>() {
			public LocationVariable convert(Match s) {
				return matches.get(s).locationVariable;
			}
		});
	}

	private Set<Match> getMatches(Set<Entity> entities) {
		// An entity is looked up as a category first, then as a team, then by id as a division;
		// the first hit wins.
		Map<Category, Set<Match>> categoryMatches = Util.turn(matchCategories);
		Set<Match> matches = new HashSet<Match>();
		for (Entity e : entities) {
			if (categoryMatches.containsKey(e)) {
				matches.addAll(categoryMatches.get(e));
			} else if (teamMatches.containsKey(e)) {
				matches.addAll(teamMatches.get(e));
			} else if (divisionMatches.containsKey(e.getId())) {
				matches.addAll(divisionMatches.get(e.getId()));
			}
		}
		return matches;
	}
	/**
	 * Lower limits for one match set over domains that overlap. Overlapping domains can count the
	 * same matches, so merged limits keep the maximum instead of the sum.
	 */
	private static class MatchesDomainCount {
		private int lowerLimit;
		private List<Domain> domains = new ArrayList<>();
		private List<Variable> counters = new ArrayList<>();

		public MatchesDomainCount(int lowerLimit, Domain domain, Variable counter) {
			this.lowerLimit = lowerLimit;
			domains.add(domain.clone());
			this.counters.add(counter);
		}

		public boolean merge(int lowerLimit, Domain domain, Variable counter) {
			if (intersects(domain)) {
				domains.add(domain);
				this.lowerLimit = Math.max(this.lowerLimit, lowerLimit);
				counters.add(counter);
				return true;
			}
			return false;
		}

		private boolean intersects(Domain domain) {
			for (Domain d : this.domains) {
				if (d.isIntersecting(domain)) return true;
			}
			return false;
		}
	}
	/**
	 * Per division, sums of team lower limits over overlapping domains, merged while the domains
	 * intersect.
	 */
	private static class DivisionMatchDomainCount {
		private int count;
		private List<Domain> domains = new ArrayList<>();
		public DivisionMatchDomainCount(int count, Domain domain) {
			this.count = count;
			domains.add(domain);
		}

		public boolean merge(int count, Domain domain) {
			if (intersects(domain)) {
				domains.add(domain);
				this.count += count;
				return true;
			}
			return false;
		}

		private boolean intersects(Domain domain) {
			for (Domain d : this.domains) {
				if (d.isIntersecting(domain)) return true;
			}
			return false;
		}
		public Domain getDomain() {
			IntervalDomain domain = new IntervalDomain();
			for (Domain d : domains) {
				domain.addDom(d);
			}
			return domain;
		}
	}
	private HashListMap<Set<Match>, MatchesDomainCount> matchesDomainCount = null;
	private HashListMap<Division, DivisionMatchDomainCount> divisionDomainCount = null;

	public void imposeTeamLocationDomainLimits(Domain domain, int _lowerLimit, int _upperLimit, Set<Entity> categories) {
		{
			HashListMap<BaseTeam, Match> teamMatches = new HashListMap<>();
			teamMatches.addListMap(this.teamMatches);
			teamMatches.addListMap(conferenceTeamMatches);

			for (BaseTeam team : teamMatches.keySet()) {
				if (!categories.contains(team) && !categories.contains(team.getDivision()) && !categories.contains(team.getCategory())) continue;
                List<Match> matches = new ArrayList<>(teamMatches.get(team));
                int lowerLimit = _lowerLimit;
                int upperLimit = _upperLimit;
				// Both limits at -1 require every match in the domain; an upper -1 alone becomes
				// the match count plus 10, e.g. 5 matches give 15, which no count can reach.
				if (lowerLimit == -1 && upperLimit == -1) {
					lowerLimit = matches.size();
				}
				if (upperLimit == -1) {
					upperLimit = matches.size() + 10;
				}

				// Matches out of schedule are taken off the lower limit and off the counted
				// matches, and the limit is held at zero or more.
				lowerLimit -= teamMatchesOutOfSchedule.get(team).size();
				matches.removeAll(teamMatchesOutOfSchedule.get(team));

				if (lowerLimit < 0) lowerLimit = 0;
				// Nothing is left to decide when every counted match is fixed.
				if (fixed.containsAll(matches)) continue;
				ArrayList<Variable> variables = new ArrayList<Variable>();
				for (Match match : matches) {
					variables.add(this.matches.get(match).locationVariable);
				}


				Variable counter = new Variable(store, lowerLimit, upperLimit);
				CountIn countIn = new CountIn(domain, variables, counter);



				// A second count of the same matches without bounds is handed to the value
				// ordering so it can steer toward lowerLimit; the bounded count is imposed
				// separately.
				Variable counter2 = new Variable(store, 0, 10000000);
				CountIn countIn2 = new CountIn(domain, variables, counter2);


				store.impose(countIn2);
				if (lowerLimit > 0){
					for (Variable v : variables) {
						ido.addCounter(v, counter2, lowerLimit, domain);
					}
				}

				store.impose(countIn);

				// Recorded so imposeMatchesDomainCountUpperLimits can cap this counter by what the
				// other domains need.
				addMatchesDomainCount(matches, lowerLimit, counter, domain);
				addDivisionDomainCount(team.getDivision(), lowerLimit, domain);
			}
		}
	}
	private void addMatchesDomainCount(List<Match> matches, int lowerLimit, Variable counter, Domain domain) {
		Set<Match> _matches = new HashSet<>(matches);
		for (MatchesDomainCount mdc : matchesDomainCount.get(_matches)) {
			if (mdc.merge(lowerLimit, domain, counter)) return;
		}
		matchesDomainCount.add(_matches, new MatchesDomainCount(lowerLimit, domain, counter));
	}
	private void addDivisionDomainCount(Division division, int count, Domain domain) {
		for (DivisionMatchDomainCount mdc : divisionDomainCount.get(division)) {
			if (mdc.merge(count, domain)) return;
		}
		divisionDomainCount.add(division, new DivisionMatchDomainCount(count, domain));
	}
	/**
	 * Must run after all location limits are recorded. For one match set with several domain
	 * groups, each group may use at most the matches the other groups do not need.
	 */
	private void imposeMatchesDomainCountUpperLimits(Store store) {
		for (Set<Match> matches : matchesDomainCount.keySet()) {
			List<MatchesDomainCount> mdcs = matchesDomainCount.get(matches);
			if (mdcs.size() > 1) {
				for (int i = 0; i < mdcs.size(); i++) {
					MatchesDomainCount mdci = mdcs.get(i);
					int totalLowerLimit = 0;
					for (int j = 0; j < mdcs.size(); j++) {
						if (i == j) continue;
						MatchesDomainCount mdcj = mdcs.get(j);
						totalLowerLimit += mdcj.lowerLimit;
					}
					// E.g. 6 matches with group lower limits 2, 1 and 2 cap the first group's
					// counters at 6 - 3 = 3.
					int prunedUpperLimit = matches.size() - totalLowerLimit;
					for (Variable counter : mdci.counters) {
						counter.setDomain(counter.min(), prunedUpperLimit);
					}
				}
			}
		}
		for (Division d : divisionDomainCount.keySet()) {
			List<Match> matches = divisionMatches.get(d.getId());
			List<LocationVariable> locations = getLocationVariables(matches);
			// leave room in each division domain for the matches the other domains need at least
			// (halved, since every match counts for two teams)

			List<DivisionMatchDomainCount> domains = divisionDomainCount.get(d);
			for (int i = 0; i < domains.size(); i++) {
				DivisionMatchDomainCount di = domains.get(i);
				int others = 0;
				for (int j = 0; j < domains.size(); j++) {
					int _others = 0;
					if (i == j) continue;
					DivisionMatchDomainCount dj = domains.get(j);
					_others += dj.count;
					others += Math.ceil(_others / 2.0);
				}
				// E.g. 20 division matches and other domains needing 5 and 6 give 3 + 3 = 6, so at
				// most 14 matches go into this domain.
				Variable counter = new Variable(store, 0, matches.size() - others);
				store.impose(new CountIn(di.getDomain(), locations, counter));
			}
		}
	}
	private void imposeAreaPlacement(Match m1, Match m2, String name) {
		if (fixed.contains(m1)) return;
		if (fixed.contains(m2)) return;
		if (!matches.containsKey(m1) || !matches.containsKey(m2)) return;
		Variable location1 = matches.get(m1).locationVariable;
		Variable location2 = matches.get(m2).locationVariable;

		// For every area any match could be in: if m1 is placed in that area, m2 must be placed in
		// it or in an area connected to it.
		for (Location area : matchAreas.flatValues()) {
			Set<Location> toAreas = TravelPathImpl.getAllConnectedAreas(area);
			// The area itself is added so both matches may share it.
			toAreas.add(area);
			store.impose(new IfThen(
					"AreaPlacement"+ name,
					new In(location1, getAreaDomain(area)),
					new In(location2, getAreaDomain(toAreas))
					));
		}
	}

	/**
	 * Each feeding match constrains this match's placement.
	 */
	private void imposeAreaPlacement(Match match, String name) {
		List<Match> targets = matchMatches.get(match);
		for (Match target : targets) {
			imposeAreaPlacement(target, match, name);
		}
	}
	private void imposePlayoffOrder() {
		List<Match> mList = new ArrayList<>(matchMatches.keySet());
		Collections.reverse(mList);
		for (Match m : mList) {
			List<Match> targets = matchMatches.get(m);
			for (Match target : targets) {
				int rest = getSetting(target, RuleTemplate.Settings.playoffRest).getInt();
				int nightRest = getSetting(target, RuleTemplate.Settings.nightRest).getInt();
				int duration = getMatchLength(target) + getSetting(target, RuleTemplate.Settings.pauseLength).getInt();

				// A rest of at most 9 counts match slots and is multiplied by duration; larger
				// values are used as they are. E.g. rest 2 with length 20 and pause 5 gives 50,
				// and the gap imposed is 75.
				if (rest <= 9) rest *= duration;
				imposeMatchOrder(m, target, rest + duration, "playoff", true);

				// Night rest is added only when set above zero.
				if (nightRest > 0) imposeNightRest(m, target, nightRest + duration);
			}
			if (edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
				for (Match target : targets) {
					// With lodging schedule, a target takes on the areas of the matches that feed
					// it.
					matchAreas.addAll(target, matchAreas.get(m));
				}
			}
		}
		if (edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
			for (Match match : playoffRoundMatches.flatValues()) {
				// a match fed from several areas keeps them if all are connected to each other,
				// otherwise it is widened with the areas reachable from all of them
				List<Location> original = new ArrayList<>(new HashSet<>(matchAreas.get(match)));

				if (original.isEmpty()) {
					new MatchTimeWrapper(match);
					// no area -> no placement
					continue;
				}
				// A single area needs no reconciling.
				if (original.size() == 1) continue;
				Set<Location> areas = TravelPathImpl.getAllConnectedAreas(original.get(0));
				for (int i = 1; i < original.size(); i++) {
					areas.retainAll(TravelPathImpl.getAllConnectedAreas(original.get(i)));
				}
				// If all original areas are reachable from each other, they are kept unchanged.
				if (areas.containsAll(original)) {
					imposeAreaPlacement(match, "Original");
					continue;
				}
				// No common area: the match is left without area placement.
				if (areas.isEmpty()) {
					Logga.Debug("WARNING", "No areas found to travel between " + (Util.join(new HashSet<Location>(original), "<'name'>", ", ", " and ")));
					continue;
				}
				Set<Location> _areas = new HashSet<>(original);
				_areas.addAll(areas);
				matchAreas.put(match, new ArrayList<Location>(_areas));
				imposeAreaPlacement(match, "Expanded");
			}
		}
	}

}
