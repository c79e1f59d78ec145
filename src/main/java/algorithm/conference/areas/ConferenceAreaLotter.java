/*
 * Builds a finite-domain constraint model that assigns each category's teams, coming from lodging
 * areas or from no area, to arena areas, then solves it. init creates one flow variable per
 * category for each travel path, each area that is both lodging and arena, and each arena for
 * teams without an origin. It constrains each origin's outflow to equal its team count, each
 * arena's inflow to a multiple of GROUP_SIZE, and per-size arena totals to the free slots. search
 * stacks user and soft distribution constraints on store levels, minimises total travelled
 * distance, then minimises squared leftover slots under that distance bound, and finally unwinds
 * its levels. The getters read solution 1 of the last search through each variable's position in
 * variableList, so init and a search that reached labeling must come first.
 */
package algorithm.conference.areas;

import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XgtC;
import algorithm.jacop.constraints.XgteqY;
import algorithm.jacop.constraints.XltC;
import algorithm.jacop.constraints.XlteqC;
import algorithm.jacop.constraints.XlteqY;
import algorithm.jacop.constraints.XmulCeqZ;
import algorithm.jacop.constraints.XmulYeqZ;
import algorithm.jacop.constraints.XplusYeqC;
import algorithm.jacop.constraints.XplusYeqZ;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.IndomainMaxMin;
import algorithm.jacop.search.PrintOutListener;
import algorithm.jacop.search.Shaving;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.VIVSmallestDomain;

import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.common.iface.TravelPath;
import modules.common.impl.TravelPathImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.schedule.SchedulingUtil;
import modules.schedule.iface.Size;
import modules.schedule.impl.ConferenceAreaWrapper;

/**
 * Kontokollerar att alla lag som åker till en viss arena/hotellområde
 * får plats i den arean.
 */
public class ConferenceAreaLotter {
	
	/**
	 * Upper bound given to every auxiliary variable whose range is not otherwise known: sums,
	 * distances, slack and squares.
	 */
	private static final int MAX_INT = 2147483;
	/**
	 * Teams reach an arena in whole groups of this size, and the first soft distribution case
	 * rounds by it too.
	 */
	public static final int GROUP_SIZE = 4;
	private Edition edition;
	private List<Size> arenaSizes;
	private HashListMap<Size, Category> categories;
	
	/**
	 * Antal lediga "plaster", dvs. shopar.
	 */
	private HashMatrix<Location, Size, Integer> freeSlots;
	private List<Location> lodgingAreas;
	private List<Location> arenaAreas;
	private HashListMap<Location, TravelPath> paths;
	/**
	 * Keyed by (origin area, category); a null origin holds the teams that have no area.
	 */
	private HashMatrix<Location, Category, Integer> numberOfTeams;
	private Store store;
	/**
	 * Per category, the flow variables keyed by (from, to); the key null for from marks teams
	 * without an origin area.
	 */
	private Map<Category, HashMatrix<Location, Location, Variable>> allVariables;
	/**
	 * Every flow variable in creation order; a variable's index here is its index in the solution
	 * arrays the getters read.
	 */
	private List<Variable> variableList = new ArrayList<Variable>();
	/**
	 * The flow variables of teams that stay in their own area; both the variable selector and the
	 * value ordering use them.
	 */
	private List<Variable> diagonalVariables = new ArrayList<Variable>();
	private ArrayList<Location> commonAreas;
	private boolean verbose = true;
	private ArrayList<Variable> distances;
	/**
	 * One squared leftover-slot variable per (size, arena); their sum is the second-stage cost.
	 */
	private ArrayList<Variable> quads = new ArrayList<Variable>();
	private Variable totalDistance;
	/**
	 * Cleared at each search and then given its single DepthFirstSearch, which every getter reads.
	 */
	private List<DepthFirstSearch> searches = new ArrayList<DepthFirstSearch>();
	/**
	 * Per (arena, category), the sum of all flow into that arena, limited to the group domain.
	 */
	private HashMatrix<Location, Category, Variable> targets;
	private HashMatrix<Location, Category, Variable> sources;
	/**
	 * Per (size, arena), the teams of all categories of that size sent to the arena, bounded by
	 * the free slots.
	 */
	private HashMatrix<Size, Location, Variable> sums;
	private SubCup subcup;
	private Location location;
	private Variable totalQuad;
	
	/**
	 * Antal matcher per lag.
	 */
	private double matchesPerTeam = 1;
	
	
	
	/**
	 * Only stores the inputs; init must run before any search.
	 */
	public ConferenceAreaLotter(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}
	
	
	
	/**
	 * Takes effect only if called before init, because init uses it to compute the free slots.
	 */
	public void setMatchesPerTeam(double num) {
		matchesPerTeam = num;
	}
	
	
	
	/**
	 * Initierar alla objekt.
	 */
	public void init() {
		// Areas in both lists form commonAreas, where a team can lodge and play without
		// travelling.
		lodgingAreas = SchedulingUtil.getLodgingAreas(edition);
		arenaAreas = SchedulingUtil.getArenaAreas(edition);
		commonAreas = new ArrayList<Location>(lodgingAreas);
		commonAreas.retainAll(arenaAreas);
		paths = TravelPathImpl.getPathMap(edition.getCup());
		arenaSizes = SchedulingUtil.getArenaSizes(subcup, edition);
		categories = SchedulingUtil.getCategorySizeMap(subcup, edition);
		freeSlots = SchedulingUtil.getNumberOfTeamSlotsMap(subcup, edition,
				matchesPerTeam);
		numberOfTeams = SchedulingUtil.getNumberOfTeamsMap(subcup, edition);
		store = new Store();
		allVariables = new HashMap<Category,HashMatrix<Location,Location,Variable>>();
		distances = new ArrayList<Variable>();
		targets = new HashMatrix<Location,Category,Variable>();
		sources = new HashMatrix<Location,Category,Variable>();
		sums = new HashMatrix<Size,Location,Variable>();
		
		// Allowed arena inflow per category: 0 or 4·i for i from 1 to 49, so {0, 4, 8, …, 196}.
		IntervalDomain groupDomain = new IntervalDomain(); //domain of allowed group sizes
		groupDomain.addDom(0, 0);
		for (int i = 1; i < 50; i++)
			groupDomain.addDom(i*GROUP_SIZE, i*GROUP_SIZE);
		
		/*
		 * Grundvillkor:
		 * Lag måste lotsas till område.
		 */
		for (Category category : categories.flatValues()) {
			HashMatrix<Location, Location, Variable> variables =
				new HashMatrix<Location, Location, Variable>();
			allVariables.put(category,variables);
			
			//Logga antal lag per ursprung
			for (Location location : lodgingAreas) {
				Logga.Debug("ConferenceAreaLotter", "Från "+location.getName().get("name")+" i "+category.getName().get("name")+" "+numberOfTeams.get(location, category));
			}
			
			//Diagonal
			for (Location commonArea : commonAreas) {
				int upto = numberOfTeams.get(commonArea, category);
				Variable var = null;
				if (verbose)
					var = new Variable(store,category.getName().get("shortName")+"_"+commonArea.getName().get("name")+"^2", 0,upto);
				else
					var = new Variable(store,0,upto);
				diagonalVariables.add(var);
				variableList.add(var);
				variables.put(commonArea, commonArea, var);
			}
			
			//Variabler för resvägar
			for (Location from : paths.keySet()) {
				// Every path out of an origin gets a variable bounded by that origin's team count.
				int upto = numberOfTeams.get(from, category);
				for (TravelPath path : paths.get(from)) {
					Variable var =null;
					Location to = path.getToArea();
					if (verbose)
					var = new Variable(store, category.getName().get("shortName")+"_"+from.getName().get("name")+"_"+to.getName().get("name"), 0, upto);
					else
						var = new Variable(store,0,upto);
					variableList.add(var);
					variables.put(from, to, var);
					
					// avstånd från från--> till
					Variable dist = new Variable(store, 0, MAX_INT);
					// dist = teams on the path × path distance, so totalDistance counts distance
					// once per travelling team.
					store.impose(new XmulCeqZ(var, path.getDistance(), dist));
					distances.add(dist);
				}
			}
			
			//Variabler för lag utan ursprungsområde
			for (Location to : arenaAreas) {
				// Teams without an origin can go to any arena; their bound is the count stored
				// under the null origin.
				int upto = numberOfTeams.get(null, category);
				Variable var = null;
				if (verbose)
					var = new Variable(store, category.getName().get("shortName")+"_"+"NO_AREA_"+to.getName().get("name"), 0, upto);
				else
					var = new Variable(store, 0, upto);
				store.consistency();
				variableList.add(var);
				variables.put(null, to, var);
			}
			
			//Summera horisontellt
			for (Location from : variables.columnKeySet()) {
				Collection<Variable> fromList = variables.columns(from).values();
				String valName = "SOURCE_SUM_";
				if (from == null) {
					valName += "NO_AREA";
				} else
					valName += from.getName().get("name");
				Variable sum = new Variable(store,valName,0,MAX_INT);
				store.impose(new Sum(fromList, sum));
				store.impose(new XeqC(sum, numberOfTeams.get(from, category)));
				sources.put(from, category, sum);
			}
			
			//Summera vertikalt
			for (Location to: variables.rowKeySet()) {
				Collection<Variable> toList = variables.rows(to).values();
				Variable sum = new Variable(store,"SUM_"+category.getName().get("name") +"_" + to.getName().get("name"),0,MAX_INT);
				store.impose(new Sum(toList,sum));
				store.impose(new In(sum,groupDomain));
				targets.put(to, category, sum);
			}
		}
		
		/*
		 * Skoplatsgränser per storlek och arena.
		 */
		for (Size arenaSize : categories.keySet()) {
			for (Location arena : arenaAreas) {
				List<Variable> theseVariables = new ArrayList<Variable>();
				for (Category category : categories.get(arenaSize)) {
					theseVariables.addAll(allVariables.get(category).rows(arena).values());
				}
				
				// Skoplatsgränserna
				Variable sum = new Variable(store, 0, MAX_INT);
				store.impose(new Sum(theseVariables, sum));
				// The sum must not exceed the free slots, so dSum below is never negative.
				store.impose(new XlteqC(sum, freeSlots.get(arena, arenaSize)));
				sums.put(arenaSize, arena, sum);
				
				// skapa (lediga - sum)^2
				Variable dSum = new Variable(store, 0, MAX_INT);
				// dSum + sum = free slots, so dSum is the unused slot count. Squaring it favours
				// even leftovers: 4 and 4 cost 32, while 8 and 0 cost 64.
				store.impose(new XplusYeqC(dSum,sum,freeSlots.get(arena, arenaSize)));
				Variable quad = new Variable(store, 0, MAX_INT);
				store.impose(new XmulYeqZ(dSum, dSum, quad));
				quads.add(quad);
			}
		}
		
		totalDistance = new Variable(store,0,MAX_INT);
		store.impose(new Sum(distances, totalDistance));
		
		totalQuad = new Variable(store,0,MAX_INT);
		store.impose(new Sum(quads,totalQuad));
		
	}
	
	
	/**
	 * Läser user constraints. Sätter upp dem i labeln.
	 */
	public void imposeUserConstraints(List<Category> modifiables, ProgressListener pl) {
		// Everything imposed here lands on the level that search opened just before the call, and
		// search removes it afterwards.
		pl.begin(T.T("Sätter förutbestämda värden..."), "", 0);
		/*
		 * Sätt begränsningar.
		 */
		HashMatrix<Category, Location, Integer> preScheduled = SchedulingUtil.getTeamsInArea(subcup, edition);
		
		// lås lag på plan
		for (Tuple<Category, Location> key : preScheduled.keySet()) {
			// Pre-scheduled counts fix a category's total inflow to an arena, not how that inflow
			// is split among origins.
			Variable target = targets.get(key.getSecond(), key.getFirst());
			XeqC constraint = new XeqC(target, preScheduled.get(key));
			store.impose(constraint);
        }
		
		// lås lag i fasta grupper
		List<Category> stripped = new ArrayList<Category>(targets.rowKeySet());
		stripped.removeAll(modifiables);
		for (Category category : stripped) {
			for (Location to : targets.columnKeySet()) {
				List<Division> divisions = category.getLocal(subcup, edition, edition.getInitialStage()).getDivisions();
				int value = 0;
				for (Division division : divisions) {
					if (division instanceof Conference) {
						Conference conference = (Conference) division;
						ConferenceAreaWrapper caw = new ConferenceAreaWrapper(conference);
						if (Util.equals(caw.getArea(), to)) {
							value += conference.size();
						}
					}
				}
				Variable var = targets.get(to, category);
				store.impose(new XeqC(var, value));

			}
		}
		
		HashMatrix<Size, Location, Integer> preSchedSize = SchedulingUtil.getTeamsWithSize(subcup, edition);
		for (Tuple<Size, Location> tuple : preSchedSize.keySet()) {
			Variable toArena = sums.get(tuple.getFirst(), tuple.getSecond());
			int teams = preSchedSize.get(tuple);
			// Slots already taken by pre-scheduled teams of this size are removed from the budget,
			// for example 40 free and 12 taken leaves at most 28.
			int max = freeSlots.get(tuple.getSecond(), tuple.getFirst())-teams;
			store.impose(new XlteqC(toArena, max));
		}
		pl.end(null);
		pl.work(1);

	}
	
	
	/**
	 * Läser distribution constraints. Sätter upp dem i stören.
	 */
	public void imposeDistributionConstraints(ProgressListener pl) {
		pl.begin(T.T("Försöker hitta bra blandingar av lag..."),"",2*categories.flatValues().size()*arenaAreas.size());
		
		// This level holds the per-arena inflow sums. Each soft case below opens its own level on
		// top, so a failed case can be dropped alone.
		store.setLevel(store.level+1);
		
		for (Category category : categories.flatValues()) {
			// Teams with an origin per team without one, for example (24 − 4) / 4 = 5. If no team
			// lacks an area, the double division gives infinity, or NaN when the count is also 0,
			// and the int cast turns these into Integer.MAX_VALUE or 0.
			int magicRatio = (int) Math.floor((double)(Util.sum(numberOfTeams.rows(category))-numberOfTeams.get(null,category))/numberOfTeams.get(null, category));
			for (Location arena : arenaAreas) {
				Collection<Variable> inFlow = allVariables.get(category).rows(arena).values();
				
				Variable sum = new Variable(store, 0, MAX_INT);
				store.impose(new Sum(inFlow,sum));
				
				// Soft begränsning: varje kategori skall ha minst en viss mängd lag på
				// varje plan.
				Variable within = allVariables.get(category).get(null, arena);
				
				// Case 1: if any teams come here, the no-area teams must number at least gc =
				// ceil(sum / GROUP_SIZE). Because inflow is already a multiple of 4, this is one
				// no-area team per group, for example sum 12 gives gc 3.
				store.setLevel(store.level+1);
				// Case 1
				Variable gc = new Variable(store, 0, MAX_INT);
				// finalExp = sum + (0..3)
				Variable finalExp = new Variable(store, 0, MAX_INT);
				store.impose(new XplusYeqZ(sum, new Variable(store, 0, 3), finalExp));
				// gc*GROUP_SIZE = finalExp, dvs. gc = sum/GROUP_SIZE avrundat uppåt
				store.impose(new XmulCeqZ(gc, GROUP_SIZE, finalExp));
				// if sum > 0
				XgtC exp = new XgtC(sum,0); 
				
				store.impose(new IfThen(exp, new XgteqY(within, gc)));
				// A case that cannot be shown feasible within trySearch's short limit is dropped
				// with its level. One that passes keeps its level, so later cases are tested on
				// top of it.
				if (!trySearch()) {
					Logga.Debug("JaCoP", "Inconsistant contstraint found (1) "+category.getName().get("name")+" "+arena.getName().get("name"));
					store.removeLevel(store.level);
					store.setLevel(store.level-1);
				}
				
				pl.work(1);
				// Case 2
				store.setLevel(store.level+1);
				// Case 2: sum ± 1 must equal gc2 · magicRatio, and the no-area teams are capped at
				// gc2. For example sum 20 with ratio 5 allows at most 4.
				Variable gc2 = new Variable(store, 0, MAX_INT);
				Variable finalExp2 = new Variable(store, 0, MAX_INT);
				store.impose(new XplusYeqZ(sum, new Variable(store, -1, 1), finalExp2));
				store.impose(new XmulCeqZ(gc2, magicRatio, finalExp2));
				
				// if sum > 0
				exp = new XgtC(sum,0);
				
				store.impose(new IfThen(exp, new XlteqY(within, gc2)));
				if (!trySearch()) {
					Logga.Debug("JaCoP", "Inconsistant constraint found (2) "+category.getName().get("name")+" "+arena.getName().get("name"));
					store.removeLevel(store.level);
					store.setLevel(store.level-1);
				}
				pl.work(1);
			}
		}
		
		pl.end(null);
		pl.work(1);
	}
	
	
	/**
	 * Quick feasibility probe over the current store. setAssignSolution(false) leaves the store
	 * unlabelled, and a timeout counts as failure even when labeling reported success.
	 */
	public boolean trySearch() {
		DepthFirstSearch iterations = new DepthFirstSearch();
		iterations.setTimeOut(100);
		iterations.setAssignSolution(false);
		boolean result =  iterations.labeling(store, new SimpleSelect(variableList.toArray(new Variable[0]),
				new VIVSmallestDomain(diagonalVariables),new IndomainMaxMin(diagonalVariables)));
		if (iterations.timeOutOccured)
			return false;
		return result;
	}
	
	
	
	/**
	 * Kontrollerar att det finns en lösning.
	 * 
	 * @param time Antal mS som skall spenderas på uträkningen.
	 * @return true om en lösning finns, annars false.
	 */
	public boolean search(int time, List<Category> modifiables, ProgressListener pl) {
		// Levels: one for user constraints, recorded as preLevel, then distribution levels, then a
		// temporary bound for stage 2. All of them are removed before returning, so the store ends
		// at the level it had on entry. On an early inconsistency the method returns before any
		// search is recorded.
		searches.clear();
		if (!store.consistency())
			return false;
		
		store.setLevel(store.level+1);
		
		imposeUserConstraints(modifiables, pl);
		
		int preLevel = store.level;

		if (!store.consistency()) {
			store.removeLevel(store.level);
			store.setLevel(store.level-1);
			return false;
		}
		
		
		imposeDistributionConstraints(pl);
		
		// The same DepthFirstSearch object runs both stages and is the one the getters later read.
		DepthFirstSearch iterations = new DepthFirstSearch();
		final PrintOutListener pol = new PrintOutListener();
		iterations.setSolutionListener(pol);
		
		// Each stage gets a new Shaving listener, so the logged success and failure counts cover
		// one stage.
		Shaving shaving = new Shaving();
		shaving.setStore(store);
		iterations.setExitChildListener(shaving);
		iterations.setConsistencyListener(shaving);
		iterations.setTimeOut(time*1);
		
		searches.add(iterations);
		if (verbose)
			Logga.Debug("JaCoP", "Initiating search with timemout="+time+" and "+variableList.size()+" number of variables...");
		iterations.setAssignSolution(false);
		pol.start();
		
		pl.begin(T.T("Söker, steg 1/2 (X s)", time/1000), "", 0);
		
		// Stage 1 minimises totalDistance. Its boolean is what search returns; the stage 2 result
		// is not checked.
		boolean result = iterations.labeling(
				store,
				new SimpleSelect(variableList.toArray(new Variable[0]),
						new VIVSmallestDomain(diagonalVariables),new IndomainMaxMin(diagonalVariables)), totalDistance);
		System.err.println(store.failConstraint);
		System.err.println(store.failVariable);
		pl.end(null);
		pl.work(1);
		Logga.Debug("JaCoP", "Successful shaving attempts:"+ shaving.successes+" (of "+(shaving.failures+shaving.successes)+")");
		if (result) {
			// Stage 2 keeps the best distance found as an upper bound and then minimises
			// totalQuad, spreading leftover slots evenly without making travel longer.
			int cost = iterations.getCostValue();
			Constraint constraint = new XlteqC(totalDistance, cost);
			
			store.setLevel(store.level+1);
			store.impose(constraint);
			
			
			shaving = new Shaving();
			shaving.setStore(store);
			iterations.setExitChildListener(shaving);
			iterations.setConsistencyListener(shaving);
			iterations.setTimeOut(time*1);
			pol.start();
			pl.begin(T.T("Söker, steg 2/2 (X s)", time/1000), "", 0);
			iterations.labeling(
					store,
					new SimpleSelect(variableList.toArray(new Variable[0]),
							new VIVSmallestDomain(diagonalVariables),new IndomainMaxMin(diagonalVariables)), totalQuad);
			pl.end(null);
			Logga.Debug("JaCoP", "Successful shaving attempts:"+ shaving.successes+" (of "+(shaving.failures+shaving.successes)+")");
			store.removeLevel(store.level);
			store.setLevel(store.level-1);
		}
		
		pl.work(1);
		// Removes every level above preLevel, including any soft-case levels that survived; the
		// two lines after it then remove the user-constraint level.
		while (store.level > preLevel) {
			store.removeLevel(store.level);
			store.setLevel(store.level-1);
		}
		store.removeLevel(store.level);
		store.setLevel(store.level-1);
		
		return result;
	}
	
	
	
	
	/**
	 * Läser ut resultatet av grupperingen.
	 * 
	 * @param location Målområdet.
	 * @param category Kategorin.
	 * @return antal lag i kategorin som hamnar i området.
	 */
	public int getResult(Location location, Category category) {
		// Adds up every variable flowing into location for the category, including diagonal and
		// no-area flows, and looks up each one's solution index with a linear indexOf.
		Collection<Variable> row = allVariables.get(category).rows(location).values();
		int[] values = searches.get(searches.size()-1).getSolution(1);
		int x = 0;
		for (Variable element : row) {
			int index = variableList.indexOf(element);
			x += values[index];
		}
		return x;
	}
	
	
	
	/**
	 * Klurar ut om timeouten skedde.
	 * 
	 * @return sant om timeouten skedde, annars falskt.
	 */
	public boolean wasTimeout() {
		// With no recorded search, for example after an early consistency failure, this reports no
		// timeout.
		if (searches.isEmpty()) {
			return false;
		}
		DepthFirstSearch iterations = searches.get(searches.size()-1); 
		return iterations.timeOutOccured;
	}
	
	
	
	/**
	 * Retunerar resvägar.
	 * 
	 * @return en avbildning av vägar på antal lag som åker längs vägarna.
	 */
	public Map<TravelPath, Integer> getTravelPaths() {
		// For each path, adds that path's flow across all categories; paths with no teams are left
		// out of the map.
		Map<TravelPath,Integer> paths2 = new HashMap<TravelPath, Integer>();
		int[] values = searches.get(searches.size()-1).getSolution(1);
		for (TravelPath q : paths.flatValues()) {
			int value = 0;
			for (Category category : categories.flatValues()) {
				int index = (variableList.indexOf(allVariables.get(category).get(q.getFromArea(), q.getToArea())));
				value += values[index];
			}
			if (value > 0)
				paths2.put(q,value);
		}
		return paths2;
	}



	/**
	 * Retunerar en avbildning av ursprungsområde på antalet som kommer därifrån.
	 * (En kategori.)
	 * 
	 * @param category Kategorin.
	 * @return en avbildning av ursprungsområdet på antal lag som kommer därifrån.
	 */
	public HashMatrix<Location, Location, Integer> getSources(LocalCategory category) {
		// Rebuilds the (from, to) flow matrix for one category from the solution. The from key is
		// null for teams without an area.
		int[] values = searches.get(searches.size()-1).getSolution(1);
		HashMatrix<Location, Location, Integer> sources = new HashMatrix<Location, Location, Integer>();
		for (Location to : allVariables.get(category).rowKeySet()) {
			Map<Location, Variable> row = allVariables.get(category).rows(to);
			for (Location from : row.keySet()) {
				int index = variableList.indexOf(row.get(from));
				sources.put(from, to, values[index]);
			}
		}
		return sources;
	}
	
	
	
	/**
	 * Retunerar en avbildning på orter på antalet som åker dit.
	 * (På en kategori.)
	 * 
	 * @param category Kategorin.
	 * @return en avbildning av orter på antal lag som ska dit.
	 */
	public Map<Location, Integer> getTargets(LocalCategory category) {
		// Gives one entry for each arena that has incoming variables for the category, through
		// getResult.
		Map<Location, Integer> targets = new HashMap<Location, Integer>();
		for (Location to : allVariables.get(category).rowKeySet()) {
			targets.put(to, getResult(to,category));
		}
		return targets;
	}



}
