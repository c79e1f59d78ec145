/*
 * Serves the check-in screen of an admin app as JAX-RS resource methods bound to one edition,
 * which must be set through setEdition before any request is handled. Most methods first require
 * the CheckIn right, then load a team sub-post by id and check that it belongs to the edition.
 * They then change check-in fields, bookings or payments and rebuild the whole CheckInTeamResponse
 * through makeResponse, so the client gets fresh state after every change. A club variant gathers
 * the same kind of data over all registration clubs of a name club. Receipts become nested ordered
 * maps through createFormattedReceipt and createReceiptLeaf, and two static helpers send SMS links
 * to team leaders.
 */
package modules.web.core.rest.app;

import com.google.common.base.Predicate;

import common.CountMap;
import common.EntityWrapper;
import common.HashSetMap;
import common.ProgressAdapter;
import common.Tuple;
import common.Util;
import common.log.Logga;
import common.mail.TextMailManager;
import common.mail.UrlShortener;
import common.name.Format;
import common.name.composite.CompositeName;
import common.sms.SMSBuilder;
import common.sms.SMSSender;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.QrCode;
import modules.common.iface.messages.SMS;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.NameClubImpl;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.ExternalEconomyMail;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.economy.VAT;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.app.AppInstallQrCodes;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.ExternalRegClubPost;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.invoices.InvoiceUtil;

public class AppAdminCheckInResource {

	/**
	 * Counts, per category of the edition's subcup, the non-removed team posts of the team form
	 * and how many have a CheckinDate. SQL count() skips NULL, so a team counts as checked in
	 * whenever the CheckinDate key is present, even with an empty value. The LEFT JOIN keeps
	 * categories that have no teams, and their total and checkedIn come back NULL. The three %d
	 * slots are filled in order: team sub-form, subcup, edition.
	 */
	private static final Query query_getCheckInStats = new Query(AppAdminCheckInResource.class, 1,
		"WITH stats AS (\r\n" + 
		"\tSELECT categoryid, count(*) AS total, count( (lastvalues->'CheckinDate')>'' ) AS checkedIn \r\n" + 
			"\tFROM regman.view_teamposts WHERE formid = %d \r\n" + 
			"\tAND regman.isPostRemoved(id) = 0\r\n" + 
			"\tGROUP BY categoryid)\r\n" +
			"\r\n" + 
			"SELECT c.*, stats.total, stats.checkedin FROM cm.entityView_categories AS c \r\n" + 
			" LEFT JOIN stats ON stats.categoryId = c.id, cm.rel_editionCategories AS rel\r\n" + 
			" WHERE c.id = rel.categoryId AND rel.subCupId=%d AND rel.editionId=%d \r\n" + 
			" ORDER BY c.gender, c.age, c.shortName\r\n");

	/**
	 * Injected by JAX-RS for each request; it supplies the caller's rights to
	 * AppInstallQrCodes.requireRight and the language used for transport rows.
	 */
	@Context
	WebRequest wr;

	/**
	 * Every endpoint dereferences this, so it must be set through setEdition before a request
	 * method runs.
	 */
	private Edition edition;

	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	/**
	 * One player row in the team response; checkinDate and checkedInBy describe the team check-in
	 * of any player in the same form who matches by birth date and name, not only this team.
	 */
	public static class CheckInPlayer {
		public int guid;
		public int id;
		public String name;
		public int shirtNr;
		public String birthDate;
		public Long checkinDate;
		public String checkedInBy;

		public CheckInPlayer(TeamPlayerSubPostWrapper tpspw,
				Long checkinDate, String checkedInBy) {
			this.id = tpspw.getPost().getId();
			this.name = tpspw.getNameString();
			this.shirtNr = tpspw.getShirtNr();
			this.birthDate = tpspw.getBirthDate();
			this.checkinDate = checkinDate;
			this.checkedInBy = checkedInBy;
			// Identity key built from the lower-cased name and the birth date joined by a bar, so
			// "Ab" and "ab" born on the same day get the same guid, matching the case-insensitive
			// player lookup in makeResponse.
			this.guid = (this.name.toLowerCase() + "|" + this.birthDate).hashCode();
		}

	}

	/**
	 * One team leader row; the guid is computed by the caller from name and email, and check-in
	 * data comes from any team where a leader with the same email and exact name has checked in.
	 */
	public static class CheckInLeader {
		public String name;
		public int guid;
		public Long checkinDate;
		public String checkedInBy;
		public String email;
		public String phone;

		public CheckInLeader(int guid, String name, Long checkinDate,
				String checkedInBy, String email, String phone) {
			this.guid = guid;
			this.name = name;
			this.checkinDate = checkinDate;
			this.checkedInBy = checkedInBy;
			this.email = email;
			this.phone = phone;
		}

	}

	/**
	 * Full state returned after every team action; checkinDate is epoch milliseconds (0 until set
	 * by makeResponse), bookings maps an alternative, extra or shop variant id to its booked
	 * count, and the three nrTeams counters describe the other teams of the same registration
	 * club.
	 */
	public static class CheckInTeamResponse {
		public int teamId;
		public int regClubPostId;
		public String regClubPostNr;
		public String name;
		public String clubName;
		public String teamName;
		public long checkinDate = 0;
		public List<CheckInPlayer> players = new ArrayList<CheckInPlayer>();
		public List<CheckInLeader> leaders = new ArrayList<CheckInLeader>();
		public List<Map<String, Object>> receipt = new ArrayList<>();
		public String category;
		public String categoryShortName;
		public double amount;
		public double payed;
		public String externalEconomyUrl;
		public Map<Integer, Integer> bookings = new HashMap<Integer, Integer>();
		public ExternalRegClubPost.ExternalCurrency currency;
		public String publicAccessCode;
		public String numericPublicAccessCode;
		public int nrTeamsInRegClub;
		public int nrCheckedInTeamsInRegClub;
		public int nrNotCheckedInTeamsInRegClub;
		public List<ExternalCheckinPayment> payments = new ArrayList<>();
		public CountMap<String> lodging;
		public HashSetMap<String, String> lodging_dorms;
		public List<ExternalCheckinBookAlternative> alternatives = new ArrayList<>();
		public List<ExternalTransportRow> transportArrivalRows;
		public List<ExternalTransportRow> transportDepartureRows;
		public boolean hasTransport;
		public String leaderName;
		public String leaderPhone;
		public String notes;
		public double paymentRest;
	}

	/**
	 * Flattened view of one payment; checkin is true only for payments whose context is
	 * CheckinTab, which is how newTeamPayment tags the payments it creates.
	 */
	public static class ExternalCheckinPayment {
		public int id;
		public String descr;
		public long date;
		public String payer;
		public double amount;
		public boolean checkin;
		public String notes;
		
		/** Fill if payed through this payment for particular team.*/
		private Double payedOnTeam;
		
		public ExternalCheckinPayment(Payment p) {
			this.id = p.getId();
			this.descr = "";
			this.date = p.getDate().getTime();
			this.payer = p.getPayerName();
			this.amount = p.amount();
			this.checkin = p.getPaymentContext() == Payment.PaymentContext.CheckinTab; 
			this.notes = p.getNotes();
		}
		
		/**
		 * Besides the plain fields, computes how much of this payment went to the given team by
		 * filtering the team's receipt on the payment.
		 */
		public ExternalCheckinPayment(Payment p, TeamSubPostWrapper team) {
			this(p);
			this.payedOnTeam = new TeamMoneyWrapper(team).getReceipt().filterBy(p).payed();
		}
	}
	
	/**
	 * Team entry in the club response, with bookings keyed and counted the same way as in
	 * CheckInTeamResponse.bookings.
	 */
	public static class ExternalCheckinTeam {
		
		public String name;
		public String category;
		public Map<Integer, Integer> bookings = new HashMap<Integer, Integer>();
	
		public int id;
	}

	/**
	 * Bookable item offered to the client; for lodging alternatives and extras type is the
	 * implementing class's simple name, while for shop variants it holds the product name.
	 */
	public static class ExternalCheckinBookAlternative {
		public String name;
		public double price;
		public String lodgingType;
		public String type;
		public int id;
	}
	
	/**
	 * Club-level counterpart of CheckInTeamResponse, summing money, lodging and transport over all
	 * registration clubs of one name club.
	 */
	public static class CheckInClubResponse {
		
		public int clubId;
		public String name;
		public long checkinDate = 0;
		public List<ExternalCheckinTeam> teams = new ArrayList<ExternalCheckinTeam>();
		public List<ExternalCheckinPayment> payments = new ArrayList<>();
		public CountMap<String> lodging;
		public List<Map<String, Object>> receipt = new ArrayList<>();
		public String category;
		public double amount;
		public double payed;
		public ExternalRegClubPost.ExternalCurrency currency;
		public List<ExternalCheckinBookAlternative> alternatives = new ArrayList<>();
		public List<ExternalTransportRow> transportArrivalRows;
		public List<ExternalTransportRow> transportDepartureRows;
		public String leaderName;
		public String leaderPhone;
		public String notes;
	}

	/**
	 * The two flags are always opposite; checkIn sets checkInPerTeam as the negation of
	 * checkInPerClub.
	 */
	public static class CheckInConfig {
		public String searchUrl;
		public boolean checkInPerClub;
		public boolean checkInPerTeam;
	}

	@GET
	public CheckInConfig checkIn() {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);

		// If the cup settings checkinPerClub is set,
		// we register checkin on club, and not on
		// teams.
		CheckInConfig config = new CheckInConfig();
		// The cup setting decides whether the client checks in whole clubs or single teams.
		config.checkInPerClub = edition.getCup().getSetting(Cup.CupSettings.checkinPerClub).isTrue();

		// This cup should always check in per team.
		if (edition.getCup().getId() == 5005668) {
			config.checkInPerClub = false;
		}
		config.checkInPerTeam = !config.checkInPerClub;

		// The search endpoint name ends in Club or Team according to the chosen mode, so the
		// client searches the entity it will check in.
		config.searchUrl = String.format("https://results.tournament.example/%d,service/search%sForCheckIn",
				edition.getId(), config.checkInPerClub ? "Club" : "Team");

		return config;
	}

	public static class CheckInStats {
		public List<CheckInStatsCategory> categories = new ArrayList<>();
		public int total;
		public int checkedIn;

		public static class CheckInStatsCategory {
			public String name;
			public String shortName;
			public int total;
			public int checkedIn;
		}
	}

	/**
	 * Builds per-category check-in counts for the first subcup of the edition and adds them into
	 * edition-wide totals.
	 */
	@GET
	@Path("stats")
	public CheckInStats stats() {
		SubCup subcup = edition.getSubCups().get(0);
		// The team sub-form of this form selects which team posts the stats query counts.
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);

		CheckInStats stats = new CheckInStats();

		DataSet ds = query_getCheckInStats.runQuery(form.getTeamSubForm(), subcup, edition);
		while (ds.next()) {
			// Each row carries the category columns from the query, so the category entity is
			// built straight from the current row.
			Category cat = EntityFactory.create(ds);
			int total = ds.getInt("total");
			int checkedIn = ds.getInt("checkedIn");
			// Totals are summed row by row; a category with teams 10 total and 4 checked in adds
			// 10 and 4 to the edition totals.
			stats.total+= total;
			stats.checkedIn+= checkedIn;

			CheckInStats.CheckInStatsCategory catstat = new CheckInStats.CheckInStatsCategory();
			catstat.name = cat.getNameString();
			catstat.shortName = cat.getShortName();
			catstat.total = total;
			catstat.checkedIn = checkedIn;
			stats.categories.add(catstat);
		}
		return stats;
	}

	/**
	 * Club lookup: rights are required, then the name club is loaded by id and converted by the
	 * club variant of makeResponse.
	 */
	@GET
	@Path("club/{clubId}")
	public CheckInClubResponse club(@PathParam("clubId") int clubId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		return makeResponse(nc);
	}

	/**
	 * Builds the club view by walking every registration club of the name club several times:
	 * teams and bookings, offered lodging, merged team costs, payments, lodging counts and
	 * transport rows.
	 */
	private CheckInClubResponse makeResponse(NameClub nc) {

		Format formats = edition.getCup().getFormats();
		Language lang = edition.getCup().getDefaultLanguage();

		CheckInClubResponse resp = new CheckInClubResponse();
		resp.clubId = nc.getId();
		resp.name = nc.getNameString();
		// Zero when the club has not checked in; otherwise the date of its first non-removed team,
		// see getCheckinDate.
		resp.checkinDate = getCheckinDate(nc);

		// Only keeps the last registration club's form; it is reassigned on each pass of the loop.
		RegClubForm form = null;

		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			RegClubPostWrapper rcpw = rc.getPostWrapped();
			form = rcpw.getForm();
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
			for (TeamSubPostWrapper tspw: teams) {
				ExternalCheckinTeam team = new ExternalCheckinTeam();
				team.id = tspw.getPost().getId();
				team.category = tspw.getCategory().getNameString();
				// The team label uses the cup's short-category format applied to the team name.
				team.name = tspw.getName().format(formats.format("<*'tspw_shortcat'*>"));

				// Leader name, phone and notes are copied from each checked-in team in turn, so
				// the last checked-in team in iteration order decides the values shown for the
				// club.
				if (tspw.hasCheckedIn()) {
					resp.leaderName = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
					resp.leaderPhone = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).get();
					resp.notes = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).get();
				}

				// Removed lodging and extra posts are skipped so cancelled or deleted bookings do
				// not show; a lodging and its extras share the one bookings map by entity id.
				for (LodgingSubPostWrapper lspw: tspw.getLodgings().without("removed")) {
					team.bookings.put(lspw.getLodgingAlternative().getId(), lspw.getPersons());
					for (LodgingExtraSubPostWrapper lespw: lspw.getLodgingExtras().without("removed")) {
						team.bookings.put(lespw.getLodgingAlternativeExtra().getId(), lespw.getBookings());
					}
				}
				for (ShoppingSubPostWrapper sspw: tspw.getShoppingPosts().without("removed")) {
					team.bookings.put(sspw.getVariant().getId(), sspw.getQuantity());
				}

				resp.teams.add(team);
			}
		}
		
		// Lists every lodging alternative of the edition followed directly by its extras, so the
		// client can show each extra under its alternative.
		for (LodgingAlternative alt: LodgingAlternativeImpl.get(edition)) {
			ExternalCheckinBookAlternative ealt = new ExternalCheckinBookAlternative();
			ealt.id = alt.getId();
			ealt.name = EntityDescriptionWrapper.laName(alt, lang);
			ealt.price = alt.getPrice();
			ealt.lodgingType = alt.getLodgingType().getNameString(lang);
			ealt.type = alt.getClass().getSimpleName();
			resp.alternatives.add(ealt);
			
			for (LodgingAlternativeExtra extra: alt.getExtras()) {
				ealt = new ExternalCheckinBookAlternative();
				ealt.id = extra.getId();
				// An extra's name is prefixed with its alternative's name, for example an
				// alternative "Hall" with extra "Breakfast" becomes "Hall - Breakfast".
				ealt.name = EntityDescriptionWrapper.laName(alt, lang) + " - " + EntityDescriptionWrapper.laExtraName(extra, lang);
				ealt.price = extra.getPrice();
				ealt.lodgingType = null;
				ealt.type = extra.getClass().getSimpleName();
				resp.alternatives.add(ealt);
			}
		}
		
		// Team costs of each registration club are merged into the first receipt found; currency
		// is overwritten per club, so the last club's currency is reported.
		Receipt receipt = null;
		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			RegClubPostWrapper rcpw = rc.getPostWrapped();
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
			if (receipt == null) {
				receipt = r;
			} else {
				receipt.merge(r);
			}
			resp.currency = new ExternalRegClubPost.ExternalCurrency(rcpw.getCurrency().getJavaCurrency());				
		}
		
		FormattedReceipt fr = new FormattedReceipt(receipt);
		// The grouping order sets the levels of the receipt tree, from form down to money type,
		// and createFormattedReceipt walks the resulting children.
		fr.groupBy(
				Form.class,
				Category.class,
				LodgingAlternative.class,
				LodgingAlternativeExtra.class,
				ShopProduct.class,
				TeamCostSubPostWrapper.class,
				TransportMoneyWrapper.TransportDirections.class,
				Money.MoneyType.class);

		for (FormattedReceipt child: fr.getChildren()) {
			Map<String, Object> map = new LinkedHashMap<>();
			resp.receipt.add(map);
			createFormattedReceipt(child, map);
		}

		// Total cost of all merged team costs; payments below are summed separately so the client
		// can compare amount with payed.
		resp.amount = receipt.amount();

		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			// Every payment of every registration club is listed and its full amount added to
			// payed, without splitting by team.
			for (Payment p: rc.getPostWrapped().getMoneyWrapper().getPayments()) {
				resp.payments.add(new ExternalCheckinPayment(p));
				resp.payed+= p.amount();
			}
		}
		
		// Sums persons per lodging name across all registration clubs; club lodgings without an
		// assigned lodging are counted under a fixed placeholder label.
		resp.lodging = new CountMap<>();
		String lodgingNameFormat = formats.format("<*'arena_simple'*>");
		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			List<LodgingEntity> les = LodgingEntityImpl.getLodgingEntities(rc);
			for (LodgingEntity le: les) {
				if (le instanceof LodgingRegClub) {
					LodgingRegClub lrc = (LodgingRegClub) le;
					Lodging l = lrc.getLodging();
					if (l != null) {
						String lodging = lrc.getLodging().getName().format(lodgingNameFormat);
						int persons = lrc.getPersons();
						resp.lodging.add(lodging, persons);
					} else {
						int persons = lrc.getPersons();
						resp.lodging.add("(ej placerade)", persons);
					}
				}
			}
		}

		// Transport: combine the arrivals into readable rows.
		List<ExternalTeamArrivalPost> arrivals = new ArrayList<>();
		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			for (TeamSubPostWrapper tspw: rc.getPostWrapped().getTeams().without("removed")) {
				for (TeamArrivalSubPostWrapper taspw: tspw.getArrivals().without("removed")) {
					if (taspw.isTransportActive()) {
						arrivals.add(new ExternalTeamArrivalPost(taspw, wr.getLanguage()));
					}
				}
			}
		}
				
		// Rows are keyed by direction prefix plus the arrival or departure key, so teams sharing
		// one trip end up on one row, and an arrival and a departure with the same key stay apart.
		Map<String, ExternalTransportRow> rows = new HashMap<>();
		for (ExternalTeamArrivalPost etap: arrivals) {
			String arrivalKey = "Arrival_" + etap.arrivalKey;
			ExternalTransportRow arrivalRow = rows.get(arrivalKey);
			if (arrivalRow == null) {
				arrivalRow = new ExternalTransportRow();
				rows.put(arrivalKey, arrivalRow);
			}
			// Team names are joined with a comma; for teams A then B on one key the row reads "A,
			// B".
			if (!StringUtils.isBlank(arrivalRow.teams)) {
				arrivalRow.teams = arrivalRow.teams + ", ";
			}
			arrivalRow.teams = arrivalRow.teams + etap.teamName;
			arrivalRow.key = etap.arrivalKey;
			// Method, travel centre, line, lodging and time come from the last team merged into
			// the row; only teams, persons and notes accumulate.
			arrivalRow.method = etap.arrivalMethod.toString();
			arrivalRow.direction = "arrival";
			arrivalRow.travelCenter = etap.arrivalTravelCenter == null? "" : etap.arrivalTravelCenter.name;
			arrivalRow.line = etap.arrivalLine;
			arrivalRow.lodging = etap.lodgingDescription;
			arrivalRow.time = etap.arrivalDate;
			// Persons add up, so two teams of 12 and 9 on the same arrival give a row with 21.
			arrivalRow.persons+= etap.arrivalPersons;
			String n = etap.arrivalNotes;
			// A note is appended only if its trimmed, lower-cased text is not already contained in
			// the row's notes; an empty note is always contained and so never added, and added
			// notes are separated by "<br/> ".
			if (n!=null && !arrivalRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
				if (!StringUtils.isBlank(arrivalRow.notes)) {
					arrivalRow.notes = arrivalRow.notes + "<br/> ";
				}
				arrivalRow.notes = arrivalRow.notes + etap.arrivalNotes;
			}
			
			// The departure side of the same post is merged with the same rules, under its own
			// key.
			String departureKey = "Departure_" + etap.departureKey;
			ExternalTransportRow departureRow = rows.get(departureKey);
			if (departureRow == null) {
				departureRow = new ExternalTransportRow();
				rows.put(departureKey, departureRow);
			}
			if (!StringUtils.isBlank(departureRow.teams)) {
				departureRow.teams = departureRow.teams + ", ";
			}
			departureRow.teams = departureRow.teams + etap.teamName;
			departureRow.key = etap.departureKey;
			departureRow.method = etap.departureMethod.toString();
			departureRow.direction = "departure";
			departureRow.travelCenter = etap.departureTravelCenter == null? "" : etap.departureTravelCenter.name;
			departureRow.line = etap.departureLine;
			departureRow.lodging = etap.lodgingDescription;
			departureRow.time = etap.departureDate;
			departureRow.persons+= etap.departurePersons;
			n = etap.departureNotes;
			if (n!=null && !departureRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
				if (!StringUtils.isBlank(departureRow.notes)) {
					departureRow.notes = departureRow.notes + "<br/> ";
				}
				departureRow.notes = departureRow.notes + etap.departureNotes;
			}
		}

		// The single map holds both directions, so the row values are split again by their
		// direction field.
		resp.transportArrivalRows = Util.filter(rows.values(), new Predicate<ExternalTransportRow>() {
			@Override
			public boolean apply(ExternalTransportRow input) {
				return input.direction.equals("arrival");
			}
		});
		resp.transportDepartureRows = Util.filter(rows.values(), new Predicate<ExternalTransportRow>() {
			@Override
			public boolean apply(ExternalTransportRow input) {
				return input.direction.equals("departure");
			}
		});

		String leaderName = "";
		String leaderPhone = "";
		for (RegistrationClub rc: nc.getRegistrationClubs()) {
			for (TeamSubPostWrapper tspw: rc.getPostWrapped().getTeams().without("removed")) {
				leaderName = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
				leaderPhone = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).get();
			}
		}

		return resp;
	}

	public static class ExternalTransportRow {
		public String teams = "";
		public String method;
		public String key;
		public String notes = "";
		public int persons;
		public long time;
		public String lodging;
		public String line;
		public String travelCenter;
		public String direction;
	}

	/**
	 * Returns the check-in time in epoch milliseconds of the first non-removed team of the first
	 * registration club that has teams, once the club reports it has checked in; otherwise 0.
	 */
	private long getCheckinDate(NameClub nc) {

		if (nc.hasCheckedIn()) {
			for (RegistrationClub rc: nc.getRegistrationClubs()) {
				RegClubPostWrapper rcpw = rc.getPostWrapped();
				PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
				for (TeamSubPostWrapper tspw: teams) {
					return tspw.getCheckinDate().getTime();
				}
			}
		}

		return 0;
	}


	/**
	 * Body of the team check-in calls; the three values are written to the team's check-in fields.
	 */
	public static class CheckInTeamPayload {
		public String leaderName;
		public String leaderPhone;
		public String notes;
	}

	/**
	 * Body of a new cash payment; amount is in the registration club's currency.
	 */
	public static class PaymentPayload {
		public String payerName;
		public double amount;
		public String notes;
	}

	/**
	 * Rejects with 403 when the team's registration form belongs to another edition than this
	 * resource's, so ids from other editions cannot be changed here.
	 */
	private void requireEdition(TeamSubPostWrapper tspw) {
		if (tspw.getParent().getForm().getEdition().getId() != edition.getId())
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	/**
	 * Deletes a payment after checking that it hangs on the same root post as the team, then
	 * returns the refreshed team view.
	 */
	@DELETE @Path("team/{teamId}/payment/{paymentId}")
	public CheckInTeamResponse removeTeamPayments(
		@PathParam("teamId") int teamId,
		@PathParam("paymentId") int paymentId
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		// The team's parent post is its registration club post, which is where payments are
		// attached.
		int rootPostId = tspw.getPost().getParentId();

		// Remove payment
		Payment payment = EntityFactory.get(paymentId, PaymentImpl.class);
		// A payment of another registration club is refused with 400 before anything is removed.
		if (payment.getPost().getId() != rootPostId) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		payment.remove();

		return makeResponse(tspw);
	}
	

	/**
	 * Uppdatera de bokningar som lagledaren kunnat boka till laget.
	 */
	@PUT @Path("team/{teamId}/bookings")
	public CheckInTeamResponse saveTeamBookings(
		@PathParam("teamId") int teamId,
		Map<Integer, Integer> bookings
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);

		for (Map.Entry<Integer, Integer> e: bookings.entrySet()) {
			int altId = e.getKey();
			int count = e.getValue();
			Entity alternative = EntityFactory.get(altId);

			if (alternative instanceof LodgingAlternative) {
				LodgingAlternative la = (LodgingAlternative) alternative;
				// A positive count adds or updates the lodging with that number of persons and
				// marks it pending; zero or a negative count removes it.
				if (count > 0) {
					LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
					lspw.setPersons(count);
					lspw.setStatus(Revision.Status.PENDING);
				} else {
					tspw.removeLodging(la, null);
				}
			}

			if (alternative instanceof LodgingAlternativeExtra) {
				LodgingAlternativeExtra extra = (LodgingAlternativeExtra)alternative;
				LodgingAlternative alt = extra.getLodgingAlternative();
				// An extra is only changed when the team already has a non-removed lodging of its
				// alternative; if the extra is handled before its alternative is booked in the
				// same request, it is skipped.
				LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");
				if (lspw != null) {
					if (count > 0) {
						LodgingExtraSubPostWrapper lespw = lspw.addLodgingExtra(extra);
						lespw.setBookings(count);
						lespw.setStatus(Revision.Status.PENDING);						
					} else {
						lspw.removeLodgingExtra(extra);
					}
				}
			}

			// Shop variants follow the same rule: a positive count sets the quantity, anything
			// else removes the shopping post.
			if (alternative instanceof ShopProductVariant) {
				ShopProductVariant variant = (ShopProductVariant) alternative;
				if (count > 0) {
					ShoppingSubPostWrapper sspw = tspw.addShopping(variant);
					sspw.setQuantity(count);
					sspw.setStatus(Revision.Status.PENDING);
				} else {
					tspw.removeShopping(variant);
				}
			}
		}

		return makeResponse(tspw);
	}


	/**
	 * Applies what is left on the registration club's existing payments to this team, either
	 * through invoices or straight onto the team's receipt.
	 */
	@POST @Path("team/{teamId}/payTeamWithRest")
	public CheckInTeamResponse payTeamWithRests(
		@PathParam("teamId") int teamId
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		RegClubPostWrapper rcpw = tspw.getParent();

		// Here the module check uses the cup of the current context, while newTeamPayment asks the
		// edition's cup.
		if (common.context.Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			
			// First, create invoice.
			createTotalInvoiceForTeam(tspw, rcpw);

			// Then, pay team with available rests of payment
			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
			List<Payment> payments = rcpw.getMoneyWrapper().getPayments(); 
			for(Payment payment : payments) {
				// Invoices are fetched after createTotalInvoiceForTeam so that an invoice just
				// made for the team's costs is among them.
				payment.pay(invoices, tspw);
			}
		} else {
			List<Payment> payments = rcpw.getMoneyWrapper().getPayments(); 
			for(Payment payment : payments) {
				// Without invoices, each club payment is applied straight to the team's own
				// receipt.
				tspw.getMoneyWrapper().getReceipt().pay(payment);
			}
		}

		// Short pause before building the response
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return makeResponse(tspw);
	}

	public static class SendSMSResponse {
		// Return nothing.
	}

	/**
	 * phoneNumber is package-private, so whether it is filled from the request body depends on the
	 * JSON mapper's field access.
	 */
	public static class SendSMSPayload {
		String phoneNumber;
	}
	

	/**
	 * Sends the player-registration link for the team to the given phone number and returns an
	 * empty body.
	 */
	@POST @Path("team/{teamId}/sendPlayerSMS")
	public SendSMSResponse sendSMS(
		@PathParam("teamId") int teamId,
		SendSMSPayload payload
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		RegClubPostWrapper rcpw = tspw.getParent();

		String phoneNumber = payload.phoneNumber;
		sendPlayerSMS(tspw, rcpw, phoneNumber, edition);
		return new SendSMSResponse();
	}

	/**
	 * The numeric public access code, with spaces removed, is put in the link with String.format
	 * before any template runs; then the cup formats and a CompositeName holding the team and the
	 * cup fill the team, category and cup placeholders. The SMS is tagged with the registration
	 * club post.
	 */
	public static void sendPlayerSMS(TeamSubPostWrapper tspw, RegClubPostWrapper rcpw, String phoneNumber,Edition edition) {

		String code = tspw.getNumericPublicAccessCode();
		code = code.replaceAll(" ", "");

		Cup cup = edition.getCup();
		SubCup subCup = edition.getSubCups().get(0);
		String body = "Register players for <*'team_simple' format='source(team)'*> (<'team.category.shortName'>) in <'cup.name'>: http://players.tournament.example/%s ";
		body = String.format(body, code);
		body = cup.getFormats().format(body);

		CompositeName name = new CompositeName(tspw.getName());
		name.add("cup", cup.getName());
		body = name.format(body);

		SMS sms = new SMSBuilder(cup, edition, subCup).systemMail(TextMailManager.TextMailPath.EnterPlayersSMS).buildSMS(MessageActor.make(cup, false), MessageActor.fromPhone("Teamleader", phoneNumber), body);
		sms.tag(rcpw.getPost());

		SMSSender.me().send(sms);
	}

	/**
	 * Send sms with an external economy link.
	 */
	@POST @Path("team/{teamId}/sendEconomySMS")
	public SendSMSResponse sendEconomySMS(
		@PathParam("teamId") int teamId,
		SendSMSPayload payload
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		RegClubPostWrapper rcpw = tspw.getParent();

		String phoneNumber = payload.phoneNumber;
		doSendEconomySMS(tspw, rcpw, phoneNumber, edition);
		return new SendSMSResponse();
	}

	/**
	 * Builds the absolute economy URL for the team's registration club with the club's language,
	 * contact email, form and the form's subcup; the wrap=clean parameter is added before the URL
	 * is read.
	 */
	private String getExternalEconomyUrl(TeamSubPostWrapper tspw) {
		RegClubPostWrapper rcpw = tspw.getParent();

		UrlGenerator ug = ExternalEconomyMail.urlGenerator(rcpw.getLanguage(), edition, rcpw.getForm().getSubCup(), rcpw.getContactEmail(), rcpw.getForm(), rcpw);
		ug.getIdsGenerator().param("wrap", "clean");
		return ug.getAbsoluteUrl();
	}
	/**
	 * Builds the same kind of economy URL, but with the edition's first subcup, shortens it and
	 * puts it in the SMS text before the cup and name templates are applied.
	 */
	public static void doSendEconomySMS(TeamSubPostWrapper tspw, RegClubPostWrapper rcpw, String phoneNumber,Edition edition) {

		String code = tspw.getNumericPublicAccessCode();
		code = code.replaceAll(" ", "");

		Cup cup = edition.getCup();
		SubCup subCup = edition.getSubCups().get(0);
		UrlGenerator ug = ExternalEconomyMail.urlGenerator(rcpw.getLanguage(), edition, subCup, rcpw.getContactEmail(), rcpw.getForm(), rcpw);
		ug.getIdsGenerator().param("wrap", "clean");
		String url = UrlShortener.shorten(ug.getAbsoluteUrl());

		String body = "See economy and payment information for <*'team_simple' format='source(team)'*> (<'team.category.shortName'>) in <'cup.name'>: %s ";
		body = String.format(body, url);
		body = cup.getFormats().format(body);

		CompositeName name = new CompositeName(tspw.getName());
		name.add("cup", cup.getName());
		body = name.format(body);

		SMS sms = new SMSBuilder(cup, edition, subCup).systemMail(TextMailManager.TextMailPath.ExternalEconomySMS).buildSMS(MessageActor.make(cup, false), MessageActor.fromPhone("Teamleader", phoneNumber), body);
		sms.tag(rcpw.getPost());

		SMSSender.me().send(sms);
	}

	/**
	 * Records a cash payment made at check-in and applies it to this team, then returns the
	 * refreshed view.
	 */
	@PUT @Path("team/{teamId}/payments")
	public CheckInTeamResponse newTeamPayment(
		@PathParam("teamId") int teamId,
		PaymentPayload payload
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		RegClubPostWrapper rcpw = tspw.getParent();

		if (edition.getCup().uses(Cup.Modules.invoices)) {
			// New payment
			createTotalInvoiceForTeam(tspw, rcpw);
			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);

			double toPay = payload.amount;
			Date d = new Date();
	
			// Create payment
			Payment payment = PaymentImpl.construct(payload.payerName, "", rcpw, toPay, false); 
			payment.setPaymentContext(Payment.PaymentContext.CheckinTab);
			payment.setDate(d);
			payment.setPaymentMethod(Payment.PaymentMethod.Cash);
			payment.setNotes(payload.notes);
			payment.pay(invoices, tspw);
		} else {

			// New payment in cash
			double toPay = payload.amount;
			Date d = new Date();
	
			// Without invoices, the payment is paid into a receipt of the club's team costs
			// limited to this one team.
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts(true, Collections.singleton(tspw));
			Payment payment = PaymentImpl.construct(payload.payerName, "", rcpw, toPay, false); 
			payment.setPaymentContext(Payment.PaymentContext.CheckinTab);
			payment.setDate(d);
			payment.setPaymentMethod(Payment.PaymentMethod.Cash);
			payment.setNotes(payload.notes);
			r.pay(payment);
		}

		return makeResponse(tspw);
	}

	/**
	 * Makes an invoice from the template that findInvoice returns, if any. Due days and due date
	 * come from the registration-fee settings unless the receipt has uninvoiced other costs, in
	 * which case the other-costs settings are used. An InvoiceException is only logged, so the
	 * caller goes on and pays against whatever invoices exist.
	 */
	public void createTotalInvoiceForTeam(TeamSubPostWrapper tspw, RegClubPostWrapper rcpw) {
		InvoiceUtil.InvoiceTemplate it = findInvoice(tspw, rcpw);
		if (it != null) {
			RegClubForm<?> form = (RegClubForm<?>) rcpw.getForm();
			int dueDays = form.getDueDays_registrationFee(null).getInt();
			Date dueDate = form.getDueDate_registrationFee(null).getDate();
			if (it.receipt.getFormatted().hasUninvoicedOtherCosts()) {
				dueDays = form.getDueDays_other(null).getInt();
				dueDate = form.getDueDate_other(null).getDate();
			}
			try {
				InvoiceUtil.createInvoiceFromTemplate(it, true, false, dueDays, dueDate, new ProgressAdapter());
			} catch (InvoiceException e) {
				Logga.Crash(e);
			}
		}
	}

	/**
	 * Looks at the team-only cost receipt of the registration club. When the invoice rest has an
	 * excess in the club currency, it returns a template marked hasExcess only if at least one
	 * non-cancelled invoice itself shows an excess, paid or unpaid; when there is no excess but
	 * there are uninvoiced costs, it returns a template without hasExcess. In all other cases it
	 * returns null.
	 */
	private static InvoiceUtil.InvoiceTemplate findInvoice(TeamSubPostWrapper tspw, RegClubPostWrapper rcpw) {
		Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts(true, Collections.singleton(tspw));
		if (receipt != null) {
			if (receipt.getInvoiceRest().hasExcess(rcpw.getCurrency())) {
				List<Invoice> excessInvoices = new ArrayList<>();
				List<Invoice> excessInvoicesPayed = new ArrayList<>();
				for (Invoice i: receipt.getInvoices()) {
					if (i.getStatus() != Invoice.InvoiceStatus.CANCELLED) {
						if (receipt.getInvoiceRest(i).hasExcess(rcpw.getCurrency())) {
							// Invoices with an excess are split by whether anything has been paid
							// on them; all three non-empty combinations below give the same
							// template.
							if (!(i.getPayed() == 0d)) {
								excessInvoicesPayed.add(i);
							} else {
								excessInvoices.add(i);
							}
						}
					}
				}
				
				if (!excessInvoices.isEmpty() && !excessInvoicesPayed.isEmpty()) {
					InvoiceUtil.InvoiceTemplate template = new InvoiceUtil.InvoiceTemplate();
					template.rcpw = rcpw;
					template.receipt = receipt;
					template.hasExcess = true;
					return template;
				} else if (!excessInvoices.isEmpty()) {
					InvoiceUtil.InvoiceTemplate template = new InvoiceUtil.InvoiceTemplate();
					template.rcpw = rcpw;
					template.receipt = receipt;
					template.hasExcess = true;
					return template;
				} else if (!excessInvoicesPayed.isEmpty()) {
					InvoiceUtil.InvoiceTemplate template = new InvoiceUtil.InvoiceTemplate();
					template.rcpw = rcpw;
					template.receipt = receipt;
					template.hasExcess = true;
					return template;
				} else {
					return null;
				}
				
			} else if (receipt.getInvoiceRest().hasNotInvoicedCosts(rcpw.getCurrency())) {
				InvoiceUtil.InvoiceTemplate template = new InvoiceUtil.InvoiceTemplate();
				template.rcpw = rcpw;
				template.receipt = receipt;
				template.hasExcess = false;
				return template;
			}
		}
		
		return null;
	}


	/**
	 * Read-only team lookup: rights are required, then the team view is built by makeResponse.
	 */
	@GET
	@Path("team/{teamId}")
	public CheckInTeamResponse team(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		return makeResponse(tspw);
	}

	/**
	 * Builds the full team view from the team, its registration club and the edition. It sets the
	 * shared context language to English first, which stays set for the rest of the request. All
	 * checkin and payment endpoints end here, so any field added here shows up after every action.
	 */
	public CheckInTeamResponse makeResponse(TeamSubPostWrapper tspw) {
		
		common.context.Context.getContext().setLanguage(LanguageImpl.english());
		
		SubCup subcup = edition.getSubCups().get(0);
		Format formats = edition.getCup().getFormats();
		Language lang = LanguageImpl.english();
		// The form of the edition's first subcup supplies the shop sub-form whose products are
		// offered below.
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
		RegClubPostWrapper rcpw = tspw.getParent();
		RegistrationClub rc = rcpw.getRegClub();

		Team team = tspw.getTeam();

		CheckInTeamResponse resp = new CheckInTeamResponse();
		resp.teamId = tspw.getPost().getId();
		resp.regClubPostNr = tspw.getParent().getRegistrationNumber();
		resp.regClubPostId = tspw.getParent().getPost().getId();
		resp.name = tspw.getName().format(formats.format("<*'tspw_simple'*>"));
		resp.clubName = tspw.getParent().getNameString();
		resp.teamName = tspw.getTeamName();
		resp.checkinDate = tspw.getCheckinDate().getTime();
		resp.category = tspw.getCategory().getNameString();
		resp.categoryShortName = tspw.getCategory().getShortName();
		resp.currency = new ExternalRegClubPost.ExternalCurrency(rcpw.getCurrency().getJavaCurrency());
		// Amount and payed come from the team's own receipt, not from the club's merged costs.
		Receipt receipt = tspw.getMoneyWrapper().getReceipt();
		resp.amount = receipt.amount();
		resp.payed = receipt.payed();
		resp.externalEconomyUrl = getExternalEconomyUrl(tspw);
		FormattedReceipt fr = new FormattedReceipt(receipt);
		fr.groupBy(
			Form.class,
			Category.class,
			LodgingAlternative.class,
			LodgingAlternativeExtra.class,
			ShopProduct.class,
			TeamCostSubPostWrapper.class,
			TransportMoneyWrapper.TransportDirections.class,

			Money.MoneyType.class
		);

		for (FormattedReceipt child: fr.getChildren()) {
			Map<String, Object> map = new LinkedHashMap<>();
			resp.receipt.add(map);
			createFormattedReceipt(child, map);
		}

		// Every club payment is listed, each with the share that went to this team.
		for (Payment p: rcpw.getMoneyWrapper().getPayments()) {
			resp.payments.add(new ExternalCheckinPayment(p, tspw));
		}

		// Sums what is still unused on all payments of the registration club; payTeamWithRests
		// spends this.
		resp.paymentRest = 0;
		for (Payment p: rc.getPostWrapped().getMoneyWrapper().getPayments()) {
			resp.paymentRest+= p.rest();
		}

		resp.publicAccessCode = tspw.getPublicAccessCode();
		resp.numericPublicAccessCode = tspw.getNumericPublicAccessCode();
		
		resp.nrTeamsInRegClub = 0;
		resp.nrCheckedInTeamsInRegClub = 0;
		resp.nrNotCheckedInTeamsInRegClub = 0;

		for (TeamSubPostWrapper othertspw: rcpw.getTeams().without("removed")) {
			resp.nrTeamsInRegClub++;
			boolean isSelf = tspw.getPost().getId() == othertspw.getPost().getId();
			if (isSelf) {
				resp.nrNotCheckedInTeamsInRegClub++;
			} else if (othertspw.hasCheckedIn()) {
				resp.nrCheckedInTeamsInRegClub++;
			} else {
				resp.nrNotCheckedInTeamsInRegClub++;
			}
		}

		resp.leaderName = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
		resp.leaderPhone = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).get();
		resp.notes = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).get();

		// The phone falls back to the first team leader's phone, then to the registration club's
		// contact phone, when the check-in phone is blank.
		if (StringUtils.isBlank(resp.leaderPhone)) {
			for (TeamTeamleaderSubPostWrapper ttspw: tspw.getTeamleaders()) {
				resp.leaderPhone = ttspw.getPhone();
				break;
			}
		}

		if (StringUtils.isBlank(resp.leaderPhone)) {
			resp.leaderPhone = rcpw.getContactPhone();
		}

		resp.lodging = new CountMap<>();
		resp.lodging_dorms = new HashSetMap<>();
		String lodgingNameFormat = formats.format("<*'arena_simple'*>");
		List<LodgingEntity> les = LodgingEntityImpl.getLodgingEntities(rc);

		// For every club lodging, this team's persons are counted under the lodging name, with 0
		// when the team is not a lodger there; dorm labels for the team's dorm indexes are grouped
		// by the same name.
		for (LodgingEntity le: les) {
			if (le instanceof LodgingRegClub) {
				LodgingRegClub lrc = (LodgingRegClub) le;
				TeamLodger lodger = lrc.getTeamLodger(team);
				Lodging l = lrc.getLodging();
				if (l != null) {
					String lodging = l.getName().format(lodgingNameFormat);
					int persons = 0;
					if (lodger != null) {
						persons = lodger.getPersons();
					}
					resp.lodging.add(lodging, persons);
					if (lodger != null) {
						for (Map.Entry<Dorms, List<Integer>> e: lodger.getDorms().entrySet()) {
							Dorms dorms = e.getKey();
							List<Integer> dormIndexes = e.getValue();
							for (Integer i: dormIndexes) {
								resp.lodging_dorms.add(lodging, dorms.getLabel(i));
							}
						}
					}
				} else {
					int persons = 0;
					if (lodger != null) {
						persons = lodger.getPersons();
					}
					// Club lodgings without an assigned lodging are counted under a fixed
					// placeholder label.
					resp.lodging.add("(---)", persons);
				}
			}
		}
		
		// Offered alternatives: each lodging alternative, its extras, then every shop variant of
		// the team shopping sub-form; ids match the keys of bookings and of saveTeamBookings.
		for (LodgingAlternative alt: LodgingAlternativeImpl.get(edition)) {
			ExternalCheckinBookAlternative ealt = new ExternalCheckinBookAlternative();
			ealt.id = alt.getId();
			ealt.name = alt.getCompleteNameString(lang);
			ealt.price = alt.getPrice();
			// The lodging type label is read from the name's "name" entry here, while the club
			// view asks for the name in the cup's default language.
			ealt.lodgingType = alt.getLodgingType().getName().get("name");
			ealt.type = alt.getClass().getSimpleName();
			resp.alternatives.add(ealt);
			
			for (LodgingAlternativeExtra extra: alt.getExtras()) {
				ealt = new ExternalCheckinBookAlternative();
				ealt.id = extra.getId();
				ealt.name = alt.getCompleteNameString(lang) + " - " + EntityDescriptionWrapper.laExtraName(extra, lang);
				ealt.price = extra.getPrice();
				ealt.type = extra.getClass().getSimpleName();
				resp.alternatives.add(ealt);
			}
		}

		for (ShopProduct product: ShopProductImpl.byForm(form.getTeamSubForm().getShoppingSubForm())) {
			for (ShopProductVariant variant: product.getVariants()) {
				ExternalCheckinBookAlternative ealt = new ExternalCheckinBookAlternative();
				ealt.id = variant.getId();
				ealt.name = variant.getNameString();
				ealt.price = variant.getPrice();
				ealt.type = product.getNameString();
				resp.alternatives.add(ealt);
			}
		}


		// Remove-filter gör så att t ex felbokade alternativ som sen
		// raderas inte kommer med i resultatet.
		// Även avbokade.
		for (LodgingSubPostWrapper lspw: tspw.getLodgings().without("removed")) {
			resp.bookings.put(lspw.getLodgingAlternative().getId(), lspw.getPersons());
			for (LodgingExtraSubPostWrapper lespw: lspw.getLodgingExtras().without("removed")) {
				resp.bookings.put(lespw.getLodgingAlternativeExtra().getId(), lespw.getBookings());
			}
		}

		for (ShoppingSubPostWrapper sspw: tspw.getShoppingPosts().without("removed")) {
			resp.bookings.put(sspw.getVariant().getId(), sspw.getQuantity());
		}

		// Transport
		resp.hasTransport = edition.getCup().uses(Cup.Modules.transport);
		if (resp.hasTransport) {
			List<ExternalTeamArrivalPost> arrivals = new ArrayList<>();

			for (TeamArrivalSubPostWrapper taspw: tspw.getArrivals().without("removed")) {
				if (taspw.isTransportActive()) {
					arrivals.add(new ExternalTeamArrivalPost(taspw, wr.getLanguage()));
				}
			}
			// Same merging as in the club view, limited to this team's arrivals, so a row groups
			// the team's posts that share an arrival or departure key.
			Map<String, ExternalTransportRow> rows = new HashMap<>();
			for (ExternalTeamArrivalPost etap: arrivals) {
				String arrivalKey = "Arrival_" + etap.arrivalKey;
				ExternalTransportRow arrivalRow = rows.get(arrivalKey);
				if (arrivalRow == null) {
					arrivalRow = new ExternalTransportRow();
					rows.put(arrivalKey, arrivalRow);
				}
				if (!StringUtils.isBlank(arrivalRow.teams)) {
					arrivalRow.teams = arrivalRow.teams + ", ";
				}
				arrivalRow.teams = arrivalRow.teams + etap.teamName;
				arrivalRow.key = etap.arrivalKey;
				arrivalRow.method = etap.arrivalMethod.toString();
				arrivalRow.direction = "arrival";
				arrivalRow.travelCenter = etap.arrivalTravelCenter == null? "" : etap.arrivalTravelCenter.name;
				arrivalRow.line = etap.arrivalLine;
				arrivalRow.lodging = etap.lodgingDescription;
				arrivalRow.time = etap.arrivalDate;
				arrivalRow.persons+= etap.arrivalPersons;
				String n = etap.arrivalNotes;
				if (n!=null && !arrivalRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
					if (!StringUtils.isBlank(arrivalRow.notes)) {
						arrivalRow.notes = arrivalRow.notes + "<br/> ";	
					}
					arrivalRow.notes = arrivalRow.notes + etap.arrivalNotes;
				}
				
				String departureKey = "Departure_" + etap.departureKey;
				ExternalTransportRow departureRow = rows.get(departureKey);
				if (departureRow == null) {
					departureRow = new ExternalTransportRow();
					rows.put(departureKey, departureRow);
				}
				if (!StringUtils.isBlank(departureRow.teams)) {
					departureRow.teams = departureRow.teams + ", ";
				}
				departureRow.teams = departureRow.teams + etap.teamName;
				departureRow.key = etap.departureKey;
				departureRow.method = etap.departureMethod.toString();
				departureRow.direction = "departure";
				departureRow.travelCenter = etap.departureTravelCenter == null? "" : etap.departureTravelCenter.name;
				departureRow.line = etap.departureLine;
				departureRow.lodging = etap.lodgingDescription;
				departureRow.time = etap.departureDate;
				departureRow.persons+= etap.departurePersons;
				n = etap.departureNotes;
				if (n!=null && !departureRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
					if (!StringUtils.isBlank(departureRow.notes)) {
						departureRow.notes = departureRow.notes + "<br/> ";
					}
					departureRow.notes = departureRow.notes + etap.departureNotes;
				}
			}
			resp.transportArrivalRows = Util.filter(rows.values(), new Predicate<ExternalTransportRow>() {
				@Override
				public boolean apply(ExternalTransportRow input) {
					return input.direction.equals("arrival");
				}
			});
			resp.transportDepartureRows = Util.filter(rows.values(), new Predicate<ExternalTransportRow>() {
				@Override
				public boolean apply(ExternalTransportRow input) {
					return input.direction.equals("departure");
				}
			});
		}

		// For each non-removed player, other players of the same form with the same birth date and
		// a case-insensitively equal name are checked; when any of their teams has checked in, its
		// date and leader name are taken, and the last match wins.
		for (TeamPlayerSubPostWrapper tpspw: tspw.getPlayers().without("removed")) {
			String name = tpspw.getNameString();
			Long checkinDate = null;
			String checkinName = null;
			for (TeamPlayerSubPostWrapper other: TeamPlayerSubPostWrapper.getByBirthDate(tpspw.getBirthDate(), tpspw.getForm())) {
				if (Util.equalsIgnoreCase(name, other.getNameString())) {
					if (other.getParent().hasCheckedIn()) {
						checkinDate = other.getParent().getCheckinDate().getTime();
						checkinName = other.getParent().getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
					}
				}
			}

			CheckInPlayer p = new CheckInPlayer(tpspw, checkinDate, checkinName);
			resp.players.add(p);
		}

		for (TeamTeamleaderSubPostWrapper ttspw: tspw.getTeamleaders().without("removed")) {
			String email = ttspw.getEmail();
			String name = ttspw.getNameString();
			// The leader guid joins name and email as given, without lower-casing, matching the
			// exact-name comparison used below.
			int guid = (name + "|" + email).hashCode();

			Long checkinDate = null;
			String checkinName = null;
			// Leaders are matched by email and exact name, so a leader who has already checked in
			// with another team shows that check-in.
			for (TeamTeamleaderSubPostWrapper other: TeamTeamleaderSubPostWrapper.getByEmail(email, ttspw.getForm())) {
				if (Util.equals(name, other.getNameString())) {
					if (other.getParent().hasCheckedIn()) {
						checkinDate = other.getParent().getCheckinDate().getTime();
						checkinName = other.getParent().getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
					}
				}
			}

			resp.leaders.add(new CheckInLeader(guid, name, checkinDate, checkinName, email, ttspw.getPhone()));
		}

		return resp;
	}

	/**
	 * Stores leader name, phone and notes, checks the team in now and marks the post pending, then
	 * returns the fresh view.
	 */
	@PUT @Path("team/{teamId}/status")
	public CheckInTeamResponse checkinTeam(
		@PathParam("teamId") int teamId,
		CheckInTeamPayload payload
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).set(payload.leaderName);
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).set(payload.leaderPhone);
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).set(payload.notes);
		tspw.checkIn(new Date(), null);
		tspw.setStatus(Revision.Status.PENDING);
		return makeResponse(tspw);
	}

	/**
	 * Clears the leader name and phone and undoes the check-in; the notes field is left as it is.
	 */
	@DELETE @Path("team/{teamId}/status")
	public CheckInTeamResponse undoCheckinTeam(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).clear();
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).clear();
		tspw.undoCheckIn();
		tspw.setStatus(Revision.Status.PENDING);
		return makeResponse(tspw);
	}

	/**
	 * Applies the same check-in to each id of a comma-separated list, in order; when a later id
	 * fails the edition check with 403, teams earlier in the list stay checked in.
	 */
	@PUT @Path("teams/{teamIds}/status")
	public List<CheckInTeamResponse> checkinTeams(
		@PathParam("teamIds") String teamIds,
		CheckInTeamPayload payload
	) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		List<CheckInTeamResponse> list = new ArrayList<>();
		for (String _id: teamIds.split(",")) {
			// Each part is converted with Util.toInt, so spacing around ids in the list is handled
			// as that method handles it.
			int teamId = Util.toInt(_id);
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
			requireEdition(tspw);
			tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).set(payload.leaderName);
			tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).set(payload.leaderPhone);
			tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).set(payload.notes);
			tspw.checkIn(new Date(), null);
			tspw.setStatus(Revision.Status.PENDING);
			list.add(makeResponse(tspw));
		}
		return list;
	}

	/**
	 * Bulk undo with the same per-id order and partial-failure behaviour as checkinTeams.
	 */
	@DELETE @Path("teams/{teamIds}/status")
	public List<CheckInTeamResponse> undoCheckinTeams(@PathParam("teamIds") String teamIds) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		List<CheckInTeamResponse> list = new ArrayList<>();
		for (String _id: teamIds.split(",")) {
			int teamId = Util.toInt(_id);
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
			requireEdition(tspw);
			tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).clear();
			tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).clear();
			tspw.undoCheckIn();
			tspw.setStatus(Revision.Status.PENDING);
			list.add(makeResponse(tspw));
		}
		return list;
	}

	/**
	 * Turns one receipt node into JSON-like maps: a node whose pivot class is Money.MoneyType
	 * becomes {"Leaf": ...}, any other becomes {"Group": {name, amount, payed, optional entityId},
	 * "Children": [...]} and recurses. LinkedHashMap keeps the key order stable for the client.
	 */
	private static void createFormattedReceipt(FormattedReceipt fr, Map<String, Object> parent) {
		if (fr.getPivotClass().equals(Money.MoneyType.class)) {
			Map<String, Object> leaf = new LinkedHashMap<>();
			parent.put("Leaf", leaf);
			createReceiptLeaf(fr, leaf);
		} else {
			Map<String, Object> group = new LinkedHashMap<>();
			parent.put("Group", group);
			group.put("name", ReceiptUtil.getDescription(fr.getPivotObject()));
			group.put("amount", fr.getReceipt().amount());
			group.put("payed", fr.getReceipt().payed());
			// An entity id is added only when the pivot wraps an entity, so the client can link
			// the group to it.
			if (fr.getPivotObject() instanceof EntityWrapper) {
				EntityWrapper ew = (EntityWrapper) fr.getPivotObject();
				group.put("entityId", ew.getEntity().getId());
			}
			List<Map<String, Object>> list = new ArrayList<>();
			parent.put("Children", list);
			for (FormattedReceipt child: fr.getChildren()) {
				Map<String, Object> childNode = new LinkedHashMap<>();
				list.add(childNode);
				createFormattedReceipt(child, childNode);
			}
		}
	}

	/**
	 * Fills one leaf map with the pivot's id and class, its description, VAT figures and price,
	 * count, discount, amount and payed. Price, count, discount and payed are stored as strings.
	 */
	private static void createReceiptLeaf(FormattedReceipt fr, Map<String, Object> parent) {
		Object pivot = fr.getPivotObject();
		if (pivot instanceof Entity) {
			parent.put("pivotObjectId", ((Entity)pivot).getId());
		}
		parent.put("pivotObjectClass", pivot.getClass().getSimpleName());
		parent.put("name", ReceiptUtil.getDescription(pivot));

		// Beräkna moms från original-receiptwrapper, inte från den
		// formatterade trädstrukturen.
		VAT vat = fr.getReceipt().getVatAmount();

		parent.put("totalVat", vat.totalVatAmount());
		parent.put("vatSource", vat.totalInclVat());

		// Only the inferred VAT percentage is sent; the second value of the tuple is not used.
		Tuple<Integer, Double> vatAnalysis = vat.inferVatPercentageAndNoVatLimit();

		parent.put("vatPercentage", vatAnalysis.getFirst());

		FormattedReceipt money = fr.getChildren(Money.MoneyType.Money);
		FormattedReceipt discounts = fr.getChildren(Money.MoneyType.Discount);
		// The unit price is the money amount divided by its count, so 600.0 over 3 items gives
		// "200.0"; with no money child price is "0.0" and count "0".
		parent.put("price", ""+(money != null? money.getReceipt().amount() / money.getReceipt().count() : 0.0));
		parent.put("count", ""+(money != null? money.getReceipt().count() : 0));
		parent.put("discount", ""+(discounts != null? discounts.getReceipt().amount() : 0.0));
		parent.put("amount", fr.getReceipt().amount());

		double payments = 0;
		// payed stays 0 unless the money child has payments, in which case it is that child's paid
		// total.
		if (money != null && !money.getReceipt().getPayments().isEmpty()) {
			for (Payment p: money.getReceipt().getPayments()) {
				Map<String, Object> payer = new LinkedHashMap<>();
				parent.put("Payer", payer);
				payer.put("name", p.getPayerName());
			}
			payments = money.getReceipt().payed();
		}
		parent.put("payed", ""+payments);
	}
}
