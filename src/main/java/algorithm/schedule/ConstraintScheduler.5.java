package algorithm.schedule;

import algorithm.jacop.constraints.And;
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
import algorithm.jacop.cupman.MatchVariables;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.StageImpl;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.TeamDependenceImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.Size;
import modules.schedule.impl.ConferenceAreaWrapper;
import modules.schedule.impl.ConferenceDayWrapper;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

/**
 * Builds constraint-solver variables for each match of an edition's categories. A match's location
 * variable encodes both day and place: values from dayDomains and locationDomains are intersected
 * to find a location on a given day. Time values are minutes since the start of the match day plus
 * 10000.
 */
public class ConstraintScheduler {

	/**
	 * The query takes the edition id; the filter then narrows its rows to one match id.
	 */
	@Filter("vcmaMatchId=%d")
	private static final Query getTeams = new Query(ConstraintScheduler.class, 123561,
			"SELECT vcma.matchId AS vcmaMatchId, vct.* , vcma.status, vcma.role  FROM cm.view_teams AS vct, cash.matchActors AS vcma WHERE vct.id = vcma.entityId \tAND vct.editionId = %d");

	private Store store;
	private Map<Location, Domain> locationDomains;
	private Map<EditionDay, Domain> dayDomains;
	private HashListMap<ConferenceTeam, Match> conferenceTeamMatches;
	private Set<Match> fixed;
	private Map<Integer, Arena> arenas = new HashMap<Integer, Arena>();
	private Edition edition;
	private SubCup subcup;
	private HashMap<Match, MatchVariables> matches;
	private ScheduleChanges changes;
	private HashListMap<Location, Arena> locationArenas;
	private IntervalDomain taboo;
	private List<Category> categories;
	private List<EditionDay> days;
	private int dayLocationDomainSize;
	private Size size;
	private HashSet<Integer> matchLengths;
	private Set<Match> beforeOpeningHours;
	private Set<Match> arrivalMatches = new HashSet<Match>();
	private HashListMap<RoundRankCategory, EditionDay> matchDays;
	private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;
	private HashListMap<Category, Arena> categoryTaboos = new HashListMap<Category, Arena>();
	private Map<Match, Domain> matchDayDomains;
	private Map<Match, Category> matchCategories = new HashMap<Match, Category>();
	private HashMatrix<Size, EditionDay, Boolean> hasFreeVariables = new HashMatrix<Size, EditionDay, Boolean>();
	/**
	 * Value is minutes since the start of the day (slot minus 10000) of a fixed match, keyed by
	 * its location variable.
	 */
	private Map<Variable, Integer> floatingGroundVariables;
	private HashMatrix<Match, Object, List<Match>> sameDayMatches;
	
	// Filled by initMatchVariables
	private HashListMap<Team, Match> teamMatches;
	// Matches of teams that have no valid location in the schedule
	private HashListMap<Team, Match> teamMatchesOutOfSchedule;
	private HashListMap<TeamDependence, Match> teamDependenceMatches;
	private HashListMap<PseudoTeam, Match> pseudoTeamMatches;
	private HashListMap<PseudoStageTeam, Match> pseudoStageTeamMatches;
	private HashListMap<Integer, Match> conferenceRoundMatches;
	private HashListMap<Integer, Match> playoffRoundMatches;
	private HashListMap<Integer, Match> conferenceMatches;
	private HashListMap<Integer, Match> divisionMatches;
	/** Conference Areas
	 */
	private HashListMap<Match, Location> matchAreas;
	/**
	 * Arrival in epoch milliseconds; 0 means no arrival limit applied, including fixed matches and
	 * dropped arrivals.
	 */
	private HashMap<Match, Long> matchArrival;
	/**
	 * Each entry holds a clone of the arrival day's domain and the arrival time slot, so later
	 * changes to dayDomains do not alter it.
	 */
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableArrivalDayDomains;
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableDepartureDayDomains;
	private HashListMap<Category, Match> categoryMatches;
	private HashListMap<Match, Match> matchMatches;


	/** Fills match variables
	 * Will fix matches that are already scheduled
	 * @param findFixed
	 * @throws FailedSchedulingException 
	 */
	private void initMatchVariables(boolean findFixed, ProgressListener pl)
	throws FailedSchedulingException {

		int totalMatchLength = 0;
		teamMatches = new HashListMap<Team, Match>();
		teamMatchesOutOfSchedule = new HashListMap<Team, Match>();
		teamDependenceMatches = new HashListMap<TeamDependence, Match>();
		pseudoTeamMatches = new HashListMap<PseudoTeam, Match>();
		pseudoStageTeamMatches = new HashListMap<PseudoStageTeam, Match>();
		conferenceTeamMatches = new HashListMap<ConferenceTeam, Match>();
		matchMatches = new HashListMap<Match, Match>();
		conferenceRoundMatches = new HashListMap<Integer, Match>();
		playoffRoundMatches = new HashListMap<Integer, Match>();
		conferenceMatches = new HashListMap<Integer, Match>();
		divisionMatches = new HashListMap<Integer, Match>();
		categoryMatches = new HashListMap<Category, Match>();
		matchArrival = new HashMap<Match, Long>();
		matchAreas = new HashListMap<Match, Location>();
		matchDayDomains = new HashMap<Match, Domain>();
		locationVariableArrivalDayDomains = new HashMap<Variable, Tuple<Domain,Integer>>();
		locationVariableDepartureDayDomains = new HashMap<Variable, Tuple<Domain,Integer>>();
		
		fixed = new HashSet<Match>();
		beforeOpeningHours = new HashSet<Match>();
		jointMatches = new HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>>();
		sameDayMatches = new HashMatrix<Match, Object, List<Match>>();
		boolean debug = false;
		
		
		for( Category category : categories ) {
			RuleTemplate rt = category.getLocal(subcup, edition).getRuleTemplate();
			DataSet ds = getMatches.runQuery(subcup, edition, category);
			Setting lastMatchTime = rt.getRuleSetting(RuleTemplate.Settings.latestMatchtime);
			Setting earliestMatchTime = rt.getRuleSetting(RuleTemplate.Settings.earliestMatchTimes);
			TimeIntervals timeIntervals = rt.getTimeIntervals();
			Setting autoScheduleCategory = category.getSetting("AutoSchedule");
			Setting lastMatchTimeFixed = rt.getRuleSetting(RuleTemplate.Settings.latestMatchTimeFixed);

			
			while ( ds.next() ) {

				
				Stage stage = StageImpl.SQL.getEntity(ds.getInt("stageId"));
				RoundRankCategory rrc = null;
				// Size 0 marks a playoff row, and the stage is cast to PlayoffStage; any other
				// size is a division round.
				if(ds.getInt("size") == 0) {
					PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage, ds.getInt("rank"));
					rrc = new RoundRankCategory(prr, category);
				} else {
					int rank = getRoundRank(ds.getInt("rid"), rt.maintainRoundOrder() || rt.maintainRoundRank());
					if(ds.getInt("rid") == 8880277) {
						System.err.println(rank);
					}
					DivisionSize disi = new DivisionSize(stage, ds.getInt("size"));
					ConferenceRoundRank crr = new ConferenceRoundRank(disi,rank);
					rrc = new RoundRankCategory(crr, category);
				}
				
					// Antalet m\u00f6jliga dagar fr\u00e5n den h\u00e4r omg\u00e5ngen.
					List<EditionDay> mds = new ArrayList<EditionDay>(matchDays.get(rrc));
					ConferenceDayWrapper cdw = new ConferenceDayWrapper(ds.getInt("divisionId"), edition.getId());
					mds.removeAll(cdw.getTabuDays());
					
					Match match = (Match) ds.getEntity();
					categoryMatches.add(category, match);
					MatchVariables matchVariables = new MatchVariables(match);
					if(debug) {
						matchVariables.setScheduleChanges(changes);
					}
					int duration = 0;
					int resource = 1;
					boolean autoScheduleDay = ds.isTrue("autoSchedule");
					
					// A pending change overrides the stored flag: a cleared time forces auto
					// scheduling, and a new time uses that day's AutoSchedule setting (default
					// true).
					if(changes.isChanged(match)) {
						Date date = changes.getMatchTime(match);
						if(date == null) {
							autoScheduleDay = true;
						} else {
							EditionDay day = edition.getEditionDay(date);
							Setting s=day.getSetting("AutoSchedule");
							autoScheduleDay = s.isTrue(true);
						}
					}
					
					// Only matches with candidate days left, day auto scheduling on and category
					// auto scheduling on get free variables; all others go to the fixed branch.
					if(!((mds == null || mds.isEmpty() || !autoScheduleDay || autoScheduleCategory.isTrue(true) == false))) {
						// With findFixed set, auto-scheduled matches get no variables or
						// constraints here.
						if(!findFixed) {
						
						//Next we determine if we need to narrow our searchfield
						//If the participants of this match has an arrival constraint
						//that makes it arrive at a later date
						
						matchCategories.put(match, category);

					long arrivalTime = 0;
					long departureTime = 0;
					Team arrivalTeam = null;
					Team departureTeam = null;
					
					// Only real teams carry arrival and departure data; other BaseTeam kinds are
					// skipped.
					for( BaseTeam bt : getTeams(match)) {	
						if (!(bt instanceof Team)) {
							continue;
						}
						String methodName = getArrivalMethod(bt);
					// An unknown method name maps to ArrivalMethod.None.
					ArrivalMethod method=Util.toEnum(methodName, ArrivalMethod.None);
							if(edition.getEditionSettings().isArrivalInfoUsedInSchedule(method)) {
								// The delay is in minutes, so times 60 * 1000 gives milliseconds;
								// e.g. a 90 minute delay pushes arrival 5,400,000 ms later.
								long candidateArrival = getArrivalTime(bt) + edition.getEditionSettings().getArrivalDelay(method) * 60 * 1000;
								// The latest arrival among the teams wins, since the match cannot
								// start before everyone is there.
								if(candidateArrival > arrivalTime) {
									arrivalTime = candidateArrival;
									arrivalTeam = (Team) bt;
								}
									
								if(edition.getCup().getId() == 498208) {
									methodName=getArrivalMethod(bt);
									method = Util.toEnum(methodName, ArrivalMethod.None);
									// For boat arrivals in this cup, arrival is overwritten with
									// 13:00 on the first play day, even if a later time was found.
									if(method == ArrivalMethod.Boat) {
										EditionDay firstDay = edition.getPlayDays().get(0);
										Calendar beginningOfFirstDay = firstDay.getBeginningOfDay();
										beginningOfFirstDay.add(Calendar.HOUR_OF_DAY, 13);
										beginningOfFirstDay.add(Calendar.MINUTE, 0);
										arrivalTime = beginningOfFirstDay.getTimeInMillis();
									}
								}
							}
							
							methodName=getDepartureMethod(bt);
							method=Util.toEnum(methodName, ArrivalMethod.None);
							if(edition.getEditionSettings().isArrivalInfoUsedInSchedule(method)) {
								// Departure is moved earlier by the same delay used for arrival.
								long candidateDeparture = getDepartureTime(bt) - edition.getEditionSettings().getArrivalDelay(method) * 60 * 1000;
								// The earliest positive departure wins; 0 means no departure found
								// yet.
								if((candidateDeparture < departureTime || departureTime == 0) && candidateDeparture > 0) {
									departureTime = candidateDeparture;
									departureTeam = (Team) bt;
								}
							}
					}
					
					// Conflicting times keep the arrival and drop the departure, with a warning.
					if(departureTime > 0 && departureTime < arrivalTime) {
						Logga.Debug("Schedule", "Departure before Arrival for match:\n" + describeMatch(match));
						pl.message("Avresa innan ankomst", ProgressListener.ProgressPriority.Warning, 
						common.T.T("X: Y ankommer efter Zs avresa. Avresetiden kommer ignoreras!",niceMatch(match), niceTeam(arrivalTeam), niceTeam(departureTeam)), null);
						departureTime = 0;
					}
					
					if(arrivalTime > 0) {
						//Redefine arrivalTime to a EditionDay
						Calendar arrival = Util.createFromMillis(arrivalTime);
						Util.cleanSmallTimes(arrival);

						boolean removedDay = false;

						// Iterates over a copy because days are removed from mds inside the loop.
						// Days starting before the arrival day are dropped.
						for ( EditionDay day : new ArrayList<EditionDay>(mds)) {
							if (day.getBeginningOfDay().before(arrival)) {
								arrivalMatches.add(match);
								mds.remove(day);
							}
						}
						
						// If arrival removed every day, the edition day starting exactly on the
						// arrival day is used instead. The labeled break stops after the first
						// match.
						findDay: {
							if(mds.isEmpty()) {
								Logga.Debug("Schedule", "No editiondays remain after arrivalTime and before departure for match (first editionDay after arrival will be added):\n" + describeMatch(match));
								for ( EditionDay day : days) {
									if (day.getBeginningOfDay().equals(arrival)) {
										pl.message("Ankomsttid", ProgressListener.ProgressPriority.Warning, 
												common.T.T("X: {Y}s f\u00f6rsta match kommer att flyttas till den Z p.g.a sen ankomsttid",this.niceMatch(match), niceTeam(arrivalTeam),
														day.getDay() + "/" + day.getMonth()), null);
										mds.add(day);
										break findDay;
									}
								}	
							}
						}

					
												
						// Last resort: the first edition day is used and arrivalTime is reset to
						// 0, so no arrival constraint is imposed below.
						if(mds.isEmpty()) {
							Logga.Debug("Schedule", "Could not find editionDay after arrivalTime! (First editionday will be used) match: " + match.getId());
							for(EditionDay day : days) {
								arrivalTime = 0;
								mds.add(day);
								break;
							}
						}
					}
					
						
					matchVariables.createFreeVariables(store, dayLocationDomainSize, arenas);
					for( EditionDay day : mds) {
						// Records that this size has at least one free match on each candidate
						// day.
						hasFreeVariables.put(size, day, true);
					}
					try {
					// Duration is the stage's match length plus the pause. A missing setting shows
					// up as a NullPointerException and is reported as a settings error for the
					// stage and category.
					duration = (Integer) rt.getMatchLengths().getForStage(stage.getRank()) + rt.getPauseLength();
				} catch (NullPointerException e) {
					throw new FailedSchedulingException(common.T.T("Fel p\u00e5 inst\u00e4llningarna f\u00f6r matchl\u00e4ngd i X Y", stage.getNameString(), category.getShortName())
					, null, null, null, null);
				}
					
					Domain mdsDomain = getDomain(mds);
					matchDayDomains.put(match, mdsDomain);
					// The location variable may only take values from the remaining candidate
					// days.
					store.impose(new In(matchVariables.locationVariable, mdsDomain));
					
					// Only limits up to 24 hours (86,400,000 ms) are applied.
					if(lastMatchTime.hasValue() && lastMatchTime.getInt() <= 60 * 24 * 60 * 1000) {
						//TODO: FIXME: Take result from multiple EditionDays into consideration here
						

						int limit =Util.toInt(lastMatchTime.get()) / (60 * 1000);
						// Times before 08:00 count as after midnight; e.g. 01:00 gives 60 + 1440 =
						// 1500 minutes.
						if(limit < 480) {
							//After midnight play
							limit += 24 * 60;
						}
						// Without a fixed latest time, another full day (1440 minutes) of slack is
						// added.
						if(lastMatchTimeFixed.isTrue() == false) {
						//Latest matchTime is NOT set on the entire edition
						limit += 24 * 60;
						}
						// Offset so the limit is on the same scale as timeVariable; e.g. 22:00
						// gives 1320 + 10000 = 11320.
						limit += 10000;
					
						store.impose(new XlteqC(matchVariables.timeVariable, limit));

					}
					
					
					
					if(earliestMatchTime.hasValue()) {
						int limit = Util.toInt(earliestMatchTime.get()) / (60 * 1000);
						limit += 10000;
						matchLengths.add(limit);
						store.impose(new XgteqC(matchVariables.timeVariable, limit));
					}
					
					// The match must fall in at least one interval. An interval whose end is 0 or
					// less only sets a lower bound.
					if(!timeIntervals.getIntervals().isEmpty()) {
						ArrayList<PrimitiveConstraint> constraints = new ArrayList<PrimitiveConstraint>();
						for( TimeIntervals.TimeInterval interval : timeIntervals.getIntervals() ) {
							if(interval.to > 0) {
								
								XlteqC lt = new XlteqC(matchVariables.timeVariable, (int) (interval.to / (60 * 1000)) + 10000);
								XgteqC gt = new XgteqC(matchVariables.timeVariable, (int) (interval.from / (60 * 1000)) + 10000);
								constraints.add(new And(new PrimitiveConstraint[] {lt, gt}));
								
								
								
							} else {
								constraints.add(new XgteqC(matchVariables.timeVariable, (int) (interval.from / (60 * 1000))+ 10000));
							}
							matchLengths.add((int) (interval.from / (60 * 1000)) + 10000);
						}
						store.impose(new Or(constraints));
					}

					
					if(departureTime > 0) {
						//Redefine departureTime to a EditionDay
						Calendar departure = Util.createFromMillis(departureTime);
						EditionDay day = edition.getEditionDay(departure.getTime());
						//TODO: Remove day from effektivitet
						Domain departureDayDomain = dayDomains.get(day);
						if(departureDayDomain != null) {
							pl.message("Avresetid", ProgressListener.ProgressPriority.Information, 
									common.T.T("X: Y har en avresetid inlagd den Z kl. W", niceMatch(match), niceTeam(departureTeam), day.getDay() + "/" + day.getMonth(), Util.formatTime(departure)), null);
							long timeInMillis = departureTime;
							// Converts to minutes since the departure day's start plus 10000; e.g.
							// 15:00 gives 900 + 10000 = 10900.
							timeInMillis = timeInMillis - day.getDate().getTime();
							timeInMillis /= 60 * 1000;
							timeInMillis += 10000;
							int timeSlot = ((Long) timeInMillis).intValue();
							locationVariableDepartureDayDomains.put(matchVariables.locationVariable, Tuple.create(departureDayDomain.clone(), timeSlot ));

							
							// Every arena's domain is intersected with the departure day and
							// merged under the one time slot key. The result covers all location
							// values on that day.
							Map<Integer, Domain> domains = new HashMap<Integer, Domain>();
							for(Arena a : new HashSet<Arena>(locationArenas.flatValues())) {
								if(domains.containsKey(timeSlot)) {
									//Concat domains
									domains.get(timeSlot).addDom(departureDayDomain.intersect(locationDomains.get(a)));
								} else {
									domains.put(timeSlot, departureDayDomain.intersect(locationDomains.get(a)));
								}
							}
							
							for( Integer time : domains.keySet()) {
								Domain domain = domains.get(time);
							// On the departure day the match must start early enough to end by
							// departure; with slot 10900 and a 60 minute match it must start at
							// 10840 or earlier. departureTeam is never null here, because it is
							// set together with a positive departureTime.
							store.impose(
								new IfThen(
									"DEPARTURETIME_" + niceTeam(departureTeam) + " (" + departureTeam.getSubPostWrapper().getParent().getRegistrationNumber()+ ") avresetid: " + departure.getTime(),
										new In(matchVariables.locationVariable, domain ),
										new XlteqC(matchVariables.timeVariable, time - getMatchLength(match))
									)
								);
								}


						}
					}
					
					
					
					
					
					if(arrivalTime > 0) {
						//Redefine arrivalTime to a EditionDay
						Calendar arrival = Util.createFromMillis(arrivalTime);
						EditionDay day = edition.getEditionDay(arrival.getTime());
						Domain arrivalDayDomain = dayDomains.get(day);
						if(arrivalDayDomain != null) {
							pl.message("Ankomsttid", ProgressListener.ProgressPriority.Information, 
									common.T.T("X: Y har en ankomsttid inlagd den Z kl. W", niceMatch(match), niceTeam(arrivalTeam), day.getDay() + "/" + day.getMonth(), Util.formatTime(arrival)), null);
							long timeInMillis = arrivalTime;
							// Same conversion as for departure, relative to the arrival day.
							timeInMillis = timeInMillis - day.getDate().getTime();
							timeInMillis /= 60 * 1000;
							timeInMillis += 10000;
							
							int timeSlot = ((Long) timeInMillis).intValue();
							locationVariableArrivalDayDomains.put(matchVariables.locationVariable, Tuple.create(arrivalDayDomain.clone(), timeSlot ));

							
							Map<Integer, Domain> domains = new HashMap<Integer, Domain>();
							for(Arena a : new HashSet<Arena>(locationArenas.flatValues())) {
								if(domains.containsKey(timeSlot)) {
									//Concat domains
									domains.get(timeSlot).addDom(arrivalDayDomain.intersect(locationDomains.get(a)));
								} else {
									domains.put(timeSlot, arrivalDayDomain.intersect(locationDomains.get(a)));
								}
							}
							
							for( Integer time : domains.keySet()) {
								Domain domain = domains.get(time);
								// On the arrival day the match may not start before the arrival
								// slot. Other days were already removed from mds.
								store.impose(
										new IfThen(
											"ARRIVALTIME",
												new In(matchVariables.locationVariable, domain),
												new XgteqC(matchVariables.timeVariable, time)
											)
										);
								}


						}
					}
					
					
					matchArrival.put(match, arrivalTime);

					
					// Location values in the taboo domain are never allowed.
					store.impose(new Not("TABOO",new In(matchVariables.locationVariable, taboo)));
					
					// Arenas barred for this category are excluded only if they have a location
					// domain.
					for( Arena a : categoryTaboos.get(category) ) {
						if(locationDomains.containsKey(a)) {
							String fmt = edition.getCup().getFormats().format("<*'arena_simple'*>");
							String string = String.format("CATEGORY_TABOO: %s may not play in %s", category.getNameString(), a.getName().format(fmt));
							store.impose(
									new Not(string
											,new In(matchVariables.locationVariable, locationDomains.get(a))));
							
						}
					}
						}
					} //endif AutoSchedule for category
					else {
						matchArrival.put(match, 0L);
						// Detta betyder att matchen redan \u00e4r schemalagd men av n\u00e5gon anledning inte l\u00f6st.
						// Registrera som fixed match.
						Location matchLocation = changes.getHashedMatchLocation((Match) ds.getEntity(), edition);
						if(matchLocation != null) {
							if(!locationDomains.containsKey(matchLocation)) {
								System.err.println("COuld not find domain for " + matchLocation.getName().get("name"));
								matchLocation = null;
							}
						}
						// Matches without a usable location get no variables and stay out of
						// matches. Under the lodging schedule only their area and match
						// dependencies are recorded.
						if(matchLocation == null || (!locationDomains.containsKey(matchLocation))) {
							if(!findFixed) {
								for(BaseTeam bt : getTeams(match)) {
									if(bt instanceof Team) {
										teamMatchesOutOfSchedule.add((Team) bt, match);
									}
								}
							}
							
							// Shoot, none or invalid location used.
							// So just add the dependencies
							
							if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
								match = (Match) ds.getEntity();
								for( BaseTeam bt : getTeams(match)) {
									if(bt instanceof PseudoTeam) {
										Location area = new ConferenceAreaWrapper((Conference) ((PseudoTeam) bt).getPseudoDivision()).getArea();
										if(area == null) {
											continue;
										}
										matchAreas.add(match, area);

									} else if(bt instanceof MatchTeam) {
										addToMatchMatches(((MatchTeam) bt).getMatch(), match);
									} 
								}
								
								for(Match m : getMatchTeams(match)) {
									addToMatchMatches((Match) m, match);
								}
							}
							
							continue;
						}
						
						
						Date date = changes.getHashedMatchTime((Match) ds.getEntity(), edition);
						EditionDay day = edition.getEditionDay(date);
						match = (Match) ds.getEntity();
					long timeInMillis = date.getTime();
					duration = (Integer) rt.getMatchLengths().getForStage(stage.getRank()) + rt.getPauseLength();

					//Rule out time slots that are before opening hours they do not fit in schedule anyway
					OpeningHours openingHours = ((Arena) matchLocation).getOpeningHours();
					long openTime = openingHours.getOpeningTimeInMillis(day);
					// On a closed day the opening time becomes 24 hours, so any time counts as
					// before opening hours.
					if(openingHours.isClosed(day)) {
						//Well it will never fit now will it.
						openTime = 24 * 60 * 60 * 1000;
					}

					timeInMillis = timeInMillis - day.getDate().getTime();
					// Such a match is flagged but still fixed at its time.
					if(timeInMillis < openTime) {
						//MATCH CAN NOT FIT IN SCHEDULE
						beforeOpeningHours.add(match);
					}


					timeInMillis /= 60 * 1000;
					timeInMillis += 10000;
					
					
					int time = ((Long) timeInMillis).intValue();
					// The fixed location value is the smallest value valid for both this arena and
					// this day.
					int notInDays = locationDomains.get(matchLocation).intersect(dayDomains.get(day)).min();

					
					
					String name = "fixedMatch_" + match.getId();
					Context context = Context.getContext();
					if(context instanceof DeveloperClientContext) {
						
						name = "fixedMatch_" + match.getMatchNumber().getMatchNr();
					}
					matchVariables.createFixedVariables(store, time, notInDays, arenas);

					fixed.add(match);

					// Removes the 10000 offset; e.g. slot 10870 gives 870, which is 14:30.
					int level = time - 10000;
					floatingGroundVariables.put(matchVariables.locationVariable,level);

					}
					
					
					
					// Only matches that got a time variable are registered and counted toward
					// totalMatchLength.
					if(matchVariables.timeVariable != null) {
						matchLengths.add(duration);
						totalMatchLength += duration;
						matchVariables.setDuration(duration);
						matchVariables.setResources(resource);
						
						matches.put(match, matchVariables);	
						
						if(!findFixed) {
							for(BaseTeam bt : getTeams(match)) {
								if(bt instanceof Team) {
									teamMatches.add((Team) bt, match);
									List<TeamDependence> tds = TeamDependenceImpl.byTeam((Team) bt);
									for(TeamDependence td : tds) {
										teamDependenceMatches.add(td, match);
									}
								} else if(bt instanceof PseudoTeam) {
									pseudoTeamMatches.add((PseudoTeam) bt, match);
									if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
										Location area = new ConferenceAreaWrapper(ConferenceImpl.SQL.getEntity(((PseudoTeam) bt).getPseudoDivision())).getArea();
										// Skips only this team's area; the remaining teams are
										// still processed.
										if(area == null) {
											continue;
										}
										matchAreas.add(match, area);
									}
								} else if(bt instanceof PseudoStageTeam) {
									pseudoStageTeamMatches.add((PseudoStageTeam) bt, match);
								} else if(bt instanceof MatchTeam) {
									addToMatchMatches(((MatchTeam) bt).getMatch(), match);
								} else if(bt instanceof ConferenceTeam) {
									conferenceTeamMatches.add((ConferenceTeam) bt, match);
								}
							}
							
							for(Match m : getMatchTeams(match)) {
								addToMatchMatches((Match) m, match);
							}
							
							
							divisionMatches.add(ds.getInt("divisionId"), match);
							if(ds.getInt("size") > 0) {
								conferenceRoundMatches.add(ds.getInt("roundId"), match);
								conferenceMatches.add(ds.getInt("divisionId"), match);
								if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
									Location area = new ConferenceAreaWrapper(ConferenceImpl.SQL.getEntity(ds.getInt("divisionId"))).getArea();
									// Nothing follows in the loop body, so continue only skips
									// recording the area.
									if(area == null) {
										continue;
									}
									matchAreas.add(match, area);
								}
							} else if(stage instanceof PlayoffStage) {
								playoffRoundMatches.add(ds.getInt("roundId"), match);
							}
						}
					}
				
				}
			// Progress advances once per category, not per match.
			pl.work(1);
			
		}
	}

}
