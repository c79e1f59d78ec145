/*
 * Serves the check-in screens of an admin app for one edition. A config endpoint picks club-level
 * or team-level check-in. Club and team endpoints read the check-in state, mark or undo check-in,
 * record or delete cash payments and save lodging bookings. Every endpoint first requires the
 * CheckIn app-admin right, and each endpoint that writes also rejects a club or team from another
 * edition through requireEdition. Each write ends by rebuilding the view with makeResponse, so the
 * client gets the refreshed state back. makeResponse flattens grouped receipts into nested maps
 * via createFormattedReceipt and createReceiptLeaf.
 */
package modules.web.core.rest.app;

import com.google.common.base.Predicate;

import common.CountMap;
import common.EntityWrapper;
import common.ProgressAdapter;
import common.Tuple;
import common.Util;
import common.log.Logga;
import common.name.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.QrCode;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.NameClubImpl;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.impl.LodgingEntityImpl;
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
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.economy.VAT;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.app.AppInstallQrCodes;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.ExternalRegClubPost;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.invoices.InvoiceUtil;

public class AppAdminCheckInResource2 {

	/**
	 * JAX-RS injects the request wrapper. It is used for the right check and gives the language
	 * for building arrival posts.
	 */
	@Context
	WebRequest wr;

	/**
	 * Scopes every endpoint. It must be set through setEdition before any endpoint runs, because
	 * each endpoint dereferences it straight away.
	 */
	private Edition edition;

	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	/**
	 * Flat snapshot of one non-removed player, built only from the team view's player loop.
	 */
	public static class CheckInPlayer
	{
		public int id;
		public String name;
		public int shirtNr;
		public String birthDate;

		public CheckInPlayer(TeamPlayerSubPostWrapper tpspw)
		{
			id = tpspw.getPost().getId();
			name = tpspw.getNameString();
			shirtNr = tpspw.getShirtNr();
			birthDate = tpspw.getBirthDate();
		}
	}

	/**
	 * Team view. checkinDate is in epoch milliseconds, and receipt holds one nested map per
	 * top-level group from createFormattedReceipt.
	 */
	public static class CheckInTeamResponse
	{

		public int teamId;
		public String name;
		public long checkinDate = 0;

		public List<CheckInPlayer> players = new ArrayList();

		public List<Map<String,Object>> receipt = new ArrayList<>();

		public String category;
		public double amount;
		public double payed;

		public ExternalRegClubPost.ExternalCurrency currency;

		public String publicAccessCode;
		public String numericPublicAccessCode;
	}

	/**
	 * descr is always the empty string. checkin is true only for payments recorded in the
	 * CheckinTab context, which is the context newClubPayment sets.
	 */
	public static class ExternalCheckinPayment
	{
		public int id;
		public String descr;
		public long date;
		public String payer;
		public double amount;
		public boolean checkin;
		public String notes;

		public ExternalCheckinPayment(Payment p)
		{
			id = p.getId();
			descr = "";
			date = p.getDate().getTime();
			payer = p.getPayerName();
			amount = p.amount();
			checkin = p.getPaymentContext() == Payment.PaymentContext.CheckinTab;
			notes = p.getNotes();
		}
	}

	/**
	 * bookings maps a booked entity id to a count: lodging alternatives give persons, extras give
	 * bookings and shop variants give quantity. All three share one map, so a repeated id keeps
	 * the last value put.
	 */
	public static class ExternalCheckinTeam
	{
		public String name;
		public String category;

		public Map<Integer,Integer> bookings = new HashMap<>();

		public int id;
	}

	/**
	 * type is the implementation's simple class name, which lets the client tell alternatives
	 * apart from their extras.
	 */
	public static class ExternalCheckinBookAlternative
	{
		public String name;
		public double price;
		public String type;
		public int id;
	}

	/**
	 * Club view, aggregated over all registration clubs of the name club. checkinDate stays 0 when
	 * the club has not checked in.
	 */
	public static class CheckInClubResponse
	{
		public int clubId;
		public String name;
		public long checkinDate = 0;

		public List<ExternalCheckinTeam> teams = new ArrayList();

		public List<ExternalCheckinPayment> payments = new ArrayList<>();

		/**
		 * Persons summed per lodging name, filled in the lodging loop of makeResponse.
		 */
		public CountMap<String> lodging;

		public List<Map<String,Object>> receipt = new ArrayList<>();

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
	 * checkInPerClub and checkInPerTeam are never both true, because one is set as the negation of
	 * the other.
	 */
	public static class CheckInConfig
	{
		public String searchUrl;
		public boolean checkInPerClub;
		public boolean checkInPerTeam;
	}

	@GET
	public CheckInConfig checkIn() {
		// The right check runs before any data is read, so a caller without the right gets
		// nothing, not even the config.
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);

		CheckInConfig config = new CheckInConfig();
		config.checkInPerClub = edition.getCup().getSetting(Cup.CupSettings.checkinPerClub).isTrue();

		// this cup always checks in per club
		if (edition.getCup().getId() == 5005668)
			config.checkInPerClub = true;

		config.checkInPerTeam = !config.checkInPerClub;
		// The search URL embeds the edition id and a Club or Team suffix taken from the same flag,
		// so the client searches at the level it will check in at.
		config.searchUrl = String.format("https://scores.tournament.example/%d,service/search%sForCheckIn",
			edition.getId(), config.checkInPerClub ? "Club" : "Team");

		return config;
	}

	@GET
	@Path("club/{clubId}")
	public CheckInClubResponse club(@PathParam("clubId") int clubId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);

		return makeResponse(nc);
	}

	/**
	 * Builds the club view in several passes over the registration clubs. The passes collect teams
	 * and their bookings, list every bookable alternative of the edition, merge team-cost
	 * receipts, add up payments, count lodging persons and fold transport posts into rows. Removed
	 * teams, lodgings, extras, shopping posts and arrivals are filtered out with
	 * without("removed") throughout.
	 */
	private CheckInClubResponse makeResponse(NameClub nc) {
		Format formats = edition.getCup().getFormats();
		Language lang = edition.getCup().getDefaultLanguage();

		CheckInClubResponse resp = new CheckInClubResponse();
		resp.clubId = nc.getId();
		resp.name = nc.getNameString();
		resp.checkinDate = getCheckinDate(nc);

		RegClubForm form = null;

		for (RegistrationClub rc : nc.getRegistrationClubs())
		{
			RegClubPostWrapper rcpw = rc.getPostWrapped();

			form = rcpw.getForm();

			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");

			for (TeamSubPostWrapper tspw : teams)
			{
				ExternalCheckinTeam team = new ExternalCheckinTeam();
				team.id = tspw.getPost().getId();
				team.category = tspw.getCategory().getNameString();
				team.name = tspw.getName().format(formats.format("<*'tspw_shortcat'*>"));

				// Leader name, phone and notes come from checked-in teams. Each one overwrites the
				// last, so the last checked-in team visited wins.
				if(tspw.hasCheckedIn())
				{
					resp.leaderName = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
					resp.leaderPhone = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).get();
					resp.notes = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).get();
				}

				// Lodging persons and the bookings of each extra go into the same team map, keyed
				// by alternative or extra id.
				for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
					team.bookings.put(lspw.getLodgingAlternative().getId(), lspw.getPersons());

					for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
						team.bookings.put(lespw.getLodgingAlternativeExtra().getId(), lespw.getBookings());
					}
				}

				for (ShoppingSubPostWrapper sspw : tspw.getShoppingPosts().without("removed")) {
					team.bookings.put(sspw.getVariant().getId(), sspw.getQuantity());
				}

				resp.teams.add(team);
			}
		}

		// Lists every lodging alternative of the edition, booked or not, each followed by its
		// extras. An extra's name is prefixed with its parent's full name and a dash, for example
		// "A - B".
		for (LodgingAlternative alt : LodgingAlternativeImpl.get(edition)) {
			ExternalCheckinBookAlternative ealt = new ExternalCheckinBookAlternative();
			ealt.id = alt.getId();
			ealt.name = alt.getCompleteNameString(lang);
			ealt.price = alt.getPrice();
			ealt.type = alt.getClass().getSimpleName();
			resp.alternatives.add(ealt);

			for (LodgingAlternativeExtra extra : alt.getExtras()) {
				ealt = new ExternalCheckinBookAlternative();
				ealt.id = extra.getId();
				ealt.name = alt.getCompleteNameString(lang) + " - " + EntityDescriptionWrapper.laExtraName(extra, lang);
				ealt.price = extra.getPrice();
				ealt.type = extra.getClass().getSimpleName();
				resp.alternatives.add(ealt);
			}
		}

		// The first registration club's team-cost receipt becomes the accumulator, and the
		// receipts of later clubs are merged into it.
		Receipt r = null;

		for (RegistrationClub rc : nc.getRegistrationClubs())
		{
			RegClubPostWrapper rcpw = rc.getPostWrapped();

			Receipt r2 = rcpw.getMoneyWrapper().getTeamCosts();

			if (r == null)
				r = r2;
			else
				r.merge(r2);

			// Overwritten on each pass, so the currency of the last registration club is the one
			// reported.
			resp.currency = new ExternalRegClubPost.ExternalCurrency(rcpw.getCurrency().getJavaCurrency());
		}

		FormattedReceipt fr = new FormattedReceipt(r);
		// Nests the receipt in this order of levels. Money.MoneyType is last, so
		// createFormattedReceipt turns that level into leaves and every level above it into
		// groups.
		fr.groupBy(Form.class,
			Category.class,
			LodgingAlternative.class,
			LodgingAlternativeExtra.class,
			ShopProduct.class,
			TeamCostSubPostWrapper.class,
			TransportMoneyWrapper.TransportDirections.class,
			Money.MoneyType.class);

		for (FormattedReceipt child : fr.getChildren())
		{
			Map<String, Object> map = new LinkedHashMap<>();
			resp.receipt.add(map);

			createFormattedReceipt(child, map);
		}

		resp.amount = r.amount();

		// Each payment of every registration club is listed, and its amount is added to payed. So
		// payed covers all clubs while amount covers the merged team costs.
		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			for (Payment p : rc.getPostWrapped().getMoneyWrapper().getPayments()) {
				resp.payments.add(new ExternalCheckinPayment(p));
				resp.payed += p.amount();
			}
		}

		// Persons are added per lodging name. LodgingRegClub entries without an assigned lodging
		// are counted under one fixed label.
		resp.lodging = new CountMap<>();
		String lodgingNameFormat = formats.format("<*'arena_simple'*>");
		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			List<LodgingEntity> les = LodgingEntityImpl.getLodgingEntities(rc);

			for (LodgingEntity le : les) {
				// Only LodgingRegClub entities are counted. Other lodging entity kinds are
				// skipped.
				if (le instanceof LodgingRegClub) {
					LodgingRegClub lrc = (LodgingRegClub) le;

					Lodging l = lrc.getLodging();
					if (l != null) {
						String lodging = lrc.getLodging().getName().format(lodgingNameFormat);
						int persons = lrc.getPersons();
						resp.lodging.add(lodging, persons);
					}
					else {
						int persons = lrc.getPersons();
						resp.lodging.add("(ej placerade)", persons);
					}
				}
			}
		}

		// Only arrivals whose transport is active become transport rows.
		List<ExternalTeamArrivalPost> arrivals = new ArrayList<>();

		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without("removed")) {
				for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
					if (taspw.isTransportActive())
						arrivals.add(new ExternalTeamArrivalPost(taspw, wr.getLanguage()));
				}
			}
		}

		// Rows are keyed by a direction prefix plus the post's arrival or departure key, so teams
		// sharing a key fold into one row. Team names are joined with ", ", persons are summed and
		// notes are appended. Scalar fields take the last post's values. Example: two teams with
		// the same arrival key and 10 and 12 persons give one row "A, B" with 22 persons.
		Map<String, ExternalTransportRow> rows = new HashMap<>();

		for (ExternalTeamArrivalPost etap : arrivals)
		{
			String arrivalKey = "Arrival_" + etap.arrivalKey;
			ExternalTransportRow arrivalRow = rows.get(arrivalKey);
			if (arrivalRow == null) {
				arrivalRow = new ExternalTransportRow();
				rows.put(arrivalKey, arrivalRow);
			}

			// The separator is added only when the row already names a team, so the first name has
			// no leading comma.
			if (!StringUtils.isBlank(arrivalRow.teams))
				arrivalRow.teams += ", ";

			arrivalRow.teams += etap.teamName;
			arrivalRow.key = etap.arrivalKey;
			arrivalRow.method = etap.arrivalMethod.toString();
			arrivalRow.direction = "arrival";
			arrivalRow.travelCenter = etap.arrivalTravelCenter == null ? "" : etap.arrivalTravelCenter.name;
			arrivalRow.line = etap.arrivalLine;
			arrivalRow.lodging = etap.lodgingDescription;
			arrivalRow.time = etap.arrivalDate;
			arrivalRow.persons += etap.arrivalPersons;

			String n = etap.arrivalNotes;
			// A note is appended only when the row's notes do not already contain it, compared
			// case-insensitively after trimming. With "Late bus" already present, "late bus " is
			// skipped. Notes are separated by "<br/> ".
			if (n != null && !arrivalRow.notes.toLowerCase().contains(n.toLowerCase().trim() )) {
				if (!StringUtils.isBlank(arrivalRow.notes))
					arrivalRow.notes += "<br/> ";

				arrivalRow.notes += etap.arrivalNotes;
			}

			// Every active arrival post also adds to a departure row, keyed and merged in the same
			// way as arrivals.
			String departureKey = "Departure_" + etap.departureKey;
			ExternalTransportRow departureRow = rows.get(departureKey);
			if (departureRow == null) {
				departureRow = new ExternalTransportRow();
				rows.put(departureKey, departureRow);
			}

			if (!StringUtils.isBlank(departureRow.teams))
				departureRow.teams += ", ";

			departureRow.teams += etap.teamName;
			departureRow.key = etap.departureKey;
			departureRow.method = etap.departureMethod.toString();
			departureRow.direction = "departure";
			departureRow.travelCenter = etap.departureTravelCenter == null ? "" : etap.departureTravelCenter.name;
			departureRow.line = etap.departureLine;
			departureRow.lodging = etap.lodgingDescription;
			departureRow.time = etap.departureDate;
			departureRow.persons += etap.departurePersons;

			n = etap.departureNotes;
			if (n != null && !departureRow.notes.toLowerCase().contains(n.toLowerCase().trim() )) {
				if (!StringUtils.isBlank(departureRow.notes))
					departureRow.notes += "<br/> ";

				departureRow.notes += etap.departureNotes;
			}

		}

		// Splits the merged rows by direction. They come from a HashMap, so the order of rows in
		// each list is unspecified.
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

		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without("removed")) {
				leaderName = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).get();
				leaderPhone = tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).get();
			}
		}

		return resp;
	}

	/**
	 * teams and notes start as "" so that += and the contains check work on the first post without
	 * null handling.
	 */
	public static class ExternalTransportRow
	{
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
	 * Answers 403 when the club belongs to a different edition than the one this resource serves.
	 */
	private void requireEdition(NameClub nc) {
		if (nc.getEdition().getId() != edition.getId())
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	/**
	 * The team's edition is reached through its parent registration's form.
	 */
	private void requireEdition(TeamSubPostWrapper tspw) {
		if (tspw.getParent().getForm().getEdition().getId() != edition.getId())
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	/**
	 * Returns the check-in date of the first non-removed team found, taken from the first
	 * registration club that has any. It returns 0 when the club has not checked in or has no such
	 * team.
	 */
	private long getCheckinDate(NameClub nc) {
		if (nc.hasCheckedIn()) {
			for (RegistrationClub rc : nc.getRegistrationClubs()) {
				RegClubPostWrapper rcpw = rc.getPostWrapped();

				PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");

				for (TeamSubPostWrapper tspw : teams) {
					return tspw.getCheckinDate().getTime();
				}
			}
		}

		return 0;
	}

	public static class CheckInClubPayload
	{
		public String leaderName;
		public String leaderPhone;
		public String notes;
	}

	@PUT
	@Path("club/{clubId}/status")
	public CheckInClubResponse checkinClub(@PathParam("clubId") int clubId, CheckInClubPayload payload) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		Date d = new Date();
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		requireEdition(nc);
		// Sets the cup id on the current context from the club's own cup before any team is
		// written.
		common.context.Context.getContext().setCupId(nc.getEdition().getCup().getId());

		for (RegistrationClub rc : nc.getRegistrationClubs())
		{
			for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without("removed"))
			{
				tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).set(payload.leaderName);
				tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).set(payload.leaderPhone);
				tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinNotes).set(payload.notes);
				tspw.checkIn(d, null);
				tspw.setStatus(Revision.Status.PENDING);
			}
		}

		return makeResponse(nc);
	}

	public static class PaymentPayload
	{
		public String payerName;
		/**
		 * Its sign must agree with what the club owes in total. A positive amount is rejected when
		 * the total is negative, and a negative amount when the total is positive.
		 */
		public double amount;
		public String notes;
	}

	@DELETE
	@Path("club/{clubId}/payments")
	public CheckInClubResponse removeClubPayments(@PathParam("clubId") int clubId, @QueryParam("ids") String ids) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		requireEdition(nc);

		// The set of ids the club owns is collected first, so a request cannot remove another
		// club's payment.
		Set<Integer> paymentIds = new HashSet<>();
		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			for (Payment p : rc.getPostWrapped().getMoneyWrapper().getPayments()) {
				paymentIds.add(p.getId());
			}
		}

		String[] parts = ids.split(",");

		for (String part : parts) {
			int id = Util.toInt(part);

			if (id > 0 && paymentIds.contains(id))
				EntityImpl.removeEntity(id);
		}

		return makeResponse(nc);
	}

	@PUT
	@Path("club/{clubId}/payments")
	public CheckInClubResponse newClubPayment(@PathParam("clubId") int clubId, PaymentPayload payload) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		Date d = new Date();
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		requireEdition(nc);
		common.context.Context.getContext().setCupId(nc.getEdition().getCup().getId());

		// create invoices
		ProgressAdapter pl = new ProgressAdapter();

		// Chooses which registration clubs need invoices before paying, so the payments below have
		// invoices to apply to.
		InvoiceUtil.FindInvoicesResult invoiceResult = findInvoices(nc);

		RegClubForm<?> form = RegClubFormImpl.getForm(nc.getEdition(), nc.getSubCup());
		// The due days and due date come from the registration form's settings for other costs and
		// are passed on to invoice creation.
		int dueDays = form.getDueDays_other(null).getInt();
		Date dueDate = form.getDueDate_other(null).getDate();

		InvoiceUtil.createInvoices(invoiceResult, true, false, pl, dueDays, dueDate);

		// find to pay per club

		double amount = payload.amount;
		double totalToPay = 0;

		Map<RegistrationClub,Double> rcToPay = new HashMap<>();
		Map<RegistrationClub, Boolean> rcShouldPay = new HashMap<>();

		List<RegistrationClub> rcs = nc.getRegistrationClubs();
		for (RegistrationClub rc : rcs)
		{
			RegClubPostWrapper rcpw = rc.getPostWrapped();

			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);

			// shouldPay becomes true when any active invoice of the club still has a nonzero
			// balance.
			double toPay = 0;
			boolean shouldPay = false;

			for (Invoice i : invoices) {
				if (i.isActive())
				{
					double p = i.getToPay() - i.getPayed();

					toPay += p;
					if (p != 0)
						shouldPay = true;
				}
			}

			rcToPay.put(rc, toPay);
			rcShouldPay.put(rc, shouldPay);

			// The outstanding figure used below for ordering and capping is the club's team costs
			// minus what it has already paid.
			toPay = rcpw.getMoneyWrapper().getTeamCosts().amount() - rcpw.getMoneyWrapper().payed();
			rcToPay.put(rc, toPay);

			totalToPay += toPay;
		}

		// Total owed 300 with an amount of -50 gives 400 Bad Request. When the total is exactly 0,
		// either sign passes.
		if (totalToPay > 0 && amount < 0) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		if (totalToPay < 0 && amount > 0) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		final double _amount = amount;

		// For a positive amount, clubs are sorted by ascending outstanding, and for a negative
		// amount by descending outstanding. Example: outstanding 100 and 40 with amount 120 gives
		// the order 40, 100.
		Collections.sort(rcs, new Comparator<RegistrationClub>() {
			@Override
			public int compare(RegistrationClub rc1, RegistrationClub rc2) {
				double toPay1 = rcToPay.get(rc1);
				double toPay2 = rcToPay.get(rc2);

				if (_amount > 0) {
					return Double.compare(toPay1, toPay2);
				}
				else {
					return - Double.compare(toPay1, toPay2);
				}
			}
		});

		for (RegistrationClub rc : rcs) {
			// Stops as soon as the whole amount has been assigned.
			if (amount == 0)
				break;

			RegClubPostWrapper rcpw = rc.getPostWrapped();

			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);

			double toPay = rcToPay.get(rc);
			boolean shouldPay = rcShouldPay.get(rc);

			// A club is skipped only when nothing is outstanding and none of its invoices has an
			// open balance.
			if (!shouldPay && toPay == 0)
				continue;

			// The club's share is capped at the amount remaining. Outstanding -80 with -50
			// remaining gives a payment of -50, and in the 120 example the 100 club receives 80.
			if (amount < 0 && toPay < amount) {
				toPay = amount;
			}

			if (amount > 0 && toPay > amount) {
				toPay = amount;
			}

			// The payment is tied to this registration club and applied to its invoices. Any part
			// left unapplied is only logged.
			Payment payment = PaymentImpl.construct(payload.payerName, "", rcpw, toPay, false);

			payment.setPaymentContext(Payment.PaymentContext.CheckinTab);
			payment.setDate(d);
			payment.setPaymentMethod(Payment.PaymentMethod.Cash);
			payment.setNotes(payload.notes);

			payment.pay(invoices);

			if (payment.rest() != 0) {
				Logga.Debug("CheckInPayment", "Rest was not 0, it was " + payment.rest() + " for rcpw:" + rcpw.getPost().getId());
			}

			amount -= toPay;
		}

		// Whatever is left after all clubs goes to the first club in sorted order. Example: amount
		// 200 with outstanding 40 and 100 leaves 60 for the first club.
		if (amount != 0) {
			RegistrationClub rc = Util.first(rcs);

			RegClubPostWrapper rcpw = rc.getPostWrapped();
			Payment payment = PaymentImpl.construct(payload.payerName, "", rcpw, amount, false);

			payment.setPaymentContext(Payment.PaymentContext.CheckinTab);
			payment.setDate(d);
			payment.setNotes(payload.notes);
			payment.setPaymentMethod(Payment.PaymentMethod.Cash);
		}

		return makeResponse(nc);
	}

	/**
	 * For each registration club with a team-cost receipt, the club is added with flag true when
	 * the receipt's overall invoice rest has excess and at least one non-cancelled invoice has
	 * excess of its own. Otherwise it is added with flag false when costs remain that are not
	 * invoiced. A club whose overall rest has excess but none of whose invoices has excess is not
	 * added.
	 */
	private static InvoiceUtil.FindInvoicesResult findInvoices(NameClub nc)
	{
		InvoiceUtil.FindInvoicesResult result = new InvoiceUtil.FindInvoicesResult();

		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			RegClubPostWrapper rcpw = rc.getPostWrapped();

			Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts();
			if (receipt == null)
				continue;

			if (receipt.getInvoiceRest().hasExcess(rcpw.getCurrency())) {
				List<Invoice> excessInvoices = new ArrayList<>();
				List<Invoice> excessInvoicesPayed = new ArrayList<>();

				for (Invoice i : receipt.getInvoices()) {
					if (i.getStatus() == Invoice.InvoiceStatus.CANCELLED)
						continue;

					if (receipt.getInvoiceRest(i).hasExcess(rcpw.getCurrency())) {
						if (i.getPayed() != 0)
							excessInvoicesPayed.add(i);
						else
							excessInvoices.add(i);
					}
				}

				if (!excessInvoices.isEmpty() && !excessInvoicesPayed.isEmpty()) {
					result.add(rcpw, receipt, true);
				}
				else if (!excessInvoices.isEmpty())
				{
					result.add(rcpw, receipt, true);
				}
				else if (!excessInvoicesPayed.isEmpty())
				{
					result.add(rcpw, receipt, true);
				}
			}
			else if (receipt.getInvoiceRest().hasNotInvoicedCosts(rcpw.getCurrency())) {
				result.add(rcpw, receipt, false);
			}
		}

		return result;
	}

	@DELETE
	@Path("club/{clubId}/status")
	public CheckInClubResponse undoCheckinClub(@PathParam("clubId") int clubId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		requireEdition(nc);
		common.context.Context.getContext().setCupId(nc.getEdition().getCup().getId());

		for (RegistrationClub rc : nc.getRegistrationClubs())
		{
			for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without("removed"))
			{
				tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderName).clear();
				tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.CheckinLeaderPhone).clear();
				tspw.undoCheckIn();
				tspw.setStatus(Revision.Status.PENDING);
			}
		}

		return makeResponse(nc);
	}

	@PUT
	@Path("club/{clubId}/bookings/{alternativeId}")
	public CheckInClubResponse saveBookings(
		@PathParam("clubId") int clubId,
		@PathParam("alternativeId") int alternativeId,
		Map<Integer,Integer> bookings) {

		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		NameClub nc = EntityFactory.get(clubId, NameClubImpl.class);
		requireEdition(nc);
		common.context.Context.getContext().setCupId(nc.getEdition().getCup().getId());

		// The club's team ids are gathered first so each map key can be checked for membership
		// before it is written.
		Set<Integer> teamIds = new HashSet<>();
		for (RegistrationClub rc : nc.getRegistrationClubs()) {
			for (TeamSubPostWrapper t : rc.getPostWrapped().getTeams().without("removed"))
				teamIds.add(t.getPost().getId());
		}

		// The entity is loaded without a type, and its runtime type chooses between the lodging
		// branch and the extra branch below.
		Entity alternative = EntityFactory.get(alternativeId);

		for (Map.Entry<Integer, Integer> e : bookings.entrySet()) {
			int teamId = e.getKey();
			int count = e.getValue();

			if (!teamIds.contains(teamId))
				throw new WebApplicationException(Response.Status.FORBIDDEN);

			TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);

			if (alternative instanceof LodgingAlternative) {
				LodgingAlternative la = (LodgingAlternative) alternative;
				LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
				lspw.setPersons(count);
				lspw.setStatus(Revision.Status.PENDING);
			}

			if (alternative instanceof LodgingAlternativeExtra) {
				LodgingAlternativeExtra extra = (LodgingAlternativeExtra) alternative;
				LodgingAlternative alt = extra.getLodgingAlternative();
				LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");

				if (lspw != null) {
					LodgingExtraSubPostWrapper lespw = lspw.addLodgingExtra(extra);
					lespw.setBookings(count);
					lespw.setStatus(Revision.Status.PENDING);
				}
			}
		}

		return makeResponse(nc);
	}

	@GET
	@Path("team/{teamId}")
	public CheckInTeamResponse team(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);

		return makeResponse(tspw);
	}

	/**
	 * Builds the team view from the team's own receipt; amount and payed both come from that
	 * receipt. It also adds the public access codes and every non-removed player. The receipt is
	 * grouped with the same levels as the club view, so both views send the same tree shape.
	 */
	public CheckInTeamResponse makeResponse(TeamSubPostWrapper tspw) {
		CheckInTeamResponse resp = new CheckInTeamResponse();
		resp.teamId = tspw.getPost().getId();
		resp.name = tspw.getName().format(edition.getCup().getFormats().format("<*'tspw_simple'*>"));
		resp.checkinDate = tspw.getCheckinDate().getTime();
		resp.category = tspw.getCategory().getNameString();
		resp.currency = new ExternalRegClubPost.ExternalCurrency(tspw.getParent().getCurrency().getJavaCurrency());

		Receipt receipt = tspw.getMoneyWrapper().getReceipt();
		resp.amount = receipt.amount();
		resp.payed = receipt.payed();

		resp.publicAccessCode = tspw.getPublicAccessCode();
		resp.numericPublicAccessCode = tspw.getNumericPublicAccessCode();

		FormattedReceipt fr = new FormattedReceipt(receipt);
		fr.groupBy(Form.class,
			Category.class,
			LodgingAlternative.class,
			LodgingAlternativeExtra.class,
			ShopProduct.class,
			TeamCostSubPostWrapper.class,
			TransportMoneyWrapper.TransportDirections.class,
			Money.MoneyType.class);

		for (FormattedReceipt child : fr.getChildren())
		{
			Map<String, Object> map = new LinkedHashMap<>();
			resp.receipt.add(map);

			createFormattedReceipt(child, map);
		}


		for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed"))
		{
			CheckInPlayer p = new CheckInPlayer(tpspw);

			resp.players.add(p);
		}

		return resp;
	}

	@PUT
	@Path("team/{teamId}/status")
	public CheckInTeamResponse checkinTeam(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		tspw.checkIn(new Date(), null);
		tspw.setStatus(Revision.Status.PENDING);

		return makeResponse(tspw);
	}

	@DELETE
	@Path("team/{teamId}/status")
	public CheckInTeamResponse undoCheckinTeam(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		requireEdition(tspw);
		tspw.undoCheckIn();
		tspw.setStatus(Revision.Status.PENDING);

		return makeResponse(tspw);
	}

	/**
	 * Turns a receipt subtree into nested maps by recursion. A MoneyType level becomes {"Leaf":
	 * ...}. Any other level puts "Group" with name, amount, payed and, for EntityWrapper pivots,
	 * entityId, plus a sibling "Children" list with one map per child.
	 */
	private static void createFormattedReceipt(FormattedReceipt fr, Map<String, Object> parent) {
		if (fr.getPivotClass().equals(Money.MoneyType.class)) {
			Map<String, Object> leaf = new LinkedHashMap<>();
			parent.put("Leaf", leaf);

			createReceiptLeaf(fr, leaf);
		}
		else
		{
			Map<String, Object> group = new LinkedHashMap<>();
			parent.put("Group", group);

			group.put("name", ReceiptUtil.getDescription(fr.getPivotObject()));
			group.put("amount", fr.getReceipt().amount());
			group.put("payed", fr.getReceipt().payed());

			if (fr.getPivotObject() instanceof EntityWrapper) {
				group.put("entityId", ((EntityWrapper) fr.getPivotObject()).getEntity().getId());
			}

			List<Map<String,Object>> list = new ArrayList<>();

			parent.put("Children", list);

			for (FormattedReceipt child : fr.getChildren()) {
				Map<String,Object> childNode = new LinkedHashMap<>();
				list.add(childNode);

				createFormattedReceipt(child, childNode);
			}
		}
	}

	/**
	 * Fills a leaf with pivot id and class, name, VAT totals, price, count, discount, amount and
	 * payed. price, count, discount and payed are stored as strings, while amount and the VAT
	 * values stay numeric. price is the Money child's amount divided by its count, so 300 over 3
	 * gives "100.0".
	 */
	private static void createReceiptLeaf(FormattedReceipt fr, Map<String, Object> parent) {
		Object pivot = fr.getPivotObject();

		if (pivot instanceof Entity) {
			parent.put("pivotObjectId", ((Entity) pivot).getId());
		}

		parent.put("pivotObjectClass", pivot.getClass().getSimpleName());
		parent.put("name", ReceiptUtil.getDescription(pivot));

		VAT vat = fr.getReceipt().getVatAmount();
		parent.put("totalVat", vat.totalVatAmount());
		// vatSource holds the total including VAT.
		parent.put("vatSource", vat.totalInclVat());

		Tuple<Integer, Double> vatAnalysis = vat.inferVatPercentageAndNoVatLimit();

		// Only the inferred percentage from the VAT analysis tuple is sent.
		parent.put("vatPercentage", vatAnalysis.getFirst());

		FormattedReceipt money = fr.getChildren(Money.MoneyType.Money);
		FormattedReceipt discounts = fr.getChildren(Money.MoneyType.Discount);

		parent.put("price", "" + (money != null ? money.getReceipt().amount() / money.getReceipt().count() : 0.0));
		parent.put("count", "" + (money != null ? money.getReceipt().count() : 0));
		parent.put("discount", "" + (discounts != null ? discounts.getReceipt().amount() : 0.0));
		parent.put("amount", fr.getReceipt().amount());

		double payments = 0.0;
		if (money != null && !money.getReceipt().getPayments().isEmpty())
		{
			// Each payment replaces the same "Payer" entry, so only the last payer's name remains.
			for (Payment p : money.getReceipt().getPayments()) {
				Map<String,Object> payer = new LinkedHashMap<>();
				parent.put("Payer", payer);

				payer.put("name", p.getPayerName());
			}

			payments = money.getReceipt().payed();
		}

		parent.put("payed", "" + payments);
	}
}
