/*
 * Serves the REST endpoints for one club's registration post, held in pw. They read the club with
 * its teams and economy, edit club details, add teams with validation, team-type lodging booking
 * and optional card or invoice payment, estimate team prices, and pay for or spread existing
 * payments over teams or invoices. Sub-paths for a single team and for messages hand off to other
 * resources taken from the Jersey ResourceContext, each given its post wrapper before use. Team
 * creation runs inside a lock on an object from RegistrationResource.formSyncer for the form.
 * Payment endpoints answer 409 with both amounts when the client's expected amount differs from
 * the amount computed here.
 */
package modules.web.core.rest.reg;

import com.sun.jersey.api.core.ResourceContext;

import common.ProgressAdapter;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.TeamAddedPayload;
import common.log.Logga;
import common.name.Format;
import common.stripe.StripeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingPersonQuestionImpl;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.RegistrationResource;
import modules.web.core.rest.RegmanStatisticsResource;
import modules.web.core.rest.model.reg.ExternalRegClubPost;
import modules.web.core.rest.model.reg.ExternalTeamPost;
import modules.web.core.rest.providers.storer.SideEffects;
import modules.web.tools.EconomyTool;
import modules.web.tools.RegmanTool;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.invoices.InvoiceUtil;

public class RegClubPostResource {
	/**
	 * Injected by Jersey for each request; the team, arrival, lodging, food and message
	 * sub-resources are obtained through it so that their own injected fields are filled.
	 */
	@Context ResourceContext context;
	@Context WebRequest wr;
	/**
	 * The club post every endpoint works on; it must be assigned through setPostWrapper before any
	 * request method runs, since none of them checks it for null.
	 */
	private RegClubPostWrapper pw;
	
	public void setPostWrapper(RegClubPostWrapper pw) {
		this.pw = pw;
	}
	
	@GET
	public ExternalRegClubPost get() {
		// Builds the club view in the request language, embeds the same team list that GET teams
		// returns, then adds the economy data.
		return new ExternalRegClubPost(pw, wr.getLanguage())
			.inlineTeams(getTeams())
			.withEconomy();
	}
	
	@PUT
	@Path("shirtInfo")
	@SideEffects("..")
	public void save(ExternalRegClubPost.ExternalRegClub_ShirtInfo shirtInfo) {
		shirtInfo.saveTo(pw);
	}
	
	@PUT
	@Path("name")
	@SideEffects("..")
	public void changeName(String name) {
		// Any rename sets the club post back to PENDING, whatever status it had before.
		pw.setName(name);
		pw.setStatus(Revision.Status.PENDING);
	}
	
	@PUT
	@Path("contactInfo")
	@SideEffects("..")
	public void saveContactInfo(ExternalRegClubPost.ExternalRegClub_ContactInfo contactInfo) {
		
	}
	
	@PUT
	@Path("arrivalInfo")
	@SideEffects("..")
	public void saveArrivalInfo(ExternalRegClubPost.ExternalRegClub_ArrivalInfo arrivalInfo) {
		pw.setArrivalMethod(arrivalInfo.arrivalMethod);
		
		// Each day arrives as epoch milliseconds in a string, so a non-numeric value throws
		// NumberFormatException; only the hour field is replaced, so the minutes and seconds of
		// that instant are kept. Example: a day value at 00:00 with arrivalHour 14 gives 14:00
		// that day in the server's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(arrivalInfo.arrivalDay));
		cal.set(Calendar.HOUR_OF_DAY, arrivalInfo.arrivalHour);
		pw.setArrival(cal.getTime());
		
		pw.setArrivalInformation(arrivalInfo.arrivalInformation);
		pw.setDepartureMethod(arrivalInfo.departureMethod);
		
		// A fresh Calendar is used for departure so no field set for the arrival carries over.
		cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(arrivalInfo.departureDay));
		cal.set(Calendar.HOUR_OF_DAY, arrivalInfo.departureHour);
		pw.setDeparture(cal.getTime());
		
		pw.setDepartureInformation(arrivalInfo.departureInformation);
	}
	
	@GET
	@Path("teams")
	public List<ExternalTeamPost> getTeams() {
		// Teams come from the session guard for this club, minus those marked removed; the same
		// source is used by the arrivals and lodgings lists below.
		PostCollection<TeamSubPostWrapper> teams = wr.getSessionGuard().getTeams(pw).without("removed");
		List<ExternalTeamPost> teamList = new ArrayList<ExternalTeamPost>();
		for (TeamSubPostWrapper tspw : teams) {
			teamList.add(new ExternalTeamPost(tspw, wr));
		}
		return teamList;
	}
	
	/**
	 * Body of POST teams. teamTypeId and personCount may be null; expectedAmount must equal the
	 * team's receipt amount exactly when paying by card, and stripeToken is only needed when that
	 * amount is above zero.
	 */
	public static class NewTeamPayload {
		public int categoryId;
		public Integer teamTypeId;
		public String teamName;
		public Integer personCount;
		public double expectedAmount;
		public RegistrationResource.RegPaymentType paymentType;
		public String stripeToken;
	}
	
	public static class TeamCostEstimatePayload {
		int categoryId;
		Integer teamTypeId;
		Integer existingTeamPostId;
	}
	
	/**
	 * Result of the estimate endpoint: oldPrice stays 0 for a new team, and standby is true when
	 * the local category is not available to this form.
	 */
	public static class ExternalTeamCostEstimate {
		double price;
		double oldPrice;
		boolean standby;
	}
	
	@GET
	@Path("teams/estimate")
	public ExternalTeamCostEstimate estimateTeamCost(
		@QueryParam("categoryId") int categoryId,
		@QueryParam("teamTypeId") Integer teamTypeId,
		@QueryParam("teamTypePersonCount") Integer teamTypePersonCount,
		@QueryParam("existingTeamPostId") Integer existingTeamPostId
	) {
		ExternalTeamCostEstimate result = new ExternalTeamCostEstimate();
		RegClubForm<?> form = pw.getForm();
		Edition edition = form.getEdition();
		SubCup subCup = form.getSubCup();
		Category cat = EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(subCup, edition);
		TeamType tt = null;
		if (teamTypeId != null) { tt = EntityFactory.get(teamTypeId); }
		TeamSubPostWrapper tspw = null;
		if (existingTeamPostId != null) {
			tspw = PostWrapper.byId(existingTeamPostId);
		}
		// For an existing team the start is its current receipt total, and a change of team type
		// only swaps the type discounts. Example: oldPrice 1000, old type discount 200, new type
		// discount 50 gives 1000 + 200 - 50 = 1150; with the same type or no type given, the price
		// stays 1000.
		if (tspw != null) {
			Receipt r = tspw.getMoneyWrapper().getReceipt();
			result.oldPrice = r.amount();
			result.price = result.oldPrice;
			TeamType old_tt = tspw.getTeamType();
			if (tt != null && !Util.equals(tt, old_tt)) {
				double oldDiscount = TeamTypeDiscountFactory.estimateDiscount(form, lc, old_tt, 100d);
				double newDiscount = TeamTypeDiscountFactory.estimateDiscount(form, lc, tt, 100d);
				result.price = result.oldPrice + oldDiscount - newDiscount;
			}
		} else {
			// A new team is priced from the local category, the optional team type and the
			// optional person count.
			result.price = RegmanTool.estimatePriceOfNewTeam(lc, tt, teamTypePersonCount);
		}
		
		if (!lc.available(form)) {
			result.standby = true;
		}
		
		return result;
	}
	
	public static class NewTeamResponse {
		public ExternalTeamPost team;
		/**
		 * Set only on the invoice path, when an invoice was created and mailed.
		 */
		public boolean invoiceSent;
		public EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;
	}
	
	@POST
	@Path("teams")
	public NewTeamResponse addTeam(NewTeamPayload payload) {
		// Authorization runs before any validation or change.
		RESTUtil.auth(wr, pw);
		
		NewTeamResponse response = new NewTeamResponse();
		RegClubForm<?> form = pw.getForm();
		
		// Users holding the cup's regman resource may still add teams after the application stop
		// tag is set for this sub-cup; anyone else gets 400.
		boolean isAdmin = form.getEdition().getCup().hasResource(wr.getUser(), Cup.Resources.regman);
		boolean applicationStopped = form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Application_Stop);
		if (applicationStopped && !isAdmin) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		Category category = EntityFactory.get(payload.categoryId, CategoryImpl.class);
		if (category == null) { throw new WebApplicationException(Response.Status.BAD_REQUEST); }
		
		LocalCategory lc = category.getLocal(form.getSubCup(), form.getEdition());
		// A full local category is refused outright here, whereas reaching the form's team limit
		// later only affects standby placement.
		if (lc.isFull()) { throw new WebApplicationException(Response.Status.BAD_REQUEST); }
		
		boolean usesAssociationRegister = form.getEdition().getCup().uses(Cup.Modules.associationRegister);
		// With the association register in use, the category must allow the club's association
		// type, either exactly or through the any value.
		if (usesAssociationRegister) {
			if (lc.getAllowedAssociationTypes() != pw.getAssociationType()
				&& lc.getAllowedAssociationTypes() != Category.AllowedAssociationTypes.any) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
		
		// Collects the edition's team types that list this category. If any exist the payload must
		// name one of them; if none exist, a submitted teamTypeId is always rejected because
		// contains fails on the empty list.
		List<TeamType> validTeamTypesForCat = new ArrayList<TeamType>();
		for (TeamType tt : TeamTypeImpl.getAll(form.getEdition())) {
			if (tt.getCategories().contains(category)) {
				validTeamTypesForCat.add(tt);
			}
		}
		
		TeamType tt = null;
		if (payload.teamTypeId != null) {
			tt = EntityFactory.get(payload.teamTypeId, TeamTypeImpl.class);
			if (!validTeamTypesForCat.contains(tt)) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
		
		// If this category has some available team types, but none was submitted...
		if (validTeamTypesForCat.size() > 0 && tt == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
			// Card payment becomes mandatory when active payment settings require it for the
			// club's association type (or any type) under the association register, or when
			// registration costs require a card and the club may not pay by bank. wr.isAdmin()
			// lifts the requirement.
			boolean needsToPayWithCard = false;
			EconomyTool.PaymentConfig paymentConfig = EconomyTool.getPaymentConfig(form);
			if (paymentConfig != null && paymentConfig.active) {
				if (usesAssociationRegister) {
					if (paymentConfig.requireForAssociationTypes == pw.getAssociationType()
						|| paymentConfig.requireForAssociationTypes == Category.AllowedAssociationTypes.any)
					{
						needsToPayWithCard = true;
					}
				}
				if (paymentConfig.payRegistrationCosts == EconomyTool.CardOptions.Required && !pw.mayPayByBank()) {
					needsToPayWithCard = true;
				}
			}
			if (needsToPayWithCard && payload.paymentType != RegistrationResource.RegPaymentType.card && !wr.isAdmin()) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		
		// Read before the lock; it only decides whether a team over the limit goes to the standby
		// list.
		boolean autoStandby = form.getStandbyStrategy().getEnum() == RegClubForm.StandbyStrategy.Automatic;
		// A missing team name becomes an empty string, used both for the post and the team name.
		String name = Util.coalesce(payload.teamName, "");
		RegClubTeamsWrapper rctw = new RegClubTeamsWrapper(pw);
		
		TeamSubPostWrapper tspw = null;
		// Additions that lock the same object for this form run one at a time, so the limit check,
		// the insert and any payment are not interleaved with another such addition.
		synchronized (RegistrationResource.formSyncer.get(form)) {
			// Checked before addTeam, so the team being added is not counted against the limit it
			// is tested for.
			boolean full = form.isTeamLimitReached(category);
			tspw = rctw.addTeam(category, name);
			tspw.setTeamName(name);
			tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			
			if (tt != null) {
				// Lodging is booked automatically only when the team type asks for it, a positive
				// person count was sent, the type is not fully booked for the form, and its
				// primary lodging alternative exists and has room for that many persons.
				int personCount = payload.personCount != null ? payload.personCount : 0;
				tspw.setTeamType(tt);
				if (tt.shouldAutoBook() && personCount > 0) {
					tspw.setPersonCount(personCount);
					if (!tt.isFullyBooked(pw.getForm())) {
						LodgingAlternative prim_la = tt.getPrimaryLodgingAlternative();
						if (prim_la != null && prim_la.available(personCount)) {
							LodgingSubPostWrapper lspw = tspw.addLodging(prim_la, null);
							// Raises the lodging's persons to personCount when it is lower:
							// created with 10 and personCount 12 gives 12, created with 15 stays
							// 15.
							if (lspw.getPersons() < personCount) {
								lspw.setPersons(personCount);
							}
							lspw.setStatus(Revision.Status.PENDING);
						}
					}
				}
			}
			
			// PENDING until handleTeamCommit approves it or puts it on standby.
			tspw.setStatus(Revision.Status.PENDING);
			
			Cup cup = form.getEdition().getCup();
			// The charge happens before the commit, so the team is only approved or queued after
			// payment succeeds; on either failure the new post is removed before the error
			// propagates, and a PaymentFailedException is rethrown as its cause.
			if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
				try {
					handlePayment(payload, form, tspw, form.getEdition().getCup());
					handleTeamCommit(full, autoStandby, tspw);
				} catch (RegistrationResource.PaymentFailedException e) {
					// Remove team post and state that payment failed.
					tspw.getPost().remove();
					throw e.getCause();
				} catch (WebApplicationException e) {
					// Remove before throwing any other so-far uncaught stuff.
					tspw.getPost().remove();
					throw e;
				}
			}
			else if (payload.paymentType == RegistrationResource.RegPaymentType.invoice && cup.uses(Cup.Modules.invoices)) {
				handleTeamCommit(full, autoStandby, tspw);
				int dueDays = form.getDueDays_registrationFee(null).getInt(); 
				Date dueDate = form.getDueDate_registrationFee(null).getDate(); 
				try {
					Invoice invoice = InvoiceFactory.createRegistrationFeeInvoice(pw, dueDays, dueDate);
					if (invoice != null) {
						InvoiceFactory.mailInvoice(invoice);
						response.invoiceSent = true;
					}
				} catch (InvoiceException e) {
					Logga.Crash(e);
				}
			}
			else if (payload.paymentType == RegistrationResource.RegPaymentType.standard) {
				handleTeamCommit(full, autoStandby, tspw);
			}
			else {
				handleTeamCommit(full, autoStandby, tspw);
			}
			
			// The team-added event is published while the form lock is still held.
			HappeningManager.me().publishSafe(new TeamAddedPayload(tspw));
		}
		
		response.team = new ExternalTeamPost(tspw, wr);
		// The banner is built after the lock is released and reflects the club's accounts
		// including the new team.
		response.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(pw, wr.getSessionGuard());
		
		return response;
	}
	
	/**
	 * A team added when the limit was already reached goes to the standby list only under the
	 * automatic standby strategy and otherwise keeps its current status. Below the limit, the
	 * form's approval strategy decides whether it is approved and manifested right away.
	 */
	public void handleTeamCommit(boolean full, boolean autoStandby, TeamSubPostWrapper tspw) {
		if (full) {
			if (autoStandby) {
				new StandbyList(tspw).addTeam(tspw);
			}
		}
		else if (pw.getForm().getTeamApprovalStrategy().getEnum().shouldApproveTeam(tspw)) {
			tspw.setStatus(Revision.Status.APPROVED);
			tspw.manifest();
		}
	}
	
	/**
	 * Acts only for card payments. The receipt is grouped so that a conflict or payment-required
	 * reply carries a readable table. A mismatch with expectedAmount gives 409; a positive amount
	 * with a blank token gives 402 with an empty message and the table; a zero amount charges
	 * nothing.
	 */
	private void handlePayment(NewTeamPayload payload, RegClubForm<?> form, TeamSubPostWrapper tspw, Cup cup) throws WebApplicationException, RegistrationResource.PaymentFailedException {
		Receipt receipt = tspw.getMoneyWrapper().getReceipt();
		if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
			FormattedReceipt fr = receipt.getFormatted();
			fr.groupBy(
				Form.class,
				LodgingAlternative.class,
				LodgingAlternativeExtra.class,
				Category.class,
				ShopProduct.class,
				TeamCostSubPostWrapper.class,
				TeamPlayerSubPostWrapper.class,
				TransportMoneyWrapper.TransportDirections.class,
				Money.MoneyType.class
			);
			RegistrationResource.ReceiptTable table = new RegistrationResource.ReceiptTable(fr);
			double amount = receipt.amount();
			double expectedAmount = payload.expectedAmount;
			if (amount != expectedAmount) {
				throw new WebApplicationException(
					Response
						.status(409)
						.entity(new RegistrationResource.ConflictResponse().amountMismatch(expectedAmount, amount, table))
						.build()
				);
			}
			if (amount > 0) {
				if (StringUtils.isBlank(payload.stripeToken)) {
					RegistrationResource.PaymentRequiredResponse response = new RegistrationResource.PaymentRequiredResponse("", amount, table);
					Response r = Response.status(402).entity(response).build();
					throw new WebApplicationException(r);
				}
				else {
					StripeUtils.payWithStripe(tspw, receipt, payload.stripeToken, cup);
				}
			}
		}
	}
	
	@GET
	@Path("teams/arrivals")
	public List<ExternalTeamPost> getTeamsWithArrivals() {
		pw.getForm().getEdition();
		PostCollection<TeamSubPostWrapper> teams = wr.getSessionGuard().getTeams(pw).without("removed");
		List<ExternalTeamPost> teamList = new ArrayList<ExternalTeamPost>();
		// One arrival resource instance is reused; its post wrapper is reset to each team right
		// before that team's arrivals are read, so the two calls must stay in this order.
		TeamArrivalResource arrivalResource = context.getResource(TeamArrivalResource.class);
		for (TeamSubPostWrapper tspw : teams) {
			ExternalTeamPost etp = new ExternalTeamPost(tspw, wr);
			arrivalResource.setPostWrapper(tspw);
			etp.arrivals = arrivalResource.getArrivalPosts();
			teamList.add(etp);
		}
		return teamList;
	}

	@GET
	@Path("teams/lodgings")
	public List<ExternalTeamPost> getTeamsWithLodgings() {
		Edition edition = pw.getForm().getEdition();
		SubCup subCup = pw.getForm().getSubCup();
		PostCollection<TeamSubPostWrapper> teams = wr.getSessionGuard().getTeams(pw).without("removed");
		List<ExternalTeamPost> teamList = new ArrayList<ExternalTeamPost>();
		// As with arrivals, the lodging and food resources are reused across teams and must be
		// pointed at each team before being read.
		TeamLodgingsResource lodgingResource = context.getResource(TeamLodgingsResource.class);
		TeamSpecialFoodResource foodResource = context.getResource(TeamSpecialFoodResource.class);
		for (TeamSubPostWrapper tspw : teams) {
			ExternalTeamPost etp = new ExternalTeamPost(tspw, wr);
			etp.withPersonsCount(tspw);
			lodgingResource.setPostWrapper(tspw);
			etp.lodgings = lodgingResource.getLodgings();
			etp.withLodgingPersonsSummary(tspw);
			etp.withLodgingAlternatives(edition, tspw, subCup, wr);
			etp.withPlayerLodgingAlternatives(tspw, wr);
			foodResource.setPostWrapper(tspw);
			etp.foods = foodResource.getFoodPosts();
			etp.availableFoods = pw.getForm().getTeamSubForm().getSpecialFoodSubForm().getAvailableFoods();
			// individual special food
			if (pw.getForm().useIndividualSpecialFood().isTrue()) {
				List<MealAlternative> mealAlternatives = MealAlternativeImpl.getByEdition(edition);
				boolean hasActive = false;
				for (MealAlternative ma : mealAlternatives) {
					if (!ma.isStopped() && !ma.isStandardMeal()) {
						hasActive = true;
						break;
					}
				}
				if (pw.getForm().getTeamSubForm().getIndividualSpecialFoodSubForm().mayChooseAllergy().isTrue()
					|| hasActive)
				{
					TeamIndividualSpecialFoodResource indFoodResource =
						context.getResource(TeamIndividualSpecialFoodResource.class);
					indFoodResource.setPostWrapper(tspw);
					etp.foodData = indFoodResource.getPersons();
				}
			}
			else {
				etp.individualSpecialFoodUrl = "IGNORE";
			}
			
			teamList.add(etp);
		}
		return teamList;
	}
	
	/**
	 * Sub-resource locator: Jersey injects the team resource, which then receives the team post
	 * looked up by the path id.
	 */
	@Path("teams/{teamPostId}")
	public TeamPostResource team(@PathParam("teamPostId") int teamPostId) {
		TeamSubPostWrapper tspw = PostWrapper.byId(teamPostId);
		TeamPostResource res = context.getResource(TeamPostResource.class);
		res.setPostWrapper(tspw);
		return res;
	}
	
	@Path("messages")
	public RegClubMessagesResource messages() {
		RegClubMessagesResource resource = context.getResource(RegClubMessagesResource.class);
		resource.setRegClubPostWrapper(pw);
		return resource;
	}
	
	/**
	 * What pay charges: invoiceCosts pays open invoices, registrationCosts and otherCosts pay
	 * those parts of the team costs, allCosts pays all team costs.
	 */
	public enum CostType {
		registrationCosts, otherCosts, invoiceCosts, allCosts
	}
	
	/**
	 * Body of POST pay. onlyInvoiceIds limits invoiceCosts to those invoices; invoice asks for the
	 * club invoice to be adjusted and mailed around the payment.
	 */
	public static class PayPayload {
		double expectedAmount;
		CostType costType;
		int regClubPostId;
		String stripeToken;
		boolean invoice;
		List<Integer> onlyInvoiceIds;
	}
	
	public static class PayResponse {
		EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;
		RegmanStatisticsResource.ExternalPaymentDay.ExternalPayment payment;
	}
	
	public static class PaymentErrorResponse {
		String error;
		public PaymentErrorResponse(String error) { this.error = error; }
	}
	
	@POST
	@Path("pay")
	public PayResponse pay(PayPayload payload) throws InvoiceException {
		RegClubPostWrapper rcpw = pw;
		Cup cup = rcpw.getForm().getEdition().getCup();
		Order order = null;
		Invoice invoice = null;
		// The invoice is adjusted before anything is charged, but mailed only after the payment
		// steps finish without an exception.
		if (payload.invoice) {
			invoice = InvoiceUtil.doAdjustInvoice(rcpw, false, true, new ProgressAdapter());
		}
		if (payload.costType == CostType.invoiceCosts) {
			List<Invoice> invoices = new ArrayList<Invoice>();
			List<Invoice> clubInvoices = new ArrayList<Invoice>();
			clubInvoices.addAll(InvoiceImpl.byRootPostWithoutCancelled(rcpw));
			// A null or empty id list means all non-cancelled invoices of the club; each listed id
			// must be one of them or findInvoice throws 400.
			if (payload.onlyInvoiceIds != null && payload.onlyInvoiceIds.size() > 0) {
				for (int iid : payload.onlyInvoiceIds) {
					invoices.add(findInvoice(clubInvoices, iid));
				}
			}
			else {
				invoices.addAll(clubInvoices);
			}
			// Sums what is left on each selected invoice and clamps at zero. Example: 500 and -200
			// give 300; -300 and 100 give 0, and then no Stripe charge is made.
			double actualAmount = 0;
			boolean hasCreditInvoices = false;
			for (Invoice i : invoices) {
				actualAmount += i.getLeftToPay();
				if (i.getToPay() < 0) {
					hasCreditInvoices = true;
				}
			}
			actualAmount = Math.max(actualAmount, 0);
			if (payload.expectedAmount != actualAmount) {
				throw new WebApplicationException(
					Response
						.status(409)
						.entity(
							new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, actualAmount, null))
						.build()
				);
			}
			// When some invoice has a negative amount to pay, a zero-amount payment in the cup's
			// default currency, registered to the current user, is applied to the selected
			// invoices before any card charge.
			if (hasCreditInvoices) {
				Payment p = PaymentImpl.construct(
					rcpw.getContactName(),
					rcpw.getContactEmail(),
					rcpw,
					0.0
				);
				p.setRegistratorUser(common.context.Context.getContext().getUser());
				p.setCurrency(cup.getDefaultCurrency());
				p.setDate(new Date());
				p.pay(invoices);
			}
			// Unlike the team-cost branch, Stripe is called only when something is left to pay.
			if (actualAmount > 0) {
				try {
					order = StripeUtils.payWithStripe(rcpw, invoices, payload.stripeToken, cup);
				} catch (RegistrationResource.PaymentFailedException e) {
					// A Stripe failure is turned into a response with the failing status and the
					// text of its error entity wrapped in PaymentErrorResponse.
					String error = e.getCause().getResponse().getEntity().toString();
					throw new WebApplicationException(
						Response.status(e.getCause().getResponse().getStatus())
							.entity(new PaymentErrorResponse(error))
							.build());
				}
			}
		}
		else {
			// Starts from what is left on all team costs, which is the allCosts case, and narrows
			// to the registration or other part when asked; the amount must then match
			// expectedAmount exactly or a 409 with the receipt table is thrown.
			Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts(wr.getSessionGuard());
			FormattedReceipt fr = receipt.getFormatted();
			double actualAmount = fr.getReceipt().leftToPay();
			if (payload.costType == CostType.registrationCosts) {
				fr = fr.getRegistrationCosts();
				actualAmount = fr.getReceipt().leftToPay();
			}
			else if (payload.costType == CostType.otherCosts) {
				fr = fr.getOtherCosts();
				actualAmount = fr.getReceipt().leftToPay();
			}
			if (payload.expectedAmount != actualAmount) {
				RegistrationResource.ReceiptTable table = new RegistrationResource.ReceiptTable(fr);
				throw new WebApplicationException(
					Response
						.status(409)
						.entity(
							new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, actualAmount, table))
						.build()
				);
			}
			try {
				order = StripeUtils.payWithStripe(rcpw, fr.getReceipt(), payload.stripeToken, cup);
			} catch (RegistrationResource.PaymentFailedException e) {
				String error = e.getCause().getResponse().getEntity().toString();
				throw new WebApplicationException(
					Response.status(e.getCause().getResponse().getStatus())
						.entity(new PaymentErrorResponse(error))
						.build());
			}
		}
		if (payload.invoice && invoice != null) {
			InvoiceFactory.mailInvoice(invoice);
		}
		PayResponse pr = new PayResponse();
		pr.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(rcpw, wr.getSessionGuard());
		// payment is filled only when a Stripe order was made.
		if (order != null) {
			pr.payment = new RegmanStatisticsResource.ExternalPaymentDay.ExternalPayment(order.getPayment(), wr);
		}
		return pr;
	}
	
	@POST
	@Path("invoice")
	public PayResponse invoice() throws InvoiceException {
		// Adjusts the club invoice and mails it when one results, then returns the refreshed
		// banner with no payment.
		Invoice invoice = InvoiceUtil.doAdjustInvoice(pw, false, true, new ProgressAdapter());
		if (invoice != null) {
			InvoiceFactory.mailInvoice(invoice);
		}
		PayResponse pr = new PayResponse();
		pr.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(pw, wr.getSessionGuard());
		return pr;
	}
	
	public static class CategorizePayload {
		CostType costType;
		List<Integer> teamSubPostIds;
		List<Integer> invoiceIds;
		double expectedAmount;
	}
	
	@POST
	@Path("categorize")
	public PayResponse categorize(CategorizePayload payload) {
		// Spreads the club's existing payments rather than charging anything. With invoices, each
		// chosen invoice takes payments in list order until it reports paid. Without invoices the
		// receipt is balanced and split per team, and each chosen team's receipt, or only its
		// registration part, takes payments the same way.
		ClubMoneyWrapper cmw = pw.getMoneyWrapper();
		Receipt receipt = cmw.getTeamCosts(wr.getSessionGuard());
		List<Payment> payments = cmw.getPayments();
		if (wr.getCup().uses(Cup.Modules.invoices)) {
			List<Invoice> clubInvoices = new ArrayList<Invoice>();
			clubInvoices.addAll(InvoiceImpl.byRootPostWithoutCancelled(pw));
			for (int invoiceId : payload.invoiceIds) {
				Invoice i = findInvoice(clubInvoices, invoiceId);
				for (Payment p : payments) {
					if (!i.isPayed()) {
						p.pay(i);
					}
				}
			}
		}
		else {
			receipt.balance();
			FormattedReceipt fr = receipt.getFormatted();
			fr.groupBy(TeamSubPostWrapper.class);
			for (FormattedReceipt team_fr : fr.getChildren()) {
				TeamSubPostWrapper tspw = (TeamSubPostWrapper) team_fr.getPivotObject();
				if (payload.teamSubPostIds.contains(tspw.getPost().getId())) {
					if (payload.costType == CostType.registrationCosts) {
						team_fr = team_fr.getRegistrationCosts();
					}
					Receipt r = team_fr.getReceipt();
					for (Payment p : payments) {
						if (!r.isPayed()) {
							r.pay(p);
						}
					}
				}
			}
		}
		PayResponse pr = new PayResponse();
		pr.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(pw, wr.getSessionGuard());
		return pr;
	}
	
	/**
	 * Linear search that skips null entries; an id not among the club's non-cancelled invoices
	 * ends the request with 400.
	 */
	private static Invoice findInvoice(List<Invoice> clubInvoices, int invoiceId) {
		for (Invoice i : clubInvoices) {
			if (i != null && i.getId() == invoiceId) {
				return i;
			}
		}
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}
	
	public static class CategorizeResponse_TeamRow {
		int id;
		String name;
		double registrationCosts;
		double otherCosts;
	}
	
	public static class CategorizeResponse_InvoiceRow {
		int id;
		String name;
		double registrationCosts;
		double otherCosts;
		long dueDate;
	}
	
	public static class CategorizeResponse {
		double registrationCosts;
		double allCosts;
		List<CategorizeResponse_TeamRow> teams = new ArrayList<CategorizeResponse_TeamRow>();
		List<CategorizeResponse_InvoiceRow> invoices = new ArrayList<CategorizeResponse_InvoiceRow>();
	}
	
	@GET
	@Path("categorize")
	public CategorizeResponse getCategorizeResponse() {
		// With invoices, only invoices with something left to pay are listed and summed. Otherwise
		// the totals add the receipt's money rest to what is left to pay, while each team row
		// clamps its parts at zero, so a team with credit shows 0 instead of, say, -50.
		Cup cup = pw.getForm().getEdition().getCup();
		Format formats = cup.getFormats();
		Receipt receipt = pw.getMoneyWrapper().getTeamCosts(wr.getSessionGuard());
		FormattedReceipt fr = receipt.getFormatted();
		CategorizeResponse cr = new CategorizeResponse();
		if (wr.getCup().uses(Cup.Modules.invoices)) {
			for (Invoice i : InvoiceImpl.byRootPostWithoutCancelled(pw)) {
				if (i.getLeftToPay() > 0) {
					CategorizeResponse_InvoiceRow invoiceRow = new CategorizeResponse_InvoiceRow();
					invoiceRow.id = i.getId();
					invoiceRow.name = "" + i.getInvoiceNr();
					invoiceRow.dueDate = i.getDueDate().getTime();
					invoiceRow.registrationCosts = i.getRegistrationCostsLeftToPay();
					invoiceRow.otherCosts = i.getOtherCostsLeftToPay();
					cr.registrationCosts += i.getRegistrationCostsLeftToPay();
					cr.allCosts += i.getLeftToPay();
					cr.invoices.add(invoiceRow);
				}
			}
		}
		else {
			FormattedReceipt registrationFR = fr.getRegistrationCosts();
			cr.registrationCosts = registrationFR.getReceipt().leftToPay() + registrationFR.getReceipt().getMoneyRest();
			cr.allCosts = receipt.leftToPay() + receipt.getMoneyRest();
			fr.groupBy(TeamSubPostWrapper.class);
			for (FormattedReceipt team_fr : fr.getChildren()) {
				CategorizeResponse_TeamRow teamrow = new CategorizeResponse_TeamRow();
				TeamSubPostWrapper tspw = (TeamSubPostWrapper) team_fr.getPivotObject();
				teamrow.id = tspw.getPost().getId();
				teamrow.name = tspw.getName().format(formats.format("<*'tspw_cat'*>"));
				teamrow.registrationCosts = Math.max(team_fr.getRegistrationCosts().getReceipt().leftToPay(), 0);
				teamrow.otherCosts = Math.max(team_fr.getOtherCosts().getReceipt().leftToPay(), 0);
				cr.teams.add(teamrow);
			}
		}
		return cr;
	}
	
	public static class ExternalLodgingPersonQuestionOption {
		public String id;
		public String name;
		
		/**
		 * Uses the option name for the requested language and falls back to the first stored name
		 * when that language has none.
		 */
		public ExternalLodgingPersonQuestionOption(LodgingPersonQuestion.LodgingPersonQuestionOption o, Language lang) {
			this.id = o.id;
			this.name = o.name.get(lang.getId());
			if (this.name == null) {
				this.name = Util.first(o.name.values());
			}
		}
	}
	
	public static class ExternalLodgingPersonQuestion {
		public int id;
		public String type;
		public String title;
		public boolean required;
		public List<ExternalLodgingPersonQuestionOption> options =
			new ArrayList<ExternalLodgingPersonQuestionOption>();
		
		public ExternalLodgingPersonQuestion(LodgingPersonQuestion q, Language lang) {
			this.id = q.getId();
			this.type = q.getQuestionType().toString();
			this.title = q.getQuestion(lang);
			this.required = q.isRequired();
			for (LodgingPersonQuestion.LodgingPersonQuestionOption o : q.getOptions()) {
				this.options.add(new ExternalLodgingPersonQuestionOption(o, lang));
			}
		}
	}
	
	/**
	 * An inner, non-static class, so each instance is bound to the resource that creates it.
	 */
	public class ExternalLodgingPersonMeta {
		public List<ExternalLodgingPersonQuestion> questions = new ArrayList<ExternalLodgingPersonQuestion>();
	}
	
	@GET
	@Path("lodgingPersons/meta")
	public ExternalLodgingPersonMeta getMeta() {
		ExternalLodgingPersonMeta meta = new ExternalLodgingPersonMeta();
		
		RegClubForm<?> form = pw.getForm();
		
		// Lists the questions for this form's edition and sub-cup, each rendered in the request
		// language with its options.
		List<LodgingPersonQuestion> qs = LodgingPersonQuestionImpl.getQuestions(form.getEdition(), form.getSubCup());
		for (LodgingPersonQuestion q : qs) {
			meta.questions.add(new ExternalLodgingPersonQuestion(q, wr.getLanguage()));
		}
		
		return meta;
	}
	
}
