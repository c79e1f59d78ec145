/*
 * Serves read-only views of one tournament edition: registration counts, a club's matches,
 * registered-team listings and matches filtered by play day and category. The class has no
 * class-level path, and every endpoint reads the edition field, so setEdition must be called
 * before any request method runs. Most endpoints use the edition's first sub-cup. The team
 * listings walk each club post and then its team sub-posts, building one ExternalRegTeam per team.
 * getMatches builds a WHERE fragment from days and categories and feeds the same fragment to both
 * query templates.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import db.DataSet;
import db.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.common.iface.Color;
import modules.common.impl.ColorImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppMatchResource.ExternalAppMatch;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class EditionResource {
	@Context ResourceContext context;
	@Context WebRequest wr;
	
	/**
	 * Template with two placeholders, filled in order by the edition and by the string from
	 * makeWhereClause in getMatches. Rows come back sorted by start time.
	 */
	private static final Query query_matches = new Query(EditionResource.class, 1,
		"SELECT * FROM cash.matches WHERE editionId = %d AND (%s) ORDER BY starttime");		
	/**
	 * Limits matches to the edition through the round and division joins. It keeps only matches
	 * that have a matchNumbers row and an entry in cash.hidden, then appends the same caller-built
	 * clause as query_matches.
	 */
	private static final Query query_matches_hidden = new Query(EditionResource.class, 2,
		"SELECT matches.* FROM cm.matches, cm.rounds, cm.divisions, cm.matchNumbers \t\t\t"+
			"WHERE matchNumbers.matcHid = matches.id \t\t\t\t"+
			"AND matches.roundId = rounds.id \t\t\t\t"+
			"AND rounds.divisionId = divisions.id\t\t\t\t"+
			"AND divisions.editionId = %d \t\t\t\t"+
			"AND matches.id IN (SELECT entityId FROM cash.hidden WHERE hidden.entityId = matches.id) AND (%s)");
	
	
	/**
	 * Null until setEdition is called, and every endpoint dereferences it without a check.
	 */
	private Edition edition;
	
	public void setEdition(Edition edition) {
		this.edition = edition;
	}
	
	
	/**
	 * Result of registered(): this edition's total, and the previous edition's total counted only
	 * over date keys earlier than the current time.
	 */
	public static class RegisteredTeamsResponse {
		int registered;
		int registered_lastyear_sametime;
	}
	

	
	/**
	 * For example, if the previous edition's map holds {a key before now: 3, a key after now: 2},
	 * then registered_lastyear_sametime is 3. Every entry of the current edition is summed
	 * whatever its key.
	 */
	@GET
	@Path("registered")
	public RegisteredTeamsResponse registered() {
		// get(0) throws IndexOutOfBoundsException when the edition has no sub-cups, and the same
		// holds in the other endpoints that pick the first sub-cup.
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, edition.getSubCups().get(0));
		RegmanStatisticsResource sr = new RegmanStatisticsResource();
		sr.setForm(form);
		Map<String, Map<Long, Integer>> regdates = sr.getRegistrationDates();
		
		int current = 0;
		// The statistics map is keyed by edition name string. A missing name leaves the count at
		// 0.
		Map<Long, Integer> dates = regdates.get(edition.getNameString());
		if (dates!=null) {
			for (Entry<Long, Integer> e : dates.entrySet()) {
				current += e.getValue();
			}
		}		
		
		// With no previous edition, the last-year figure stays 0.
		Edition prev = edition.getPrevious();
		int lastyear = 0;
		if (prev != null) {
			Map<Long, Integer> lastdates = regdates.get(prev.getNameString());
			if (lastdates != null) {
				for (Entry<Long, Integer> e : lastdates.entrySet()) {
					// Keys are compared as epoch milliseconds against the time at this moment.
					if (e.getKey()<System.currentTimeMillis()) {
						lastyear += e.getValue();
					}
				}			
			}
		}
		
		
		RegisteredTeamsResponse resp = new RegisteredTeamsResponse();
		resp.registered_lastyear_sametime = lastyear;
		resp.registered = current;
		
		return resp;
	}
	
	/**
	 * Allowed only when at least one sub-cup carries the Scheduling_published tag or the caller is
	 * an admin. Otherwise the request fails with 403.
	 */
	@GET
	@Path("club/{clubId}/matches")
	public List<ExternalAppMatch> getClubMatches(@PathParam("clubId") int clubId) {
		List<SubCup> subCups = edition.getSubCups(Edition.EditionStatusTags.Scheduling_published);
		if (subCups.isEmpty() && !wr.isAdmin()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		Cup cup = edition.getCup();

		List<CachedMatch> matches = MatchCache.me().getNameClubMatches(clubId, 20000);		
		List<ExternalAppMatch> list = new ArrayList<>();
		// Each cached match is wrapped together with its entity, the request, the edition and the
		// cup, so the wrapper can shape its output per caller.
		for (CachedMatch cm : matches) {
			list.add(new ExternalAppMatch(cm.getEntity(), cm, wr, edition, cup));
		}
		return list;		
	}

	
	/**
	 * Assigned in getRegisteredTeams by precedence: Lotted, then Approved, then Standby, then
	 * Registered.
	 */
	public enum ExternalRegTeamStatus {
		Registered, Standby, Approved, Lotted
	}
		
		
	/**
	 * Copies the lodging's "name" entry, its id and the entity's person count. Both callers check
	 * getLodging() for null first, because the constructor dereferences it.
	 */
	public static class AssignedLodging {
		public final String lodgingName;
		public final int lodgingId;
		public final int persons;

		public AssignedLodging(LodgingEntity le) {
			Lodging lodging = le.getLodging();
			this.lodgingName = lodging.getName().get("name");
			this.lodgingId = lodging.getId();
			this.persons = le.getPersons();
		}		
	}	
	
			
	public static class ExternalRegTeamPlayer {
		public int id;
		public String name;
		public int shirtNr;
	}	
		
	/**
	 * Shared by both listing endpoints. Fields an endpoint does not fill stay null, for example
	 * players outside the detailed list or bookedProducts when it is not included.
	 */
	public static class ExternalRegTeam {
		public String clubName;
		public String teamName;		
		public String name;
		public Integer id;
		public Integer teamId;
		public String registrationNumber;
		public int categoryId;
		public String categoryName;
		public ExternalRegTeamStatus status;
		public String contactName;
		public String contactEmail;
		public String contactPhone;
		public Long clubRegistrationDate;
		public Long teamRegistrationDate;
		public Boolean hasCheckedIn;
		public Long checkInDate;
		public String leaderName;
		public String leaderPhone;
		public String leaderEmail;
		public Object shirtColor;
		public Long firstMatchTime;
		public List<ExternalRegTeamPlayer> players;
		public Map<Integer, Integer> bookedParticipantFees;
		public AssignedLodging assignedLodging;
		public List<AssignedLodging> assignedLodgings;
		public List<ProductBooking> bookedProducts;
		public ArrivalInfo arrival;
	}
	
	
	/**
	 * time is the arrival instant after Util.moveToCupTimeZone, and timeZone is the cup zone's ID,
	 * so clients get both together.
	 */
	public static class ArrivalInfo {
		public ArrivalMethod method;
		public long time;
		public String timeZone;
	}


	public static class ProductBooking {
		public final int productVariantId;
		public final String productVariantName;
		public final int productId;
		public final String productName;
		public final int count;
		public ProductBooking(ShoppingSubPostWrapper sspw) {
			ShopProductVariant variant = sspw.getVariant();
			ShopProduct product = variant.getProduct();
			this.productVariantId = variant.getId();
			this.productVariantName = variant.getNameString();
			this.productId = product.getId();
			this.productName = product.getNameString();
			this.count = sspw.getQuantity();
		}
		
	}


	@GET
	@Path("registeredTeams")
	public List<ExternalRegTeam> getRegisteredTeams(@QueryParam("requireBookedProducts") String _bookedProducts, @QueryParam("include") String _include) {
		// Stays null when the parameter is absent, which means no product filter. For example,
		// "3,8" becomes {3, 8}.
		int[] bookedProducts = null;
		if (_bookedProducts != null) {
			String[] bookedProductsStrings = _bookedProducts.split(",");
			bookedProducts = new int[bookedProductsStrings.length];
			for (int i=0; i<bookedProductsStrings.length; i++) {
				bookedProducts[i] = Util.toInt(bookedProductsStrings[i]);
			}
		}
		
		// Tokens are matched exactly and not trimmed, so "arrival, assignedLodging" enables only
		// "arrival", because the second token is " assignedLodging".
		List<String> include = new ArrayList<>();
		if (_include != null) {
			for (String i : _include.split(",")) {
				include.add(i);
			}
		}
		
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, edition.getSubCups().get(0));

		// Both format strings are resolved once per request and then reused for every team.
		String tspwFormat = edition.getCup().getFormats().format("<*'tspw_simple'*>");
		String teamFormat = edition.getCup().getFormats().format("<*'team_simple'*>");

		List<ExternalRegTeam> teams = new ArrayList<>();
		// Club posts and their team sub-posts are iterated after without("removed"), one output
		// entry per team sub-post.
		for (RegClubPostWrapper rcpw : form.getFormPosts().without("removed")) {
			long regTime = rcpw.getPost().getRegistrationDate().getTime();
			for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
				Category cat = tspw.getCategory();
				// The team is kept if any of its shopping posts is for a listed product id. The
				// loop does not stop early, but the outcome is the same.
				if (bookedProducts != null) {					
					boolean hasBooked = false;
					for (ShoppingSubPostWrapper sspw : tspw.getShoppingPosts().without("removed")) {
						int productId = sspw.getVariant().getProductId();
						if (ArrayUtils.contains(bookedProducts, productId)) {
							hasBooked = true;
						}
					}
					if (!hasBooked) continue;
				}				
				
				ExternalRegTeam team = new ExternalRegTeam();
				team.categoryName = cat.getNameString();
				team.categoryId = cat.getId();
				team.id = tspw.getPost().getId();
				team.registrationNumber = rcpw.getRegistrationNumber();
				team.clubName = rcpw.getNameString();
				team.teamName = tspw.getTeamName();
				Team realTeam = tspw.getTeam();
				// A linked Team gives the id and the team-format name. Otherwise the name comes
				// from the sub-post with the sub-post format.
				if (realTeam != null) {
					team.teamId = realTeam.getId();
					team.name = realTeam.getName().format(teamFormat);
				}
				else {
					team.name = tspw.getName().format(tspwFormat);
				}
				// Empty strings replace missing contact fields so clients never see null here.
				team.contactName = Util.coalesce(rcpw.getContactName(), "");
				team.contactEmail = Util.coalesce(rcpw.getContactEmail(), "");
				team.contactPhone = Util.coalesce(rcpw.getContactPhone(), "");				
				team.clubRegistrationDate = regTime;
				team.teamRegistrationDate = tspw.getPost().getRegistrationDate().getTime();
				team.hasCheckedIn = tspw.hasCheckedIn();
				team.checkInDate = tspw.getCheckinDate().getTime();
				
				// Standby is checked only when no Team is linked. For example, a linked team with
				// a division is Lotted, whatever its standby flag.
				team.status = ExternalRegTeamStatus.Registered;
				if (realTeam!=null) {
					team.status = ExternalRegTeamStatus.Approved;
					if (realTeam.getDivision()!=null) {
						team.status = ExternalRegTeamStatus.Lotted;
					}
				}
				else if (tspw.isStandby()) {
					team.status = ExternalRegTeamStatus.Standby;
				}
				
				if (include.contains("bookedParticipantFees")) {
					// Keyed by lodging alternative id with the person count as value. A repeated
					// alternative keeps the last post's count.
					team.bookedParticipantFees = new HashMap<>();
					for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
						int altId = lspw.getLodgingAlternative().getId();
						int persons = lspw.getPersons();
						team.bookedParticipantFees.put(altId, persons);
					}
				}
				
				if (include.contains("bookedProducts")) {
					team.bookedProducts = new ArrayList<>();
					for (ShoppingSubPostWrapper sspw : tspw.getShoppingPosts().without("removed")) {
						ProductBooking pb = new ProductBooking(sspw);
						team.bookedProducts.add(pb);
					}
					
				}
				
				if (include.contains("assignedLodging")) {
					// Only the first lodging entity counts here. The plural option below lists
					// every entity with a lodging.
					Team _team = tspw.getTeam();
					if (_team != null) {
						List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(_team);
						LodgingEntity le = Util.first(lodgingEntities);
						if (le != null && le.getLodging() != null) {
							team.assignedLodging = new AssignedLodging(le);
						}
					}
				}
				
				if (include.contains("assignedLodgings")) {
					Team _team = tspw.getTeam();
					if (_team != null) {
						// The list exists, possibly empty, whenever a Team is linked, and stays
						// null otherwise.
						team.assignedLodgings = new ArrayList<>();
						List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(_team);
						for (LodgingEntity le : lodgingEntities) {
							if (le.getLodging() != null) {
								team.assignedLodgings.add(new AssignedLodging(le));
							}
						}						
					}
				}				
				
				if (include.contains("arrival")) {
					// Club-level arrival is reported only when the parent form does not collect
					// arrival per team. A club with no arrival calendar gets no arrival entry.
					if (!tspw.getForm().getParentForm().arrivalInformationPerTeam().isTrue()) {
						Calendar cal = rcpw.getArrival();
						if (cal != null) {
							ArrivalInfo info = new ArrivalInfo();
							info.method = rcpw.getArrivalMethod();
							info.time = Util.moveToCupTimeZone(cal.getTimeInMillis(), edition.getCup());
							info.timeZone = edition.getCup().getTimeZone().getID();
							team.arrival = info;
						}
					}
				}
				
				teams.add(team);
			}
		}		
		return teams;
	}
	
	
	/**
	 * Unfiltered listing that adds leader contact details, shirt colour, players and the first
	 * match time for teams linked to a Team.
	 */
	@GET
	@Path("registeredTeamsDetailed")
	public List<ExternalRegTeam> getRegisteredTeamsDetailed() {
		// Fallback colour for clubs without a first colour.
		Color blue = ColorImpl.byName.getEntity("blue");

		RegClubForm<?> form = RegClubFormImpl.getForm(edition, edition.getSubCups().get(0));

		String tspwFormat = edition.getCup().getFormats().format("<*'tspw_simple'*>");
		String teamFormat = edition.getCup().getFormats().format("<*'team_simple'*>");

		List<ExternalRegTeam> teams = new ArrayList<>();
		for (RegClubPostWrapper rcpw : form.getFormPosts().without("removed")) {
			long regTime = rcpw.getPost().getRegistrationDate().getTime();
			for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
				Category cat = tspw.getCategory();
								
				ExternalRegTeam team = new ExternalRegTeam();
				team.categoryName = cat.getNameString();
				team.categoryId = cat.getId();
				team.id = tspw.getPost().getId();
				team.clubName = rcpw.getNameString();
				team.teamName = tspw.getTeamName();
				team.contactName = Util.coalesce(rcpw.getContactName(), "");
				team.contactEmail = Util.coalesce(rcpw.getContactEmail(), "");
				team.contactPhone = Util.coalesce(rcpw.getContactPhone(), "");
				
				Team realTeam = tspw.getTeam();
				if (realTeam != null) {
					team.teamId = realTeam.getId();
					team.name = realTeam.getName().format(teamFormat);
					
					// The first match comes from the shared match cache. With no match,
					// firstMatchTime stays null.
					CachedMatch firstMatch = MatchCache.me().getFirstMatchForTeam(realTeam.getId());
					if (firstMatch != null) {
						team.firstMatchTime = firstMatch.getStartTime();
					}
				}
				else {
					team.name = tspw.getName().format(tspwFormat);
				}				

				
				// The first team leader is used. Without one, the club contact is used, and unlike
				// the listing above it is not replaced by an empty string.
				TeamTeamleaderSubPostWrapper ttspw = Util.first(tspw.getTeamleaders().without("removed"));
				team.leaderName = ttspw != null ? ttspw.getNameString() : rcpw.getContactName();
				team.leaderPhone = ttspw != null ? ttspw.getPhone() : rcpw.getContactPhone();
				team.leaderEmail = ttspw != null ? ttspw.getEmail() : rcpw.getContactEmail();				
				// The club's first colour, or blue when it has none, reported by its "name" entry.
				team.shirtColor = Util.coalesce(rcpw.getColor1(), blue).getName().get("name");

				team.players = new ArrayList<>();
				for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
					ExternalRegTeamPlayer ertp = new ExternalRegTeamPlayer();
					ertp.id = tpspw.getPost().getId();
					ertp.name = tpspw.getNameString();
					// A missing shirt number becomes 0.
					ertp.shirtNr = Util.coalesce(tpspw.getShirtNr(), 0);
					team.players.add(ertp);
				}				
				
				
				teams.add(team);
			}
		}		
		return teams;
	}	
	

	/**
	 * days is a comma list in the yyyy-MM-dd pattern. Dates that are not play days are silently
	 * dropped, and an unparsable one fails with a RuntimeException. When no day survives, the
	 * clause becomes "1=0" and no rows match.
	 */
	@GET
	@Path("matches")
	public List<ExternalAppMatch> getMatches(@QueryParam("days") String _days, @QueryParam("categories") String _categories, @QueryParam("showEmpty") boolean showEmpty) {
		Cup cup = edition.getCup();		

		List<EditionDay> days = new ArrayList<>();		
		if (!StringUtils.isBlank(_days)) {
			String[] _dayParts = _days.split(",");
			for (String _day : _dayParts) {
				try {
					Date date = new SimpleDateFormat("yyyy-MM-dd").parse(_day);
					EditionDay ed = edition.getPlayDay(date);
					if (ed != null) {
						days.add(ed);
					}
				} catch (ParseException e) {
					throw new RuntimeException("Invalid date: "+_day);
				}
			}
		}
		else {
			days = edition.getPlayDays();
		}
		
		SubCup subcup = edition.getSubCups().get(0);
		List<LocalCategory> categories = new ArrayList<>();
		if (!StringUtils.isBlank(_categories)) {
			String[] _catParts = _categories.split(",");
			for (String _cat : _catParts) {				
				// Each name must resolve to a category of the first sub-cup and is converted to
				// its local form for this edition.
				Category cat = CategoryImpl.getCategoryByName.getEntity(subcup, edition, _cat, _cat);
				categories.add(cat.getLocal(subcup, edition));
			}
		}
		else {			
			// Without a categories parameter, the tournament's lot categories are used.
			categories = TournamentImpl.get(edition, subcup).getLotCategories();
		}		
		
		
		// For example, categories with ids 4 and 7 and one play day give "((month,day) IN ((m,d)))
		// AND (categoryId IN (4,7))".
		String where = makeWhereClause(days, categories);
		System.out.println(where);
		
		// Cached matches come first in start-time order. With showEmpty, the hidden matches
		// matching the same clause are appended, each wrapped without a cached match.
		DataSet ds = query_matches.runQuery(edition, where);
		List<CachedMatch> matches = MatchCache.me().readMatches(ds);
		List<ExternalAppMatch> list = new ArrayList<>();
		int i=0;
		for (CachedMatch cm : matches) {			
			list.add(new ExternalAppMatch(cm.getEntity(), cm, wr, edition, cup));
		}		
		
		if (showEmpty) {
			List<Match> hidden = query_matches_hidden.getEntities(Match.class, edition, where);
			for (Match m : hidden) {
				list.add(new ExternalAppMatch(m, null, wr, edition, cup));
			}
		}
		
		return list;
	}
	
	
	/**
	 * Joins the day and category clauses with AND, each wrapped in parentheses so that a "1=0"
	 * fallback cannot change the precedence.
	 */
	private String makeWhereClause(List<EditionDay> days, List<? extends Category> categories) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(makeDaysClause(days));
		sb.append(") AND (");
		sb.append(makeCatClause(categories));
		sb.append(")");
		return sb.toString();
	}

	/**
	 * An empty list returns "1=0", so the query matches nothing rather than producing the invalid
	 * "IN ()".
	 */
	private String makeCatClause(List<? extends Category> categories) {
		if (categories.isEmpty()) {
			return "1=0";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("categoryId IN (");
		for (Category cat : categories) {
			sb.append(cat.getId());
			sb.append(",");
		}
		// drop the trailing comma
		sb.delete(sb.length()-1, sb.length());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Each play day becomes a "(month,day)" pair. Year is not part of the clause, and the edition
	 * placeholder is what restricts the rows to this edition.
	 */
	private String makeDaysClause(List<EditionDay> days) {
		if (days.isEmpty()) {
			return "1=0";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("(month,day) IN (");
		for (EditionDay ed : days) {
			sb.append(String.format("(%d,%d)", ed.getMonth(), ed.getDay()));
			sb.append(",");
		}
		// drop the trailing comma
		sb.delete(sb.length()-1, sb.length());
		sb.append(")");
		return sb.toString();
	}
	
}
