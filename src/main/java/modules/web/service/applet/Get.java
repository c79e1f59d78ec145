/*
 * Answers applet list requests for the mobile named by the id parameter, reading cup, edition and
 * location from that mobile's lease and choosing what to list from the type parameter. Each branch
 * appends nodes under a Things root: cups, editions or arenas with the leased one marked selected,
 * the day's matches at the leased arena, or referees of a match. The match listing shifts the
 * clock into the cup's time zone, runs the uncached getMatches query, and renders each match with
 * labels, results, penalties and rule flags. Demo leases with no matches get sample matches
 * instead. getCachedMatches offers the same time-shifted query to other callers.
 */
package modules.web.service.applet;

import common.Util;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.Taints;
import common.name.Name;
import common.name.NameCache;
import common.tree.TreeNode;

import db.DataSet;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Lease;
import modules.common.iface.Location;
import modules.common.impl.DeviceImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.MobileImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class Get implements Service {
	/**
	 * Referees assigned to a match through the referee-match relation, with the match id as
	 * argument. Results are cached and invalidated by referee or general taints.
	 */
	@Cached({Taints.referee, Taints.general})
	private final static Query getReferees = new Query(Get.class, 1, "SELECT r.* " +
			"FROM cm.entityView_referees AS r, cm.rel_refereeMatches AS rm\n" +
			" WHERE r.id = rm.refereeId AND rm.matchId = %d");
	/**
	 * Looks up one referee by edition id and referee number; the number is inserted as a quoted
	 * string.
	 */
	private final static Query getReferee = new Query(Get.class, 2, "SELECT r.* " +
			"FROM cm.entityView_referees AS r " +
			"	WHERE editionid = %d AND refereenr = '%s'");
	private WebRequest wr;
	/**
	 * Shared across requests. SimpleDateFormat is not thread-safe, so its use below locks on it.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("HH:mm");
	
	private static String translate(Referee.RefereePositions position) {
		return position.description();
	}

	public Get(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		// Precondition: id names a mobile with a lease, since the result is cast and dereferenced
		// without checks. Every branch reads from this lease.
		MobileImpl mobile = (MobileImpl)DeviceImpl.SQL.getEntity(params.get("id"));
		Lease l = mobile.lease();
		String type = params.get("type");
		TreeNode parent = resp.root.addChild("Things");
		// The cup window runs from today to two months ahead minus a week, e.g. from 10 March to 3
		// May.
		java.util.Calendar limit = Util.createFromDate(new java.util.Date());
		java.util.Calendar today = Util.createFromDate(new java.util.Date());
		limit.add(java.util.Calendar.MONTH, 2);
		limit.add(java.util.Calendar.DAY_OF_YEAR, -7);

		if(type.equals("cup")) {			
			// Leasecupen först, sedan democupen
			Cup cup = l.getCup();
			List<Cup> cups = CupImpl.SQLAll.getEntities(Cup.class);
			Cup demo = EntityFactory.get(12185836, CupImpl.class);
			// Both cups are removed before being put back at the front, so neither appears twice.
			// With no leased cup, the demo cup leads the list.
			cups.remove(cup);
			cups.remove(demo);
			cups.add(0, demo);
			if(cup != null) cups.add(0, cup);
			
			for(Cup c : cups) {
				if(c.getLatestEdition() == null) continue;	// Not yet edition created.
				List<EditionDay> days = c.getLatestEdition().getPlayDays();
				if(days.isEmpty()) continue;
				EditionDay firstDay = days.get(0);
				EditionDay lastDay = days.get(days.size()-1);
				
				// The two listed cup ids are always shown. Any other cup is shown only when its
				// first play day is before the window limit and its last play day is after today,
				// e.g. play days 1 to 5 May show on 10 March, since 1 May is before the 3 May
				// limit.
				if(c.getId() == 250117 || c.getId() == 12185836 ||
						(firstDay.getBeginningOfDay().before(limit) && lastDay.getBeginningOfDay().after(today))) {
					TreeNode n = parent.addChild("Cup");
					n.setAttribute("id", c.getId());
					TreeNode labels = n.addChild("labels");
					// Sports are gathered from every edition's subcups. A single sport is shown by
					// name; otherwise the label is a count such as "2 sporter".
					HashSet<Sport> sports = new HashSet<Sport>();
					for(Edition e : c.getEditions()) {
						for(SubCup sc : e.getSubCups())
							sports.add(sc.getSport());
					}
					TreeNode label = labels.addChild("name");
					label.setContent(c.getName().get("name"));
					label = labels.addChild("sport");
					if(sports.size() == 1) label.setContent(sports.iterator().next().getName().get("name"));
					else label.setContent(sports.size() + " sporter");
					if(c.equals(cup))
						n.setAttribute("selected", "true");
				}
			}
			
		} else if(type.equals("edition")) {
			Edition edition = l.getEdition();
			Cup cup = l.getCup(); 
			// Lists every edition of the leased cup and marks the lease's own edition.
			List<Edition> editions = EditionImpl.getByCup.getEntities(Edition.class, cup);
			for(Edition e : editions) {
				TreeNode n = parent.addChild("Edition");
				n.setAttribute("id", e.getId());
				n.setAttribute("label", e.getName().get("name"));
				if(e.equals(edition)) {
					n.setAttribute("selected", "true");
				}
			}
			
		} else if(type.equals("arena")) {
			// The leased location is taken to be an arena. The listed arenas belong to the leased
			// edition and its cup.
			Arena arena = (Arena)l.getLocation();
			Edition edition = l.getEdition(); 
			List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, edition.getCup(), edition);
			// Orders by name, then parent index, then index, so arenas with the same name still
			// get a fixed order, e.g. two "Pitch 1" arenas sort by their parents' positions.
			Collections.sort(arenas, new Comparator<Arena>() {
				@Override
				public int compare(Arena o1, Arena o2) {
					String name1 = o1.getName().get("name");
					String name2 = o2.getName().get("name");
					int result = name1.compareTo(name2);
					if (result == 0) {
						result = o1.getParentIndex() - o2.getParentIndex();
						if (result == 0) {
							return o1.getIndex() - o2.getIndex();
						} else {
							return result;
						}
					} else {
						return result;
					}
				}

			});
			for(Arena a : arenas) {
				TreeNode n = parent.addChild("Arena");
				n.setAttribute("id", a.getId());
				Name name = a.getName();
				// setFormats returns the name to use, so it is reassigned before the label is
				// formatted with the cup's arena_simple format.
				name = name.setFormats(edition.getCup().getFormats());
				n.setAttribute("label", name.formatText("<*'arena_simple'*>"));
				if(a.equals(arena)) n.setAttribute("selected", "true");
			}
			
		} else if(type.equals("match")) {
			// Moves now by the cup zone's offset minus the server default zone's offset, so t read
			// in the server zone shows the cup's wall-clock time, e.g. a cup at UTC+3 with the
			// server at UTC+1 adds two hours.
			long t = System.currentTimeMillis();
			TimeZone tz = l.getCup().getTimeZone();
			TimeZone swe = TimeZone.getDefault();
			long offset1 = tz.getOffset(t); 
			long offset2 = swe.getOffset(t);
			long diff = offset1 - offset2;
			t += diff;
			// The linked set drops a match found through both the leased location and a related
			// one.
			Set<CachedMatch> matchset = new LinkedHashSet<CachedMatch>();
			matchset.addAll(MatchCache.me().readMatches(getMatches.runQuery(l.getLocation(), t-5*hours)));
			
			for (Location l2 : getRelatedLocations(l.getLocation())) {
				matchset.addAll(MatchCache.me().readMatches(getMatches.runQuery(l2, t-5*hours)));				
			}			
				
			List<CachedMatch> matches = new ArrayList<CachedMatch>(matchset);
			Collections.sort(matches, new Comparator<CachedMatch>() {
				@Override
				public int compare(CachedMatch o1, CachedMatch o2) {
					return Long.compare(o1.getStartTime(), o2.getStartTime());
				}
			});
			
			// Team names are resolved in Swedish through the name cache, using the match name
			// formats for the home and away source.
			Language lang = LanguageImpl.getByCode.getEntity("sv");
			NameCache names = NameCache.me();
			// Demo leases with no matches get three sample matches. They are configured from the
			// first subcup, its tournament's first lot category, and that category's rule
			// template, which gives the period count and the card, green card and assist flags.
			if(matches.isEmpty() && l.isDemo()) {
				Edition e = l.getEdition();
				SubCup sc = e.getSubCups().get(0);
				boolean basketball = sc.getSport().isBasket();
				Category c = TournamentImpl.get(l.getEdition(), sc).getLotCategories().get(0);
				RuleTemplate r =c.getLocal(sc, e).getRuleTemplate();
				createDemoMatches(parent, basketball, r.getPeriodCount(), r.registerCards(), r.registerGreenCards(), r.registerAssists());
			}
			// tmp records that a select flag was already given, so only the first match that is
			// neither finished nor live is preselected.
			boolean tmp = false;
			for(CachedMatch match : matches) {
				TreeNode n = parent.addChild("Match");
				n.setAttribute("id", match.getMatchId());
				n.setAttribute("nbr", match.getMatchNr().getMatchNr());
				if (match.getSubCup().getSport().isBasket()) n.setAttribute("basketball", "true");
				if (match.getRuleTemplate().getWinBy() == RuleTemplate.WinBy.periods)
					n.setAttribute("winByPeriods", "true");
				String homeName = names.getName(match.getMatchId(), MatchImpl.class, 
						lang.getId(), "<*'baseTeam_simple' format='source(home)'*>");
				String awayName = names.getName(match.getMatchId(),
						MatchImpl.class, lang.getId(), "<*'baseTeam_simple' format='source(away)'*>");

				// Double quotes are stripped from team names before they go into labels and
				// attributes.
				homeName = homeName.replaceAll("\"", "");
				awayName = awayName.replaceAll("\"", "");
				
				TreeNode labels = n.addChild("labels");
				TreeNode label = labels.addChild("nbr");
				label.setContent(match.getMatchNr().getMatchNr());
				label = labels.addChild("l");
				synchronized (df) {
					label.setContent(df.format(new java.util.Date(match.getStartTime())));
				}
				label = labels.addChild("l");
				label.setContent("H: "+homeName);
				label = labels.addChild("l");
				label.setContent("B: "+awayName);
				TreeNode home = n.addChild("home");
				TreeNode away = n.addChild("away");
				home.setAttribute("name", homeName);
				away.setAttribute("name", awayName);
				n.setAttribute("numberOfPeriods", ""+match.getOrdinaryPeriodCount());
				// Matches that are playoffs or cannot end in a tie get a playoff flag, except in
				// the two listed cups.
				if(l.getCup().getId() != 4059843 && l.getCup().getId() != 5078267 && (match.isPlayoff() ||
						!match.canTie()))
					n.setAttribute("playoff", "true");
				
				// Confirmed penalties for each side become s entries with shirt number and actor,
				// under an ssps node that is added only when either side has one.
				List<TournamentPenalty> htps = TournamentPenaltyImpl.getConfirmedPenalties(match.getMatch(), Goal.Actor.home);
				List<TournamentPenalty> atps = TournamentPenaltyImpl.getConfirmedPenalties(match.getMatch(), Goal.Actor.away);
				if(!htps.isEmpty() || !atps.isEmpty()) {
					TreeNode suspensions = n.addChild("ssps");
					for(TournamentPenalty penalty : htps) {
						TreeNode suspension = suspensions.addChild("s");
						suspension.setAttribute("shirtNr", ""+penalty.getShirtNbr());
						suspension.setAttribute("actor", "home");
					}
					for(TournamentPenalty penalty : atps) {
						TreeNode suspension = suspensions.addChild("s");
						suspension.setAttribute("shirtNr", ""+penalty.getShirtNbr());
						suspension.setAttribute("actor", "away");						
					}
				}
				// Referee positions from the rule template are listed only for cups with one of
				// these three alpha names, and only when the template defines some.
				if(l.getCup().getAlphaName().equals("gothia") || l.getCup().getAlphaName().equals("gothiacupchina") || l.getCup().getAlphaName().equals("sifc")) {
					List<Referee.RefereePositions> positions = match.getRuleTemplate().getRefereePositions();
					if (!positions.isEmpty()) {
						TreeNode refs = n.addChild("refs");
						for (Referee.RefereePositions p : positions) {
							refs.addChild("r")
							.setAttribute("position", translate(p));
						}
					}					
				}
				
				if(match.registerCards()) {
					n.setAttribute("cards", "true");
				}
				if(match.registerGreenCards()) {
					n.setAttribute("greenCards", "true");
				}
				if(match.registerAssists()) {
					n.setAttribute("assists", "true");
				}
				// Finished matches carry final results and a tick image, and live ones the current
				// period and results. Of the rest, only the first upcoming match is selected.
				if(match.isFinished()) {
					n.setAttribute("finished", "true");
					n.setAttribute("image", "/tick.png");
					label = labels.addChild("result");
					label.setContent(match.getHomeResult()+" - "+ match.getAwayResult());
					home.setAttribute("result", match.getHomeResult());
					away.setAttribute("result", match.getAwayResult());
				} else if (match.isLive()) {
					n.setAttribute("started", "true");
					label = labels.addChild("result");
					MatchTimeWrapper mtw = new MatchTimeWrapper(match.getMatch());
					List<BaseEvent> events = mtw.getEvents();
					// The current period is that of the last recorded event, or 0 when there are
					// no events.
					int period = 0;
					if(!events.isEmpty()) {
						period = events.get(events.size()-1).getPeriod();
					}
					n.setAttribute("period", period+"");
					label.setContent(match.getHomeResult()+" - "+ match.getAwayResult());
					home.setAttribute("result", match.getHomeResult());
					away.setAttribute("result", match.getAwayResult());
					
					// When a match is won by periods, the live result is the score in the current
					// period, with "0" when the array is too short, e.g. period 2 with two entries
					// gives "0". Otherwise it is the total score.
					if (match.getRuleTemplate().getWinBy() == RuleTemplate.WinBy.periods) {
						if (match.getHomePeriodResults().length > period) {
							home.setAttribute("liveResults",match.getHomePeriodResults()[period]);
						} else {
							home.setAttribute("liveResults","0");
						}
						if (match.getAwayPeriodResults().length > period) {
							away.setAttribute("liveResults",match.getAwayPeriodResults()[period]);
						} else {
							away.setAttribute("liveResults","0");
						}
					} else {
						home.setAttribute("liveResult", match.getHomeResult());
						away.setAttribute("liveResult", match.getAwayResult());
					}
					
				} else if (!tmp){
					n.setAttribute("select", "true");
					tmp = true;
				}
			}
		} else if (type.equals("referee")) {
			String mid = params.get("mid");
			// A single referee is returned only when rnr is given and matches a referee number in
			// the match's edition; otherwise Things stays empty.
			if (params.containsKey("rnr")) {
				Match m = MatchImpl.SQL.getEntity(Util.toInt(mid));
				Referee r = getReferee.getEntity(m.getEdition(), params.get("rnr"));
				if (r != null) {
					TreeNode ref = parent.addChild("Referee");
					ref.setAttribute("nr",r.getRefereeNr());
					ref.setAttribute("name",r.getName().get("name"));
				}
			}
		} else if (type.equals("referees")) {
			String mid = params.get("mid");
			// Lists every referee assigned to the match given by mid, with id and display name.
			List<Referee> refs = getReferees.getEntities(Referee.class, Util.toInt(mid));
			
			for (Referee r : refs) {
				TreeNode ref = parent.addChild("Referee");
				ref.setAttribute("id",r.getId());
				ref.setAttribute("label",r.getName().get("name"));
			}
		}

	}

	/**
	 * The id check and the children both come from location.getLocation(). When its id is one of
	 * these three, the list holds all of its arena children; otherwise the list is empty. Any
	 * repeat of the leased location is dropped by the caller's set.
	 */
	private List<Location> getRelatedLocations(Location location) {
		List<Location> list = new ArrayList<Location>();
		
		if (location.getLocation().getId() == 3037045) {
			list.addAll(location.getLocation().getChildren(ArenaImpl.class));
		}
		if (location.getLocation().getId() == 3036802) {
			list.addAll(location.getLocation().getChildren(ArenaImpl.class));
		}
		if (location.getLocation().getId() == 7871050) {
			list.addAll(location.getLocation().getChildren(ArenaImpl.class));
		}
			
		return list;
	}

	private static long hours = 1000*60*60l;
	/**
	 * Not cached, so each call sees current match state. The first argument is the arena id and
	 * the second a millisecond time, already moved back five hours. Its dayId is compared with the
	 * dayId of each start time after that too is moved back five hours.
	 */
	@NoCache private final static Query getMatches = new Query(Get.class, 456546, 
			"SELECT * FROM cash.matches \n" +
			"\tWHERE arenaId = %d \t\n" +
			"\t\tAND get_dayId(startTime/1000-60*60*5) = get_dayId(%d/1000) " +
			"\tORDER BY startTime ASC\n");
	
	
	/**
	 * Runs the same time-shifted query as the match branch of service, for one location and
	 * without related arenas, and returns the raw rows.
	 */
	public static DataSet getCachedMatches(Location l) {
		long t = System.currentTimeMillis();
		TimeZone tz = l.getCup().getTimeZone();
		TimeZone swe = TimeZone.getDefault();
		long offset1 = tz.getOffset(t); 
		long offset2 = swe.getOffset(t);
		long diff = offset1 - offset2;
		t += diff;
		DataSet ds = getMatches.runQuery(l, t-5*hours);
		return ds;
	}
	
	/**
	 * Adds three sample matches under node: a finished 5 - 3 match at 09:00, a selected unstarted
	 * group match at 10:00 and an unstarted playoff at 11:00.
	 */
	private static void createDemoMatches(TreeNode node, boolean basketball, int periods, boolean cards, boolean greenCards, boolean assists) {
		String homeName = "Hometeam";
		String awayName = "AwayTeam";
		String matchNbr = "Demo F\u00e4rdig";
		String time= "09:00";
		boolean finished = true;
		boolean select = false;
		boolean playoff = false;
		int homeResult = 5;
		int awayResult = 3;
		createDemoMatches(node, basketball, playoff, periods, cards, greenCards, assists, homeName, awayName, matchNbr, time, finished, select, homeResult, awayResult);
		
		homeName = "Hometeam";
		awayName = "AwayTeam";
		matchNbr = "Demo Group";
		time= "10:00";
		finished = false;
		playoff = false;
		select = true;
		homeResult = 0;
		awayResult = 0;
		createDemoMatches(node, basketball, playoff, periods, cards, greenCards, assists, homeName, awayName, matchNbr, time, finished, select, homeResult, awayResult);
		
		homeName = "Hometeam";
		awayName = "AwayTeam";
		matchNbr = "Demo Playoff";
		time= "11:00";
		finished = false;
		select = false;
		playoff = true;
		homeResult = 0;
		awayResult = 0;
		createDemoMatches(node, basketball, playoff, periods, cards, greenCards, assists, homeName, awayName, matchNbr, time, finished, select, homeResult, awayResult);	}

	/**
	 * Builds one Match node in the same shape as real matches, with id 0. The select flag only
	 * takes effect when finished is false.
	 */
	private static void createDemoMatches(TreeNode node, boolean basketball, boolean playoff, int periods, boolean cards,
			boolean greenCards, boolean assists, 
			String homeName, String awayName,
			String matchNbr, String time, boolean finished, boolean select, int homeResult, int awayResult) {
		TreeNode n = node.addChild("Match");
		n.setAttribute("id", 0);
		n.setAttribute("nbr", matchNbr);
		if (basketball) {
			n.setAttribute("basketball", "true");
		}
		
		TreeNode labels = n.addChild("labels");
		TreeNode label = labels.addChild("nbr");
		label.setContent(matchNbr);
		label = labels.addChild("l");
		label.setContent(time);
		label = labels.addChild("l");
		label.setContent("H: "+homeName);
		label = labels.addChild("l");
		label.setContent("B: "+awayName);
		TreeNode home = n.addChild("home");
		TreeNode away = n.addChild("away");
		home.setAttribute("name", homeName);
		away.setAttribute("name", awayName);
		n.setAttribute("numberOfPeriods", ""+periods);
		if(playoff) {
			n.setAttribute("playoff", "true");
		}
		if(cards) {
			n.setAttribute("cards", "true");
		}
		if(greenCards) {
			n.setAttribute("greenCards", "true");
		}
		if(assists) {
			n.setAttribute("assists", "true");
		}
		if(finished) {
			n.setAttribute("finished", "true");
			n.setAttribute("image", "/tick.png");
			label = labels.addChild("result");
			label.setContent(homeResult+" - "+ awayResult);
			home.setAttribute("result", homeResult);
			away.setAttribute("result", awayResult);
		} else if (select) { 
			n.setAttribute("select", "true");
		}
	}
}
