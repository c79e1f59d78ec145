package algorithm.schedule;

import algorithm.jacop.constraints.Cumulative;
import algorithm.jacop.constraints.Diff2;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Max;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.cupmanager.Diff2ScheduleDay;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariables;
import algorithm.jacop.cupman.TimeVariable;
import algorithm.jacop.search.AlreadyScheduled;
import algorithm.jacop.search.BestDomainByPriority;
import algorithm.jacop.search.ComparatorVariable;
import algorithm.jacop.search.DomainMostUsed;
import algorithm.jacop.search.IndomainCountOrder;
import algorithm.jacop.search.IndomainMinExtended;
import algorithm.jacop.search.LargestElevation;
import algorithm.jacop.search.LargestVariableValue;
import algorithm.jacop.search.SimpleMatrixSelect;
import algorithm.jacop.search.SmallestDomain;
import algorithm.jacop.search.SmallestDomainExtended;
import algorithm.jacop.search.SmallestDomainExtendedOnlyGround;
import algorithm.jacop.search.SmallestMinOrGround;
import algorithm.jacop.search.TravelDistanceOrder;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.NameImpl;
import db.Filter;
import db.Query;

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
import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.common.impl.LocationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;

/**
 * Builds the constraint model for match times and locations in one edition. Call
 * extractLocationVariableMapFromSolution first, then imposeTimeConstraints, then
 * initSelectChoicePoints, since each one reads maps filled by the one before.
 */
public class ConstraintScheduler {

	/**
	 * Both queries join rounds to the divisions of one edition and expose roundId. getRound,
	 * getDivision and getRuleTemplate look entities up by that key.
	 */
	@Filter("roundId=%d")
	private final static Query getRounds = new Query(ConstraintScheduler.class, 
			127365,
			 "SELECT r.*, r.id AS roundId FROM cm.entityView_rounds AS r, cm.divisions AS d " +
			 "WHERE r.divisionId = d.id AND d.editionId = %d");

	@Filter("roundId=%d")
	private final static Query getDivisions = new Query(ConstraintScheduler.class,
			123365,
			"SELECT d.*, r.id AS roundId FROM cm.entityView_rounds AS r, cm.divisions AS d " +
			"WHERE r.divisionId = d.id AND d.editionId = %d");

	
	private Store store;
	private Map<Location, Domain> locationDomains;
	private Map<EditionDay, Domain> dayDomains;
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableArrivalDayDomains;
	private HashMatrix<Location, EditionDay, List<ScheduleVariables>> differentSizeBlocks;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> openingHourBlocks;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> closingHourVariables;
	private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;
	private HashMatrix<Location, EditionDay, Variable> endOfDays;
	private Set<Match> fixed;
	private Set<Match> beforeOpeningHours;
	private Map<Integer, Arena> arenas = new HashMap<Integer, Arena>();
	private Edition edition;
	private SubCup subcup;
	private HashMap<Match, MatchVariables> matches;
	private int arenaCount;
	private Size size;
	private HashSet<Integer> matchLengths;
	private HashMap<EditionDay, Variable[][]> variableMatrixes;
	private HashMap<EditionDay, SimpleMatrixSelect> selectTimes;
	private HashListMap<Integer, MatchVariables> locationVariableMap;
	private HashMap<Integer, Integer> locationCountMap;
	private boolean maximizeRest = true;
	private boolean groupAgeCategories = false;
	private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;
	private DomainMostUsed dmu;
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
	private HashListMap<Tuple<EditionDay, Category>, MatchVariables> dayCategoryVariableMap;
	private Map<Match, Category> matchCategories = new HashMap<Match, Category>();
	private HashMap<Variable, Integer> initialSolution;




	/**
	 * Creates one matrix selector per day, in the insertion order of variableMatrixes.
	 * initialSolution must already be filled by extractLocationVariableMapFromSolution, because it
	 * is handed to dmu here.
	 */
	private void initSelectChoicePoints(ProgressListener p) {
		selectTimes = new LinkedHashMap<EditionDay, SimpleMatrixSelect>();
		AlreadyScheduled as = new AlreadyScheduled(!maximizeRest, jointMatches);
		dmu.setInitialSolution(initialSolution);
		for (EditionDay day : variableMatrixes.keySet()) {
			SimpleMatrixSelect daySelect = null;

			// The grouped variant orders by the age comparator and stage priority only. The other
			// one adds LargestVariableValue, LargestElevation and an age priority after the stage
			// priority.
			if (groupAgeCategories)
				daySelect = new SimpleMatrixSelect(
						variableMatrixes.get(day), p, 
						idme, dmu, 
						Tuple.create(smog, 0), Tuple.create(as, 0), Tuple.create(ageCV, 1),
						Tuple.create(new SmallestDomain(), 0), Tuple.create(sde, 1), Tuple.create(sdeog, 1),
						Tuple.create(ido, 1), Tuple.create(tdo, 1),
						Tuple.create(new BestDomainByPriority(dmu, pStage, dv), 1));
			else
				daySelect = new SimpleMatrixSelect(
						variableMatrixes.get(day), p, 
						idme, dmu, 
						Tuple.create(smog, 0),
						Tuple.create(new SmallestDomain(), 0),
						Tuple.create(new LargestVariableValue(locationVariableArrivalDayDomains, dmu), 1),
						Tuple.create(as, 0), Tuple.create(se, 1), Tuple.create(sde, 1), Tuple.create(sdeog, 1),
						Tuple.create(ido, 1), Tuple.create(tdo, 1),
						Tuple.create(new BestDomainByPriority(dmu, pStage, dv), 1),
						Tuple.create(new BestDomainByPriority(dmu, pAge, dv), 1));

			selectTimes.put(day, daySelect);
		}
	}

	/**
	 * solution is indexed by each match's position in locations, so every match's location
	 * variable must appear there. Otherwise indexOf returns -1 and the array access fails.
	 */
	private void extractLocationVariableMapFromSolution(List<LocationVariable> locations, int[] solution) {
		locationVariableMap = new HashListMap<Integer, MatchVariables>();
		locationCountMap = new HashMap<Integer, Integer>();

		dayCategoryVariableMap = new HashListMap<Tuple<EditionDay,Category>, MatchVariables>();
		initialSolution = new HashMap<Variable, Integer>();
		for (Match match : matches.keySet()) {
			MatchVariables tuple = matches.get(match);
			int variableIndex = locations.indexOf(tuple.locationVariable);
			locationVariableMap.add(solution[variableIndex], tuple);
			initialSolution.put(tuple.locationVariable, solution[variableIndex]);
			// Fixed matches are left out of the per-day category lists, so the parallel game limit
			// in imposeTimeConstraints only counts unfixed matches. A match is listed under every
			// day whose domain holds its location value.
			if (!fixed.contains(match))
				for (EditionDay day : dayDomains.keySet())
					if (dayDomains.get(day).contains(solution[variableIndex]))
						dayCategoryVariableMap.add(Tuple.create(day, matchCategories.get(match)), tuple);

			// Counts matches per location value.
			if (!locationCountMap.containsKey(solution[variableIndex]))
				locationCountMap.put(solution[variableIndex], 1);
			else
				locationCountMap.put(solution[variableIndex], 1 + locationCountMap.get(solution[variableIndex]));
		}
	}

	private void imposeLocationConstraints(List<LocationVariable> locationVariables) {
	}

	/**
	 * Needs locationVariableMap from extractLocationVariableMapFromSolution, since
	 * imposeScheduleConstraints reads it.
	 */
	private void imposeTimeConstraints() {
		endOfDays = new HashMatrix<Location, EditionDay, Variable>();
		variableMatrixes = new LinkedHashMap<EditionDay, Variable[][]>();
		int GCD = Util.GCD(matchLengths);
		Domain GCDDomain = new IntervalDomain();
		for (int i = 10000; i <= 12880; i += GCD)
			GCDDomain.addDom(i, i);

		for (EditionDay day : dayDomains.keySet()) {
			Domain dd = dayDomains.get(day);
			Setting autoSchedule = day.getSetting("AutoSchedule");
			// Days without AutoSchedule get no matrix and no schedule constraints.
			if (!autoSchedule.isTrue(true)) continue;
			List<Location> areaset = LocationImpl.getAreas(
					edition.getCup());
			List<MatchVariables> dayVariables = new ArrayList<MatchVariables>();
			for (Location area : areaset) {
				List<Location> areaLocations = new ArrayList<Location>();
				// The earth root and areas with the Area feature are replaced by their child
				// locations. Any other area stands for itself.
				if (area.equals(LocationImpl.getEarth())) {
					areaLocations.addAll(area.getChildren(LocationImpl.class, edition));
				} else
					if (area.supportsFeature(Capability.Feature.Area)) {
						areaLocations.addAll(area.getChildren(LocationImpl.class, edition));
					} else {
						areaLocations.add(area);
					}

				List<Tuple<Domain, Integer>> areaDomains = new ArrayList<Tuple<Domain,Integer>>();
				Domain areaDayDomain = new IntervalDomain();
				// Only location values inside this day's domain are kept, so areaDayDomain holds
				// the area's slots for this day.
				for (Location areaLocation : areaLocations) {
					if (locationDomains.containsKey(areaLocation)) {
						Domain locationDayDomain = locationDomains.get(areaLocation).intersect(dd);
						areaDayDomain.addDom(locationDayDomain);
					}
				}
				// Larger areas are split into two or three parts, each constrained separately
				if (areaDayDomain.getSize() < 21) {

					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain, area, day));

				} else if (areaDayDomain.getSize() < 30) {
					Domain areaDayDomain1 = new IntervalDomain();
					Domain areaDayDomain2 = new IntervalDomain();
					for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
						int next = ve.nextElement();
						// Values go to the first part until it holds more than half. For 25 values
						// half is 12, so the parts get 13 and 12.
						if (areaDayDomain1.getSize() > areaDayDomain.getSize() / 2)
							areaDayDomain2.addDom(next, next);
						else
							areaDayDomain1.addDom(next, next);

					}
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain1, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain2, area, day));
				} else {
					Domain areaDayDomain1 = new IntervalDomain();
					Domain areaDayDomain2 = new IntervalDomain();
					Domain areaDayDomain3 = new IntervalDomain();

					for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
						int next = ve.nextElement();
						// Same idea in thirds: part one fills, then part two, each until it holds
						// more than a third. For 30 values the parts get 11, 11 and 8.
						if (areaDayDomain2.getSize() > areaDayDomain.getSize() / 3)
							areaDayDomain3.addDom(next, next);
						else if (areaDayDomain1.getSize() > areaDayDomain.getSize() / 3)
							areaDayDomain2.addDom(next, next);
						else 
							areaDayDomain1.addDom(next, next);

					}
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain1, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain2, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain3, area, day));
				}
			}

			if (!dayVariables.isEmpty()) {
				// One row per match: column 0 holds the time variable, column 1 the location
				// variable.
				Variable[][] matrix = new Variable[dayVariables.size()][2];
				for (MatchVariables mv : dayVariables)
					mv.setEditionDay(day);
				// Rows are ordered by stage rank, then round rank, then division id, and finally
				// by rank within the round.
				Collections.sort(dayVariables, 
						new Comparator<MatchVariables>() {
					@Override
					public int compare(MatchVariables mv1, MatchVariables mv2) {
						Match m1 = mv1.match;
						Match m2 = mv2.match;
						Category c1 = matchCategories.get(m1);
						Category c2 = matchCategories.get(m2);
						Round r1 = m1.getRound();
						Round r2 = m2.getRound();
						Division d1 = r1.getDivision();
						Division d2 = r2.getDivision();
						Stage s1 = d1.getStage();
						Stage s2 = d2.getStage();

						if (s1.getRank() == s2.getRank())
							if (r1.rank() == r2.rank())
								if (d1.getId() == d2.getId())
									return m1.getRoundRank() - m2.getRoundRank();	
								else
									return d1.getId() - d2.getId();
							else
								return r1.rank() - r2.rank();
						else
							return s1.getRank() - s2.getRank();
					}
				});
				for (int i = 0; i < dayVariables.size(); i++) {
					matrix[i][0] = dayVariables.get(i).timeVariable;
					matrix[i][1] = dayVariables.get(i).locationVariable;
				}
				variableMatrixes.put(day, matrix);
			}
		}
		// Limits how many matches of one category can run at once on one day. A limit of zero or
		// less imposes nothing.
		for (Tuple<EditionDay, Category> key : dayCategoryVariableMap.keySet()) {
			int max = key.getSecond().getLocal(subcup, edition).getRuleTemplate().getParallellGameCount();

			Setting autoSchedule = key.getFirst().getSetting("AutoSchedule");
			Setting autoSchedule2 = key.getSecond().getSetting("AutoSchedule");
			if (max > 0 && autoSchedule.isTrue(true) && autoSchedule2.isTrue(true)) {
				List<MatchVariables> tuples = dayCategoryVariableMap.get(key);
				Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables(tuples);
				List<TimeVariable> times = split.getFirst();
				List<LocationVariable> locations = split.getSecond();
				Cumulative cumulativePartLocations = new Cumulative(
						times, 
						Util.convertList(getDurations(times), new VariableConverter()),
						Util.convertList(getResources(locations), new VariableConverter()), 
						new Variable(store, 0, max), true);
				cumulativePartLocations.id = "CUM_CATEGORY_DAY";
				store.impose(cumulativePartLocations);
				
			}
		}

	}

	/**
	 * Wraps each integer as a constant variable in the store, because the constraints take
	 * variables for durations and resources.
	 */
	private class VariableConverter implements Util.Converter<Integer, Variable> {
		@Override
		public Variable convert(Integer s) {
			return new Variable(store, s, s);
		}
	}

	/**
	 * Imposes no-overlap and capacity constraints for one part of an area on one day and returns
	 * the match variables of that part. Blocking items such as opening and closing hours join the
	 * constraints but are not returned.
	 */
	private List<MatchVariables> imposeScheduleConstraints(Domain areaDayDomain, Location area, EditionDay day) {
		List<ScheduleVariables> diff2Variables = new ArrayList<ScheduleVariables>();
		List<MatchVariables> variables = new ArrayList<MatchVariables>();
		for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
			int arenaIndex = ve.nextElement();
			List<MatchVariables> vars = locationVariableMap.get(arenaIndex);

			// This removes the matches from the list held in locationVariableMap itself, not from
			// a copy.
			for (Match m : beforeOpeningHours)
				vars.remove(matches.get(m));

			diff2Variables.addAll(vars);
			for (MatchVariables var : vars) {
				variables.add(var);
			}

			// Location values map onto arenas cyclically: with 4 arenas, value 9 maps to arena 1.
			Arena arena = arenas.get(arenaIndex % arenaCount);

			// Several values can map to the same arena, so the contains checks keep an opening or
			// closing block from being added twice.
			if (!diff2Variables.contains(openingHourBlocks.get(arena, day)))
				diff2Variables.add(openingHourBlocks.get(arena, day));

			if (closingHourVariables.containsKey(arena, day) && 
					!diff2Variables.contains(closingHourVariables.get(arena, day)))
				diff2Variables.add(closingHourVariables.get(arena, day));

			if (differentSizeBlocks.containsKey(arena, day)) {
				diff2Variables.addAll(differentSizeBlocks.get(arena, day));
			}

			if (scheduleItemBlocks.containsKey(arena, day))
				diff2Variables.addAll(scheduleItemBlocks.get(arena, day));

		}

		if (!diff2Variables.isEmpty()) {
			// Every item, blocks included, may only take this part's location values.
			for (ScheduleVariables tuple : diff2Variables) {
				store.impose(new In(tuple.locationVariable, areaDayDomain));
			}

			Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables(diff2Variables);
			List<TimeVariable> times = split.getFirst();
			List<LocationVariable> locations = split.getSecond();
			// domainSize is the number of location values in the part and caps the cumulative over
			// times below.
			int domainSize = 0;
			for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
				domainSize += 1;
				ve.nextElement();
			}

			if (isDayAndSizeActive(day, size)) {
				Diff2 diff2 = new Diff2ScheduleDay(store, day, size,
						times, locations,
						Util.convertList(getDurations(times), new VariableConverter()), 
						Util.convertList(getResources(locations), new VariableConverter()));

				Variable endOfDay = new Variable(store, "EndOfDay", 0, 208800000);
				// This is the transposed view: location values act as start points and resource
				// counts as lengths, with match durations as the heights.
				Cumulative cumulativePartLocations = new Cumulative(
						locations, 
						Util.convertList(getResources(locations), new VariableConverter()),
						Util.convertList(getDurations(times), new VariableConverter()),
						new Variable(store, 0, 2880), true);

				cumulativePartLocations.id = "CUMPL_" + area.getName().get("name") + "_" + day.getDay();
				// endOfDay equals the latest match start in this part.
				store.impose(new Max(endOfDay, times));

				endOfDays.put(area, day, endOfDay);

				// At any time the resources in use cannot exceed the number of location values.
				// With 13 values, at most 13 units run at once.
				Cumulative cumulativePartTimes = new Cumulative(times, 
						Util.convertList(getDurations(times), new VariableConverter()), 
						Util.convertList(getResources(locations), new VariableConverter()), 
						new Variable(store, 0, domainSize), false);

				cumulativePartTimes.id = "CUMPT_" + area.getName().get("name") + "_" + day.getDay();

				store.impose(diff2);
				store.impose(cumulativePartLocations);
				store.impose(cumulativePartTimes);
			}
		}
		return variables;
	}

	private Round getRound(Match match) {
		return (Round) getRounds.getEntity(match.getRoundId(), edition);
	}

	private Division getDivision(Match match) {
		return (Division) getDivisions.getEntity(match.getRoundId(), edition);
	}

	private RuleTemplate getRuleTemplate(int roundId) {
		Division d = (Division) getDivisions.getEntity(roundId, edition);
		return d.getLocalCategory().getRuleTemplate();
	}

	/**
	 * A cached match's template is used first; otherwise the template comes from the match's
	 * division.
	 */
	private RuleTemplate getRuleTemplate(Match match) {
		CachedMatch cm = MatchCache.me().getMatch(match.getId());
		if (cm!=null)
			return cm.getRuleTemplate();

		return getDivision(match).getLocalCategory().getRuleTemplate();
	}

	private String describeMatch(Match match) {
		String format = Context.getContext().getCup().getFormats().format(
				 "<*'division_simple' format='source(division)'*>_<'division.category.shortName'> Round <'round.rank'>:<'roundRank'>");
		return match.getName().format(format);
	}


	private String niceMatch(Match match) {
		String format = Context.getContext().getCup().getFormats().format(
			 "<'division.category.shortName'> <*'division_simple' format='source(division)'*>");
		return match.getName().format(format);
	}

	private String niceTeam(Team team) {
		String format = Context.getContext().getCup().getFormats().format(
				 "<*'team_simple'*>");
		return team.getName().format(format);
	}

	public static void main(String[] args){
		System.out.println(getRoundRanks.getQuery());
	}

	/**
	 * The time and location lists stay index aligned; their order follows the iteration order of
	 * the matches map.
	 */
	public Tuple<List<TimeVariable>, List<LocationVariable>> splitMatchVariables() {
		List<TimeVariable> timeVariables = new ArrayList<TimeVariable>();
		List<LocationVariable> locationVariables = new ArrayList<LocationVariable>();
		for (MatchVariables variables : matches.values()) {
			timeVariables.add(variables.timeVariable);
			locationVariables.add(variables.locationVariable);
		}
		return Tuple.create(timeVariables, locationVariables);
	}
	
	public Tuple<List<TimeVariable>, List<LocationVariable>> splitMatchVariables(Collection<? extends ScheduleVariables> matches) {
		List<TimeVariable> timeVariables = new ArrayList<TimeVariable>();
		List<LocationVariable> locationVariables = new ArrayList<LocationVariable>();
		for (ScheduleVariables variables : matches) {
			timeVariables.add(variables.timeVariable);
			locationVariables.add(variables.locationVariable);
		}
		return Tuple.create(timeVariables, locationVariables);
	}

	/**
	 * Keeps the order of times, so the i-th duration belongs to the i-th time variable.
	 * getResources does the same for locations.
	 */
	public List<Integer> getDurations(List<TimeVariable> times) {
		List<Integer> durations = new ArrayList<Integer>();
		for (TimeVariable time : times)
			durations.add(time.duration);
		return durations;
	}
	
	public List<Integer> getResources(List<LocationVariable> locations) {
		List<Integer> resources = new ArrayList<Integer>();
		for (LocationVariable location : locations)
			resources.add(location.resources);
		return resources;
	}
	
	/**
	 * Placeholder team for the index-th slot of a conference. It is pseudo and hidden, has no real
	 * team, and getId always returns -1, so identity rests on equals.
	 */
	private static class ConferenceTeam implements BaseTeam {
		
		private Conference c;
		private int index;
		
		public ConferenceTeam(Conference c, int index) {
			this.c = c;
			this.index = index;
		}



		@Override
		public int getId() {
			return -1;
		}

		@Override
		public boolean equals(Entity e) {
			if (e instanceof ConferenceTeam)
				return ((ConferenceTeam) e).c.equals(c) && ((ConferenceTeam) e).index == index;
			return false;	
		}
		
		/**
		 * Two placeholders are equal when they share conference and index. hashCode is the
		 * category id plus the index.
		 */
		@Override
		public boolean equals(Object e) {
			if (e instanceof ConferenceTeam)
				return ((ConferenceTeam) e).c.equals(c) && ((ConferenceTeam) e).index == index;
			return false;	
		}
		
		@Override
		public int hashCode() {
			return c.getCategoryId() + index;
		}


		/**
		 * Setters and settings are rejected; remove does nothing.
		 */
		@Override
		public void remove() {

		}

		@Override
		public Setting getSetting(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Setting getSetting(Enum e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public LocalCategory getLocalCategory() {
			return c.getLocalCategory();
		}

		@Override
		public int getCategoryId() {
			return c.getCategoryId();
		}

		@Override
		public Category getCategory() {
			return c.getLocalCategory();
		}

		@Override
		public void setCategory(Category category) {
			throw new UnsupportedOperationException();
		}

		@Override
		public RegistrationClub getRegClub() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Stage getStage() {
			return c.getStage();
		}

		@Override
		public void setStage(Stage stage) {
			throw new UnsupportedOperationException();
		}

		@Override
		public SubCup getSubCup() {
			return c.getSubCup();
		}

		@Override
		public Division getDivision() {
			return c;
		}

		@Override
		public Edition getEdition() {
			return c.getEdition();
		}

		@Override
		public boolean isPseudo() {
			return true;
		}

		@Override
		public boolean isHidden() {
			return true;
		}

		@Override
		public Team getRealTeam() {
			return null;
		}

		/**
		 * The name is the conference name, a space and the index, so index 2 gives the name
		 * followed by " 2".
		 */
		@Override
		public Name getName() {
			return new NameImpl("name", c.getName().get("name") + " " + index);
		}

		@Override
		public int getRank() {
			return 0;
		}
		
	}

}
