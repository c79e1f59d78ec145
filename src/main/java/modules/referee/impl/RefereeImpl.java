/*
 * Loads, changes and checks referees of a cup edition and sub-cup. It maps a referee database row
 * onto fields and keeps a set of SQL queries for match assignment, licenses, partners,
 * availability times and sub-referee links. The static finders and instance methods pass entities
 * or ids into those queries, whose %d/%s placeholders are filled in argument order. The conflict
 * methods combine assigned matches with data from the referee's local registration post (times,
 * check-in, nation, club) to flag matches that clash. Read queries carry @Cached taint tags, and
 * the write queries that change the same tables carry matching @Taint tags.
 */
package modules.referee.impl;

import com.google.common.base.Predicate;

import common.Birthdate;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.District;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.DistrictImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

@EntityTable("cm.referees")
public class RefereeImpl extends EntityImpl implements Referee {

	private static final long serialVersionUID = 2146228054669283313L;

	/**
	 * Matches assigned to one referee. It is tagged with the same referee_refereeId taint and id
	 * index 0 as the assign/unassign queries below, so those writes line up with this cached read.
	 */
	@Cached(value = { Taints.referee_refereeId, Taints.general })
	@CachedId({ 0, -1 })
	public static Query getMatches = new Query(RefereeImpl.class,
			1,
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rel_refereeMatches AS rm " +
			" WHERE m.id = rm.matchId " +
			" AND rm.refereeId = %d");

	/**
	 * Referees on one match. The ORDER BY text is built by the getReferees(int) method rather than
	 * passed in by callers.
	 */
	@Cached({ Taints.referee, Taints.general })
	private static Query getReferees = new Query(RefereeImpl.class,
			2,
			"SELECT r.* FROM cm.entityView_referees AS r, cm.rel_refereeMatches AS rm  \n" +
			"\tWHERE r.id = rm.refereeId  \n" +
			"\t\tAND rm.matchId = %d \n" +
			"ORDER BY %s");

	@Filter("matchId=%d")
	@Cached({ Taints.referee, Taints.general })
	private static Query queryIsAssigned = new Query(RefereeImpl.class, 91236123,
			"SELECT rel_refereeMatches.* FROM cm.rel_refereeMatches WHERE refereeId=%d\n");

	/**
	 * Inserts an assignment row. The position is passed as the enum's name() so it lands in the
	 * quoted '%s' as text.
	 */
	@Taint( Taints.referee_refereeId)
	@TaintId( 0)
	private static Query queryAssignMatch = new Query(RefereeImpl.class,
			4,
			"SELECT cm.insert_refereeMatches(0,%d,%d,'%s')");

	@Taint(Taints.referee_refereeId)
	@TaintId(0)
	private static Query queryUnAssignMatch = new Query(RefereeImpl.class,
			5,
			"SELECT cm.delete_refereeMatches(0,%d,%d)");

	@Taint( Taints.referee_refereeId)
	@TaintId( 0)
	private static Query queryUnAssignMatchPosition = new Query(RefereeImpl.class,
			6,
			"SELECT cm.delete_refereeMatchPosition(0, %d, %d, '%s')");

	@SuppressWarnings("unused")
	private final static Query isValidated = new Query(RefereeImpl.class,
			8,
			"Kolla om matchen är validated");

	@Taint(Taints.referee)
	private static Query validate = new Query(RefereeImpl.class,
			9,
			"SELECT cm.validate_referee(0,%d,%d)");

	/**
	 * Loads a single referee by primary key. byId falls back to it when a lookup by referee number
	 * fails.
	 */
	public static final Query SQL = new Query(RefereeImpl.class,
			10,
			"SELECT * FROM cm.entityView_referees WHERE id = %d");

	@Taint
	public static final Query queryAssignRefereeLicense = new Query(RefereeImpl.class,
			121,
			"SELECT cm.insert_refereeRefereeLicense(0, %d, %d)");

	@Taint
	public static final Query queryUnAssignRefereeLicense = new Query(RefereeImpl.class,
			131,
			"SELECT cm.delete_refereeRefereeLicense(0, %d, %d)");

	private static final Query queryGetRefereeLicenses = new Query(RefereeImpl.class,
			14,
			"SELECT lic.* FROM cm.entityView_refereeLicenses AS lic, cm.rel_refereeRefereeLicenses AS rel " +
			"	WHERE lic.id = rel.licenseId AND rel.refereeId = %d");

	/**
	 * A partnership row may hold this referee in either column. So the id is passed twice: once to
	 * match either side, and once to drop the referee itself and keep only the other party.
	 */
	public static final Query queryGetRefereePartners = new Query(RefereeImpl.class,
			15,
			"SELECT ref.* " +
			" FROM cm.rel_refereePartners AS rel, cm.entityView_referees AS ref " +
			" WHERE %d IN (refereeId,partnerId) " +
			"  AND ref.id IN (refereeId,partnerId) AND ref.id != %d ");

	@Taint
	public static final Query queryAddRefereePartner = new Query(RefereeImpl.class,
			16,
			"SELECT cm.insert_refereePartner(0, %d, %d)");

	@Taint
	public static final Query queryRemoveRefereePartner = new Query(RefereeImpl.class,
			17,
			"SELECT cm.delete_refereePartner(0, %d, %d)");

	public static final Query queryGetRefereeTimes = new Query(RefereeImpl.class,
			18,
			"SELECT * FROM cm.rel_refereeTimes WHERE refereeId = %d");

	public static final Query queryGetRefereeTime = new Query(RefereeImpl.class,
			19,
			"SELECT * FROM cm.rel_refereeTimes WHERE refereeId = %d AND editionDayIndex = %d");

	@Taint
	public static final Query querySetRefereeTime = new Query(RefereeImpl.class,
			20,
			"SELECT cm.insert_refereeTime(0, %d, %d, %d, %d)");

	@Taint
	public static final Query queryRemoveRefereeTime = new Query(RefereeImpl.class,
			21,
			"SELECT cm.delete_refereeTime(0, %d, %d)");

	/**
	 * Finds this referee's matches whose schedule slot overlaps, within the slack on both sides,
	 * with another of their matches at a different location. Results are ordered by start time,
	 * and getConflicts(long) relies on that order. The referee is the first argument, followed by
	 * the same slack four times.
	 */
	@Prepare
	@Cached({ Taints.schedule, Taints.general, Taints.referee })
	public static Query getConflicts = new Query(RefereeImpl.class,
			22,
			"SELECT DISTINCT m.*, se1.startTime FROM cm.entityView_matches AS m, " +
					"						  cm.rel_refereeMatches AS rm1," +
					"						  cm.rel_refereeMatches AS rm2," +
					"						  sched.scheduleEntities AS se1," +
					"						  sched.scheduleEntities AS se2 " +
					" 	WHERE m.id = rm1.matchId  " +
					"		  AND rm1.refereeId = %d" +
					"		  AND rm1.refereeId = rm2.refereeId" +
					"		  AND rm2.matchId = se2.entityId " +
					"		  AND m.id = se1.entityId" +
					"		  AND se1.locationId != se2.locationId" +
					"		  AND ((se1.startTime-%d <= se2.startTime AND se1.startTime+se1.duration+%d > se2.startTime)" +
					"		  OR (se2.startTime-%d <= se1.startTime AND se2.startTime+se2.duration+%d > se1.startTime)) ORDER BY se1.startTime ");

	@Filter("refereeId=%d")
	public static final Query getSubReferees = new Query(RefereeImpl.class,
			24,
			"SELECT sr.refereeId, r.* FROM cm.entityView_referees AS r," +
			"				 cm.rel_subReferees AS sr" +
			"	WHERE r.editionId = %d AND" +
			"		  sr.subrefereeId = r.id");

	/**
	 * LIMIT 1 returns a single super referee even if several relation rows point at this referee.
	 */
	public static final Query getSuperReferee = new Query(RefereeImpl.class,
			25,
			"SELECT r.* FROM cm.entityView_referees AS r," +
			"				 cm.rel_subReferees AS sr" +
			"	WHERE sr.subRefereeId = %d AND" +
			"		  sr.refereeId = r.id " +
			"	LIMIT 1");

	@Taint
	public static final Query addSubReferee = new Query(RefereeImpl.class,
			26,
			"SELECT cm.relate_referees(0,%d,%d)");

	@Taint
	public static final Query removeSubReferee = new Query(RefereeImpl.class,
			27,
			"SELECT cm.unrelate_referees(0,%d,%d)");

	/**
	 * Assigned matches limited to one edition and sub-cup, found by going from match through round
	 * to division.
	 */
	@Cached({ Taints.referee, Taints.general })
	public static Query getMatchesByEdition = new Query(RefereeImpl.class,
			28,
			"SELECT m.* FROM cm.entityView_matches AS m, " +
			"				 cm.rel_refereeMatches AS rm," +
			"				 cm.rounds AS r," +
			"				 cm.divisions AS d " +
			" WHERE m.id = rm.matchId " +
			" AND m.roundId = r.id " +
			" AND r.divisionId = d.id " +
			" AND rm.refereeId = %d AND d.editionId = %d AND d.subcupId = %d ");

	private static Query getRefereeByNumber = new Query(RefereeImpl.class,
			32,
			"SELECT r.* FROM cm.entityView_referees AS r " +
			"		WHERE editionId = %d AND subcupId = %d AND refereeNr = '%s' ");

	private static Query getRefereesByGroupNbr = new Query(RefereeImpl.class,
			33,
			"SELECT r.* FROM cm.entityView_referees AS r " +
			"		WHERE editionId = %d AND subcupId = %d AND groupNr = '%s' ");

	private static Query query_getAssignedReferees = new Query(RefereeImpl.class,
			34,
			"SELECT * FROM cm.entityview_referees AS ref " +
			"WHERE ref.editionid = %d AND ref.subCupId = %d " +
			"AND EXISTS (SELECT 1 FROM cm.rel_refereeMatches AS rel WHERE rel.refereeId = ref.id)" +
			"ORDER BY name");

	/**
	 * Referees of an edition/sub-cup who have at least one assignment in the given category at the
	 * given position. Parameters run edition, sub-cup, category, position.
	 */
	private static Query query_getAssignedRefereesWithPosition = new Query(RefereeImpl.class,
			134534,
			"SELECT * FROM cm.entityview_referees AS ref " +
			"WHERE ref.editionid = %d AND ref.subCupId = %d " +
			"AND EXISTS (SELECT 1 FROM cm.rel_refereeMatches AS rel, cm.matches AS m, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE rel.refereeId = ref.id" +
			"			AND rel.matchId = m.id AND m.roundId = r.id AND r.divisionId = d.id AND d.categoryId = %d" +
			"			AND rel.position = '%s')");

	private static Query query_getRefereeByNr = new Query(RefereeImpl.class,
			35,
			"SELECT * FROM cm.entityView_referees AS ref WHERE ref.editionId = %d AND ref.subCupId = %d AND refereeNr = '%s'");

	@Cached({ Taints.referee, Taints.general })
	private static Query getRefereesByPosition = new Query(RefereeImpl.class,
			36,
			"SELECT r.* FROM cm.entityView_referees AS r, cm.rel_refereeMatches AS rm  \n" +
			"\tWHERE r.id = rm.refereeId  \n" +
			"\t\tAND rm.matchId = %d AND rm.position = '%s'");

	@Cached({ Taints.registrationClub, Taints.general })
	@Filter("matchId=%d")
	private static Query getMatchTeamClubs = new Query(
			RefereeImpl.class, 3699, "SELECT matchId, rc.* FROM cash.matches "
					+ "				LEFT JOIN cm.teams ON teams.id IN (matches.homeId, matches.awayId)"
					+ "				LEFT JOIN club.registrationClubs AS rc ON teams.clubId = rc.id WHERE matches.editionId = %d");

	/**
	 * DISTINCT keeps a referee once even when they have several matches on the same edition day.
	 */
	private static Query query_refereesPerDay = new Query(
			RefereeImpl.class, 3700, "SELECT DISTINCT referees.* " +
					" FROM cash.matches, cm.rel_refereeMatches AS rel, cm.entityView_referees AS referees " +
					" WHERE matches.editionId = %d" +
					"	  AND matches.dayIndex = %d " +
					"	  AND rel.matchId = matches.matchId " +
					"	  AND rel.refereeId = referees.id");

	private final static Query getRefereesByEdition = new Query(RefereeImpl.class,
			123123545,
			"SELECT r.* FROM cm.entityView_Referees AS r "
			+ "		WHERE r.editionId = %d");

	/**
	 * Orders the result by position, following the array order: main judge first and coach last.
	 * The generated ORDER BY text fills the %s of getReferees.
	 */
	public static List<Referee> getReferees(int matchId) {
		String order = Util.generateOrderBySQL("rm.position",
				new RefereePositions[] {
				RefereePositions.MainJudge,
				RefereePositions.MainJudge2,
				RefereePositions.AssistingJudge,
				RefereePositions.AssistingJudge2,
				RefereePositions.FourthReferee,
				RefereePositions.Coach
				});
		return getReferees.getEntities(Referee.class, matchId, order);
	}

	public static List<Referee> byEdition(Edition edition) {
		return getRefereesByEdition.getEntities(Referee.class, edition);
	}

	/**
	 * Only referees assigned to the match at exactly this position.
	 */
	public static List<Referee> getReferees(int matchId, RefereePositions position) {
		return getRefereesByPosition.getEntities(Referee.class, matchId, position);
	}

	/**
	 * The day's edition and its day index fill the two placeholders.
	 */
	public static List<Referee> getRefereesPerDay(EditionDay day) {
		return query_refereesPerDay.getEntities(Referee.class, day.getEdition(), day.getIndex());
	}

	public static List<Referee> getAssignedReferees(Edition ed, SubCup sc) {
		return query_getAssignedReferees.getEntities(Referee.class, ed, sc);
	}

	public static List<Referee> getAssignedReferees(Edition ed, SubCup sc, Category category, RefereePositions position) {
		return query_getAssignedRefereesWithPosition.getEntities(Referee.class, ed, sc, category, position);
	}

	/**
	 * Retrieve a referee by its referee number
	 */
	public static Referee getRefereeByNr(Edition edition, SubCup subCup, String nr) {
		return (Referee)query_getRefereeByNr.getEntity(edition, subCup, nr);
	}

	/**
	 * First tries the id as a referee number within the edition and sub-cup. If that finds nothing
	 * and the id is numeric, it is taken as a primary key instead. The referee is then returned
	 * only if it belongs to the same edition and sub-cup. Example: "42" with no referee number
	 * "42" loads entity 42. It returns it only if editionId and subCupId both match, and null
	 * otherwise.
	 */
	public static Referee byId(String id, Edition edition, SubCup subcup) {
		Referee referee = (Referee)getRefereeByNumber.getEntity(edition, subcup, id);
		if( referee == null && Util.isNumeric(id) ) {
			referee = (Referee)SQL.getEntity(Util.toInt(id));
			if( referee == null )
				return null;
			else if( referee.isAssignedEdition(edition, subcup) )
				return referee;
			else
				return null;
		}
		return referee;
	}

	/**
	 * The int group id goes into the quoted '%s', so it is compared as text against groupNr.
	 */
	public static List<Referee> byGroupId(int id, Edition edition, SubCup subcup) {
		return getRefereesByGroupNbr.getEntities(Referee.class, edition, subcup, id);
	}

	/**
	 * Keeps only referees whose isPublic() is true. That includes referees whose own flag is null
	 * but whose registration post is public.
	 */
	public static List<Referee> onlyPublic(List<Referee> referees) {
		return Util.filter(referees, new Predicate<Referee>() {
			@Override
			public boolean apply(Referee input) {
				return input.isPublic();
			}
		});
	}

	private int editionId;

	private int subCupId;

	private String name;

	private String birthdate;

	private String personnrsuffix;

	private String email;

	private String phone;

	private RefereeShirtSizes shirtsize;

	private String bank;

	private String bank_account;

	private String bank_clearing;

	private String bank_bic;

	private String bank_iban;

	private String refereeNr;

	private String groupNr;

	private String districtCode;

	private String refereeClub;

	private LocalRefereeForm.RefereeRole refereeRole;

	/**
	 * Nullable on purpose. A null means the row has no value, and isPublic() then defers to the
	 * registration post.
	 */
	private Boolean isPublic;

	/**
	 * Copies each column once. Shirt size and role go through getEnumStrict, and isPublic through
	 * isTrueObject so that a missing value stays null.
	 */
	public RefereeImpl(DataSet ds) {
		super(ds);
		editionId = ds.getInt("editionId");
		subCupId = ds.getInt("subCupId");
		name = ds.getString("name");
		birthdate = ds.getString("birthdate");
		personnrsuffix = ds.getString("personnrsuffix");
		email = ds.getString("email");
		phone = ds.getString("phone");
		shirtsize = ds.getEnumStrict("shirtsize", RefereeShirtSizes.class);
		bank = ds.getString("bank");
		bank_account = ds.getString("bank_account");
		bank_clearing = ds.getString("bank_clearing");
		bank_bic = ds.getString("bank_bic");
		bank_iban = ds.getString("bank_iban");
		refereeNr = ds.getString("refereeNr");
		groupNr = ds.getString("groupNr");
		districtCode = ds.getString("districtCode");
		refereeClub = ds.getString("refereeClub");
		refereeRole = ds.getEnumStrict("refereeRole", LocalRefereeForm.RefereeRole.class);
		isPublic = ds.isTrueObject("isPublic");
	}

	public static Referee construct(Edition ed, SubCup sc) {
		return EntityFactory.construct(RefereeImpl.class, ed, sc);
	}

	/**
	 * Inserts only when the referee has no assignment on the match at all. A referee already on
	 * the match keeps the existing position, and a second position is not added.
	 */
	@Override
	public void assignMatch(Match match, RefereePositions position) {
		if( !isAssigned(match) ) {
			queryAssignMatch.runQuery(this, match, position.name());
		}
	}

	@Override
	public boolean isAssigned(Match match) {
		return queryIsAssigned.exist(match, this);
	}

	@Override
	public List<Match> getMatches() {
		return getMatches.getEntities(Match.class, this);
	}

	public List<Match> getMatches(Edition edition, SubCup subcup) {
		return getMatchesByEdition.getEntities(Match.class, this, edition, subcup);
	}

	/**
	 * A slack of 0 returns the SQL overlap result as is. Otherwise each pair is checked again in
	 * Java, with the slack as milliseconds. Because matches are sorted by start, the inner loop
	 * stops at the first later match at least slack away. Example with slack 1800000: 10:00 at A,
	 * 10:20 at B, 11:00 at A. Pair (A 10:00, B 10:20) differs by 20 min and the locations differ,
	 * so both are kept. Every other pair is 40 min or more apart and breaks. The HashSet drops
	 * duplicates, and the returned list has no set order.
	 */
	@Override
	public List<Match> getConflicts(long slack) {
		List<Match> matches = getConflicts.getEntities(Match.class, this, slack, slack, slack, slack);
		if( slack == 0l ) {
			return matches;
		} else {
			Edition e = getEdition();
			Set<Match> set = new HashSet<Match>();
			for( int i = 0; i < matches.size(); i++ ) {
				for( int j = i+1; j < matches.size(); j++ ) {
					Match m1 = matches.get(i);
					Match m2 = matches.get(j);
					MatchTimeWrapper mtw1 = new MatchTimeWrapper(m1, e);
					MatchTimeWrapper mtw2 = new MatchTimeWrapper(m2, e);
					// Pairs where either match is unscheduled are skipped without breaking, so
					// later pairs are still checked.
					if( mtw1.isScheduled() && mtw2.isScheduled() ) {
						long timeDiff = mtw2.getDate().getTimeInMillis() - mtw1.getDate().getTimeInMillis();
						if( timeDiff >= slack ) {
							break;
						} else if( !mtw1.getHashedLocation().getLocation().equals(mtw2.getHashedLocation().getLocation()) ) {
							set.add(m1);
							set.add(m2);
						}
					}
				}
			}
			return new ArrayList<Match>(set);
		}
	}

	/**
	 * Builds a map from day to availability post from the registration's time posts, leaving out
	 * removed ones. A later post for the same day replaces an earlier one. It then keeps the
	 * assigned matches that fall outside that day's window. Any exception is printed and gives an
	 * empty list.
	 */
	@Override
	public List<Match> getTimeConflicts() {
		try {
			PostCollection<LocalRefereeTimePostWrapper> _times = getLocalRefereePostWrapperBulk().getTimePosts().without("removed");
			final Edition e = getEdition();
			Map<EditionDay, LocalRefereeTimePostWrapper> times = new HashMap<EditionDay, LocalRefereeTimePostWrapper>();
			for( LocalRefereeTimePostWrapper lrtpw : _times ) {
				times.put(lrtpw.getDay(), lrtpw);
			}
			List<Match> matches = getMatches();
			return Util.filter(matches, new Predicate<Match>() {
				@Override
				public boolean apply(Match input) {
					return hasTimeConflict(times, input, e);
				}
			});
		} catch( Exception e ) {
			e.printStackTrace();
			return new ArrayList<Match>();
		}
	}

	/**
	 * Unscheduled matches never conflict, and neither do matches on days with no availability
	 * post. Otherwise a start before from or after to is a conflict, and both bounds count as
	 * available. Example: window 09:00–17:00 on the play day; a 17:00 start passes, and a 17:01
	 * start conflicts.
	 */
	public static boolean hasTimeConflict(Map<EditionDay, LocalRefereeTimePostWrapper> times, Match match, Edition edition) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
		if( !mtw.isMatchScheduled() )
			return false;
		Calendar cal = mtw.getDate();
		EditionDay playDay = edition.getPlayDay(cal.getTime());
		LocalRefereeTimePostWrapper lrtpw = times.get(playDay);
		if( lrtpw != null ) {
			if( cal.getTimeInMillis() < lrtpw.getFrom() )
				return true;
			if( cal.getTimeInMillis() > lrtpw.getTo() )
				return true;
		}
		return false;
	}

	/**
	 * Returns every assigned match while the referee has no check-in date, where null or epoch 0
	 * both count as none. Once checked in, it returns none. Exceptions give an empty list.
	 */
	@Override
	public List<Match> getCheckinConflicts() {
		try {
			Date date = getLocalRefereePostWrapperBulk().getCheckinDate();
			List<Match> matches = getMatches();
			if( date == null || date.getTime() == 0 ) {
				return matches;
			} else {
				return new ArrayList<Match>();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Match>();
		}
	}

	/**
	 * No conflicts when the referee's nation is unknown or equals the nation in the current cup's
	 * address. Otherwise it flags matches where any participating club has the referee's nation.
	 */
	@Override
	public List<Match> getNationConflicts() {
		final Nation n = getLocalRefereePostWrapperBulk().getNation();
		if( n == null )
			return new ArrayList<Match>();
		if( Util.equals(n, new EntityAddressWrapper(Context.getContext().getCup()).getNation()) ) {
			// Same nation as the arrngement
			return new ArrayList<Match>();
		}
		List<Match> matches = getMatches();
		return Util.filter(matches, new Predicate<Match>() {
			@Override
			public boolean apply(Match input) {
				return getNationConflict(n, input, editionId) != null;
			}
		});
	}

	/**
	 * Prefers the edition-wide club query. When it gives no rows for the match, it falls back to
	 * the match's home and away entities, and only those that are Team instances count. The list
	 * may contain null clubs.
	 */
	private static List<RegistrationClub> getTeams(Match match, int editionId) {
		DataSet ds = getMatchTeamClubs.runQuery(match, editionId);
		List<RegistrationClub> teams = new ArrayList<RegistrationClub>();
		if( ds.isEmpty() ) {
			Entity team = match.getHomeTeam();
			if( team instanceof Team )
				teams.add(((Team)team).getRegClub());
			team = match.getAwayTeam();
			if( team instanceof Team )
				teams.add(((Team)team).getRegClub());
		} else {
			while( ds.next() )
				teams.add((RegistrationClub)ds.getEntity());
		}
		return teams;
	}

	public static RegistrationClub getNationConflict(Nation nation, Match match, int editionId) {
		List<RegistrationClub> teams = getTeams(match, editionId);
		for( RegistrationClub t : teams ) {
			if( t != null && Util.equals(nation, t.getNation()) )
				return t;
		}
		return null;
	}

	/**
	 * Needs both a club name and a nation. Without either, no match is flagged.
	 */
	@Override
	public List<Match> getClubConflicts() {
		final String club = getRefereeClub();
		final Nation n = getLocalRefereePostWrapperBulk().getNation();
		if( Util.isNullOrEmpty(club) || n == null )
			return new ArrayList<Match>();
		List<Match> matches = getMatches();
		return Util.filter(matches, new Predicate<Match>() {
			@Override
			public boolean apply(Match input) {
				return getClubConflict(n, club, input, editionId) != null;
			}
		});
	}

	/**
	 * A club clashes when its name club has the same nation and a name equal to the referee's
	 * club, ignoring case. A null club or club string is skipped, and null is returned if nothing
	 * matches.
	 */
	public static RegistrationClub getClubConflict(Nation nation, String club, Match match, int editionId) {
		List<RegistrationClub> teams = getTeams(match, editionId);
		for( RegistrationClub t : teams ) {
			if( t != null && club != null ) {
				NameClub nc = t.getNameClub();
				if( Util.equals(nc.getNation(), nation) && club.equalsIgnoreCase(nc.getNameString()) )
					return t;
			}
		}
		return null;
	}

	/**
	 * Each match is judged at the referee's assigned position, with None when no position is
	 * found. It is flagged when isQualifiedFor(match, position) is false, and that includes
	 * editions that define no licenses at all.
	 */
	@Override
	public List<Match> getLicenseConflicts() {
		List<Match> matches = getMatches();
		return Util.filter(matches, new Predicate<Match>() {
			@Override
			public boolean apply(Match input) {
				RefereePositions position = getPosition(input, RefereePositions.None);
				return !isQualifiedFor(input, position);
			}
		});
	}

	@Override
	public void unAssignMatch(Match match) {
		if( isAssigned(match) ) {
			queryUnAssignMatch.runQuery(this, match);
		}
	}

	/**
	 * Removes only the assignment row with this position, and only if the referee is on the match
	 * at all.
	 */
	@Override
	public void unAssignMatch(Match match, RefereePositions pos) {
		if( isAssigned(match) ) {
			queryUnAssignMatchPosition.runQuery(this, match, pos);
		}
	}

	/**
	 * Compares ids, so another instance of the same edition or sub-cup also counts.
	 */
	@Override
	public boolean isAssignedEdition(Edition ed, SubCup sc) {
		return editionId == ed.getId() && subCupId == sc.getId();
	}

	@Override
	public void addLicense(License license) {
		queryAssignRefereeLicense.runQuery(this, license);
	}

	@Override
	public void removeLicense(License license) {
		queryUnAssignRefereeLicense.runQuery(this, license);
	}

	@Override
	public List<License> getLicenses() {
		return queryGetRefereeLicenses.getEntities(License.class, this);
	}

	/**
	 * A license with an empty position list applies to every position. Otherwise the requested
	 * position must be in the list.
	 */
	@Override
	public List<License> getLicenses(final RefereePositions position) {
		return Util.filter(getLicenses(), new Predicate<License>() {
			@Override
			public boolean apply(License input) {
				if( input.getPositions().isEmpty() )
					return true;
				if( input.getPositions().contains(position) )
					return true;
				return false;
			}
		});
	}

	/**
	 * Relies on License equality across the freshly loaded list.
	 */
	@Override
	public boolean isQualifiedFor(License license) {
		List<License> licenses = getLicenses();
		return licenses.contains(license);
	}

	/**
	 * Builds a name of named parts. Plain fields are captured now. firstName, lastName, nation,
	 * schedule URL and district are holders that look up the registration post, URL or district
	 * each time they are read. birthYear is parsed from the stored birthdate when the name is
	 * built.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("firstName", new NameValueHolder() {
			@Override
			public String get() {
				LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(RefereeImpl.this);
				Name pwName = lrpw.getName();
				return pwName.get("firstName");
			}
		});
		name.add("lastName", new NameValueHolder() {
			@Override
			public String get() {
				LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(RefereeImpl.this);
				Name pwName = lrpw.getName();
				return pwName.get("lastName");
			}
		});
		name.add("email", this.email);
		name.add("phone", this.phone);
		name.add("refereeNr", this.refereeNr);
		name.add("birthYear", Integer.valueOf(new Birthdate(getBirthDate()).getBirthYear()));
		name.add("personNr", this.getPersonNr());
		name.add("nation", new NameHolder() {

			@Override
			public Name get() {
				Nation nation = LocalRefereePostWrapper.getLocal(RefereeImpl.this).getNation();
				return nation == null ? null : nation.getName();
			}

		});
		name.add("refereeScheduleUrl", new NameValueHolder() {

			@Override
			public String get() {
				return getRefereeScheduleURL();
			}
		});
		name.add("refereeRole", refereeRole == null ? null : refereeRole.human());
		name.add("refereeClub", this.refereeClub);
		name.add("districtCode", this.districtCode);
		name.add("district", new NameHolder() {

			@Override
			public Name get() {
				District district = getDistrict();
				return district == null ? null : district.getName();
			}

		});
		return name;
	}

	/**
	 * Reads the first assignment row of this referee on the match. MainJudge is passed to getEnum
	 * as its default. def is returned only when there is no assignment.
	 */
	@Override
	public RefereePositions getPosition(Match m, RefereePositions def) {
		DataSet ds = queryIsAssigned.runQuery(m, this);
		if( ds.next() )
			return ds.getEnum("position", RefereePositions.MainJudge);
		return def;
	}

	/**
	 * Unassigned referees always report false.
	 */
	@Override
	public boolean isValidated(Match m) {
		DataSet ds = queryIsAssigned.runQuery(m, this);
		if( ds.next() )
			return ds.isTrue("validated");
		return false;
	}

	@Override
	public void validate(Match m) {
		validate.runQuery(this, m);
	}

	@Override
	public void addPartner(Referee partner) {
		queryAddRefereePartner.runQuery(this, partner);
	}

	@Override
	public List<Referee> getPartners() {
		return queryGetRefereePartners.getEntities(Referee.class, this, this);
	}

	@Override
	public void removePartner(Referee partner) {
		queryRemoveRefereePartner.runQuery(this, partner);
	}

	/**
	 * Skips the write when the stored window for that day already has the same from and to. A null
	 * stored time always writes.
	 */
	@Override
	public void addTime(EditionDay day, long from, long to) {
		RefereeTime time = getTime(day);
		if( time != null && time.from == from && time.to == to )
			return;
		querySetRefereeTime.runQuery(this, day, from, to);
	}

	/**
	 * Returns null when no window is stored for the day's index.
	 */
	@Override
	public RefereeTime getTime(EditionDay day) {
		DataSet ds = queryGetRefereeTime.runQuery(this, day);
		if( ds.next() ) {
			return new RefereeTime(ds);
		} else {
			return null;
		}
	}

	@Override
	public List<RefereeTime> getTimes() {
		DataSet ds = queryGetRefereeTimes.runQuery(this);
		List<RefereeTime> list = new ArrayList<RefereeTime>();
		while( ds.next() ) {
			list.add(new RefereeTime(ds));
		}
		return list;
	}

	@Override
	public void removeTime(EditionDay day) {
		queryRemoveRefereeTime.runQuery(this, day);
	}

	/**
	 * Scans all stored windows and returns the first on the same calendar day, or null.
	 */
	@Override
	public RefereeTime getTime(Calendar calendar) {
		for( RefereeTime time : getTimes() ) {
			if( time.isSameDay(calendar) ) {
				return time;
			}
		}
		return null;
	}

	@Override
	public List<Referee> getSubReferees() {
		return getSubReferees.getEntities(Referee.class, this, editionId);
	}

	@Override
	public Referee getSuperReferee() {
		return (Referee) getSuperReferee.getEntity(this);
	}

	@Override
	public void addSubReferee(Referee referee) {
		addSubReferee.runQuery(this, referee);
	}

	@Override
	public void removeSubReferee(Referee referee) {
		removeSubReferee.runQuery(this, referee);
	}

	/**
	 * Runs the full sub-referee query just to test for emptiness.
	 */
	@Override
	public boolean hasSubReferees() {
		return !getSubReferees().isEmpty();
	}

	/**
	 * The column names given to easySet in these setters are the same names the constructor reads
	 * from the DataSet.
	 */
	@Override
	public void setRefereeNr(String nr) {
		easySet("refereeNr", nr);
	}

	@Override
	public String getRefereeNr() {
		return refereeNr;
	}

	@Override
	public void setGroupNr(String nr) {
		easySet("groupNr", nr);
	}

	@Override
	public String getGroupNr() {
		return groupNr;
	}

	/**
	 * Resolves the edition by stored id on each call.
	 */
	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		return EntityFactory.get(subCupId, SubCupImpl.class);
	}

	/**
	 * Builds a results-host link to the referee's match page, keyed by the registration post id
	 * and tagged with the post's language, cup, edition and sub-cup. When the cup uses referee
	 * reviews, the edition id is switched to the cup's latest edition. A refereeKey from
	 * generateKey is then appended to the path.
	 */
	@Override
	public String getRefereeScheduleURL() {
		UrlGenerator urlGenerator = new UrlGenerator();
		LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(this);
		Cup cup = getEdition().getCup();
		urlGenerator.getIdsGenerator().lang(lrpw.getLanguage());
		urlGenerator.getIdsGenerator().cup(cup.getId());
		urlGenerator.getIdsGenerator().editionName(editionId);
		urlGenerator.getIdsGenerator().subCup(subCupId);
		urlGenerator.setHostType(UrlGenerator.HostType.Results);
		urlGenerator.setPath("/result/refereeMatches/" + lrpw.getPost().getId());
		if( cup.uses(Cup.Modules.refereeReviews) ) {
			Edition edition = cup.getLatestEdition();
			SubCup sc = edition.getSubCup(getSubCup().getSport());
			urlGenerator.getIdsGenerator().editionName(edition.getId());
			LocalRefereeFormImpl.getForm(edition, sc);
			if( lrpw != null ) {
				urlGenerator.setPath("/result/refereeMatches/" + lrpw.getPost().getId() + "?refereeKey=" + generateKey(id));
			}
		}
		String url = urlGenerator.getUrl();
		return url;
	}

	/**
	 * Derived only from the id: a fixed prefix plus the id is run through Util.md5. The same
	 * referee therefore always gets the same key.
	 */
	public static String generateKey(int refereeId) {
		return Util.md5("Tourney-RefereeKey-"+refereeId);
	}

	@Override
	public String getPhone() {
		return phone;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getBirthDate() {
		return birthdate;
	}

	@Override
	public String getPersonNrSuffix() {
		return personnrsuffix;
	}

	/**
	 * Gives the birthdate alone when the suffix is blank, and otherwise birthdate, a hyphen and
	 * the suffix. A null birthdate yields null or the text "null-" plus the suffix.
	 */
	public String getPersonNr() {
		String pnr = getPersonNrSuffix();
		if( StringUtils.isBlank(pnr) )
			return getBirthDate();
		return getBirthDate() + "-" + pnr;
	}

	@Override
	public RefereeShirtSizes getShirtSize() {
		return shirtsize;
	}

	@Override
	public String getBank() {
		return bank;
	}

	@Override
	public String getBankAccount() {
		return bank_account;
	}

	@Override
	public String getBankClearing() {
		return bank_clearing;
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name", name);
	}

	@Override
	public void setPhone(String phone) {
		easySet("phone", phone);
	}

	@Override
	public void setEmail(String email) {
		easySet("email", email);
	}

	@Override
	public void setBirthDate(String birthdate) {
		easySet("birthdate", birthdate);
	}

	@Override
	public void setPersonNrSuffix(String personNr) {
		easySet("personnrsuffix", personNr);
	}

	@Override
	public void setShirtSize(RefereeShirtSizes size) {
		easySet("shirtsize", size);
	}

	@Override
	public void setBank(String bank) {
		easySet("bank", bank);
	}

	@Override
	public void setBankAccount(String account) {
		easySet("bank_account", account);
	}

	@Override
	public void setBankClearing(String cl) {
		easySet("bank_clearing", cl);
	}

	@Override
	public String getBankBIC() {
		return bank_bic;
	}

	@Override
	public void setBankBIC(String bic) {
		easySet("bank_bic", bic);
	}

	@Override
	public String getBankIBAN() {
		return bank_iban;
	}

	@Override
	public void setBankIBAN(String iban) {
		easySet("bank_iban", iban);
	}

	@Override
	public LocalRefereeForm.RefereeRole getRefereeRole() {
		return refereeRole;
	}

	@Override
	public void setRefereeRole(LocalRefereeForm.RefereeRole role) {
		easySet("refereeRole", role);
	}

	@Override
	public String getDistrictCode() {
		return districtCode;
	}

	/**
	 * Looks the district up by this referee's edition and stored code. The result may be null,
	 * which getName's district holder handles.
	 */
	@Override
	public District getDistrict() {
		return DistrictImpl.getByEditionCode(editionId, districtCode);
	}

	@Override
	public void setDistrictCode(String code) {
		easySet("districtCode", code);
	}

	@Override
	public String getRefereeClub() {
		return refereeClub;
	}

	@Override
	public void setRefereeClub(String club) {
		easySet("refereeClub", club);
	}

	@Override
	public LocalRefereePostWrapper getLocalRefereePostWrapper() {
		return LocalRefereePostWrapper.getLocal(this);
	}

	@Override
	public LocalRefereePostWrapper getLocalRefereePostWrapperBulk() {
		return LocalRefereePostWrapper.getLocalBulk(this);
	}

	/**
	 * Returns false whenever the edition and sub-cup have no licenses at all. Otherwise it is true
	 * if any license valid for the position allows the local category of the match's division.
	 */
	@Override
	public boolean isQualifiedFor(Match match, RefereePositions position) {
		if( !LicenseImpl.hasLicenses(getEdition(), getSubCup()) )
			return false;
		List<License> licenses = getLicenses(position);
		Category c = match.getRound().getDivision().getLocalCategory();
		for( License l : licenses ) {
			if( l.isAllowedCategory(c) )
				return true;
		}
		return false;
	}

	/**
	 * With no stored window on the match's day the referee counts as available. Otherwise the
	 * window must cover the match time.
	 */
	@Override
	public boolean hasTimeFor(Match match) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match, getEdition());
		RefereeTime time = getTime(mtw.getDate());
		if( time != null )
			return time.covers(mtw.getDate());
		return true;
	}

	/**
	 * Single-match form of getClubConflicts, with the same club and nation preconditions.
	 */
	@Override
	public boolean isSameClub(Match match) {
		final String club = getRefereeClub();
		final Nation n = getLocalRefereePostWrapperBulk().getNation();
		if( Util.isNullOrEmpty(club) || n == null )
			return false;
		return getClubConflict(n, club, match, editionId) != null;
	}

	/**
	 * Single-match form of getNationConflicts. When the nation equals the host cup's address
	 * nation, it is never a conflict.
	 */
	@Override
	public boolean isSameNation(Match match) {
		final Nation n = getLocalRefereePostWrapperBulk().getNation();
		if( Util.equals(n, new EntityAddressWrapper(Context.getContext().getCup()).getNation()) ) {
			// Same nation as the arrngement
			return false;
		}
		return getNationConflict(n, match, editionId) != null;
	}

	/**
	 * The row's own flag wins when set. A null flag falls back to the registration post's public
	 * flag.
	 */
	@Override
	public boolean isPublic() {
		if( isPublic == null ) {
			return getLocalRefereePostWrapperBulk().getIsPublic();
		}
		return isPublic;
	}

	@Override
	public void setIsPublic(boolean b) {
		easySet("isPublic", Boolean.valueOf(b));
	}
}
