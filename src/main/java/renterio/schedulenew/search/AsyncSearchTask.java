/*
 * Reads a free-text search string and fills a combo viewer with result entries for it. runTask
 * tries its interpretations in a fixed order: a "kl HH:MM" time, a 6-8 digit match number, a
 * numeric referee id or group, a referee id range, and finally, for queries longer than two
 * characters, a general text search. The time and match-number steps return early only when they
 * find matches. runFinished hands the shared results list to the viewer. The constructor disables
 * the combo until that point, and setQuery must be called before the task runs because runTask
 * trims the query.
 */
package renterio.schedulenew.search;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;
import common.search.Search;
import common.search.SearchData;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Team;
import modules.lodging.impl.LodgingImpl;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;

import renterio.LoadingSpinner;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;

public class AsyncSearchTask extends AsyncTask {

	/**
	 * LIKE with the query followed by a percent sign gives a prefix match on the match number; a
	 * match with no schedule entity sorts as start time 0 and so comes first.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static Query getMatches = new Query(AsyncSearchTask.class, 0,
				"SELECT m.* FROM cm.entityView_matches AS m, cm.matchNumbers AS mn," +
						"			cm.rounds AS r, cm.divisions AS d" +
						"	WHERE mn.matchId = m.id AND m.roundId = r.id AND" +
						"		r.divisionId = d.id AND" +
						"		d.editionId = %d AND" +
						"		d.subcupId = %d AND" +
						"		mn.matchNumber LIKE '%s%%'" +
						"		ORDER BY COALESCE((SELECT starttime FROM sched.scheduleEntities WHERE entityId = m.id),0)"
				);
	
	/**
	 * DISTINCT ON combined with ordering by location and then start time yields, for each
	 * location, the earliest match starting at or after the given time.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static Query getMatchesAfter = new Query(AsyncSearchTask.class, 1,
				"SELECT DISTINCT ON (se.locationId) m.* FROM cm.entityView_matches AS m, cm.matchNumbers AS mn," +
						"			cm.rounds AS r, cm.divisions AS d, sched.scheduleEntities AS se" +
						"	WHERE mn.matchId = m.id AND m.roundId = r.id AND" +
						"		r.divisionId = d.id AND" +
						"		d.editionId = %d AND" +
						"		d.subcupId = %d AND" +
						"		m.id = se.entityId AND" +
						"		se.starttime >= %d" +
						"		ORDER BY se.locationId, se.starttime ASc "
				);
	
	private ComboViewer viewer;

	private List<MatchTableContent> results = new ArrayList<MatchTableContent>();

	private String query;
	private SelectionHandler sh;
	private LoadingSpinner spinner;
	
	public AsyncSearchTask(ComboViewer viewer, SelectionHandler sh) {
		super(1000);
		this.viewer = viewer;
		viewer.getControl().setEnabled(false);
		this.sh = sh;
	}
	
	public void setSpinner(LoadingSpinner spinner) {
		this.spinner = spinner;
	}


	@Override
	protected void updateGUI() {
		Logga.Debug("Search", "Ending single search");
	}

	@Override
	protected void runFinished() {
		Logga.Debug("Search", "Ending complete search");
		viewer.setInput(results);
		ViewerHandler.select(viewer);
		// A single result leaves the combo disabled; zero or several results enable it.
		if(results.size() == 1) {
			viewer.getControl().setEnabled(false);
		} else {
			viewer.getControl().setEnabled(true);
		}
		
		if(spinner != null) {
			spinner.setVisible(false);
		}
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	protected void runTask() {
		// Results from the previous run are dropped first, so an empty query finishes with an
		// empty list.
		results.clear();
		query = query.trim();
		if(query.isEmpty()) {
			return;
		}
		

		// Accepts "kl 14:30" or "kl14:30"; the last five characters are the time. That time is set
		// on today's date, keeping the current seconds, then moved back one minute, so 14:30 at 45
		// seconds searches from 14:29:45.
		if(query.matches("kl\\s?\\d\\d:\\d\\d")) {
			String time = query.substring(query.length() -5, query.length());
			Calendar calendar = Util.createFromMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, Util.toInt(time.substring(0,2)));
			calendar.set(Calendar.MINUTE, Util.toInt(time.substring(3,5)));
			calendar.add(Calendar.MINUTE,-1);
			List<Match> matches = getMatchesAfter.getEntities(Match.class, sh.getEdition(), sh.getSubCup(),
					calendar.getTimeInMillis());
			if(matches.size() > 0) {
				results.add(new MatchListResult("Matcher efter kl "+time, matches));
				return;
			}
		}
		
		// Six to eight digits are tried as a match-number prefix before being read as a referee
		// id.
		if(query.matches("\\d{6,8}")) {
			List<Match> matches = getMatches.getEntities(Match.class, sh.getEdition(), sh.getSubCup(),
					query);
			
			if(matches.size() > 0 ) {
				results.add(new MatchListResult("Matcher på "+query, matches));
				return;
			}
		}
		
		// matches() must cover the whole string, so this accepts digits only; the query is tried
		// first as a referee id and then as a referee group id.
		if(query.matches("^\\d{1,11}")) {
			int id = Util.toInt(query.split("\\s")[0]);
			Referee referee = RefereeImpl.byId(""+id, sh.getEdition(), sh.getSubCup());
			if(referee != null) {
				results.add(new RefereeSearchResult(referee));
			} else {
				List<Referee> referees = RefereeImpl.byGroupId(id, sh.getEdition(), sh.getSubCup());
				if(!referees.isEmpty()) {
					results.add(new RefereesSearchResult("Grupp "+id, referees, sh.getEdition(), sh.getSubCup()));
				}
			}
		} else if(Util.isRange(query.split("\\s")[0])) {
			List<Integer> range = Util.toRange(query.split("\\s")[0]);
			List<Referee> referees = new ArrayList<Referee>();
			for(int id: range) {
				Referee referee = RefereeImpl.byId(""+id, sh.getEdition(), sh.getSubCup());
				if(referee != null) {
					referees.add(referee);
				}
			}
			// A range that finds exactly one referee is shown as a single-referee result.
			if(referees.size() ==1) {
				results.add(new RefereeSearchResult(referees.get(0)));
			} else if(!referees.isEmpty()) {
				results.add(new RefereesSearchResult(query.split("\\s")[0], referees, sh.getEdition(), sh.getSubCup()));
			}
		}
		
		if(query.length() > 2) {
			SearchData data = Search.generateSearchData(sh.getEdition(), sh.getSubCup(), sh.getCup().getDefaultLanguage(), query);
			// Name, category, location and referee results are added only when no earlier step
			// produced a result.
			if(results.isEmpty()) {
				for(NameClub nc: data.getNameClubs()) {
					List<Team> allTeams = nc.getTeams(true);
					// A club with exactly one team in total is shown only as that team.
					if(allTeams.size() == 1) {
						results.add(new TeamResult(allTeams.get(0)));
						continue;
					}
					if(!allTeams.isEmpty()) {
						List<Team> teams = data.getTeams(nc);
						// With exactly one matching team, the team is listed before its club;
						// otherwise the club entry comes first and is followed by any matching
						// teams.
						if(teams.size() != 1) {
							results.add(new NameClubResult(nc));
						}
						if(!teams.isEmpty()) {
							for(Team team:teams) {
								results.add(new TeamResult(team));
							}
						}
						if(teams.size() == 1) {
							results.add(new NameClubResult(nc));
						}
					}
				}


				if(data.hasCategory()) {
					results.add(new CategorySearchResult(data.getCategory(), sh.getEdition(), sh.getSubCup()));
				}

				for(Location location: data.getLocations()) {
					if(location.supportsFeature(Capability.Feature.Arena)) {
						List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class, sh.getEdition());
						if(!arenas.isEmpty()) {
							boolean found = false;
							// One arena gives just that arena. Several arenas with a searched
							// index give each arena whose index matches plus the whole location.
							// Anything else gives the location followed by every one of its
							// arenas.
							if(arenas.size() == 1) {
								found =true;
								results.add(new ArenaResult(arenas.get(0), 
										sh.getEdition(), sh.getSubCup()));
							} else if(data.hasIndex()) {
								for(Arena a: arenas) {
									if(a.getIndex() == data.getIndex()) {
										results.add(new ArenaResult(a, 
												sh.getEdition(), sh.getSubCup()));
										results.add(
												new ArenaLocationResult(location, 
														sh.getEdition(), sh.getSubCup()));
										found = true;
									}
								}
							}
							if(!found) {
								results.add(
										new ArenaLocationResult(location, 
												sh.getEdition(), sh.getSubCup()));
								for(Arena arena: arenas) {
									results.add(new ArenaResult(arena, 
											sh.getEdition(), sh.getSubCup()));

								}

							}
						}
					}
					if(location.supportsFeature(Capability.Feature.Lodging)) {
						List<LodgingImpl> lodgings = location.getChildren(LodgingImpl.class, sh.getEdition());
						if(!lodgings.isEmpty()) {
							// Only the location's first lodging becomes a result.
							results.add(new LodgingResult(lodgings.get(0), sh.getEdition()));
						}
					}
				}
				for(Referee referee: data.getReferees()) {
					results.add(new RefereeSearchResult(referee));
				}
			}
			// This step runs even when earlier steps filled the results: a single probable date is
			// applied to every result, and a day entry is then added for it.
			if(data.getProbableDates().size() ==1) {
				for(MatchTableContent ssr:results) {
					ssr.setEditionDay(data.getProbableDates().get(0));
				}
				results.add(new DaySearchResult(data.getProbableDates().get(0), sh.getSubCup()));
			}

		}
	}

}
