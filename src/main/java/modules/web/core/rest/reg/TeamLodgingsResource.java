/*
 * Serves the lodging bookings of a single team post over REST, covering listing, adding, editing
 * and removing lodging posts, price previews, room booking in booking groups with down-payment,
 * card or invoice handling, and room-combination proposals. The team wrapper must be set through
 * setPostWrapper before any endpoint runs, because every method reads it. Methods that change
 * bookings hold the lock object that the static syncer returns for that wrapper, so concurrent
 * requests for the same team run one at a time. Both bookRooms variants run in a fixed order:
 * check capacity for every alternative, create or update posts through bookAlternative and
 * bookAlternativeExtra, recompute the down payment, then charge or invoice. If that last step
 * throws, they undo the posts and restore the previous down-payment amount.
 */
package modules.web.core.rest.reg;

import algorithm.lodging.LodgingConstraintSolver;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Syncer;
import common.Util;
import common.log.Logga;
import common.session.SessionGuard;
import common.stripe.StripeUtils;

import java.text.SimpleDateFormat;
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
import java.util.UUID;

import javax.ws.rs.DELETE;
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
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.util.BookLodgingUtil;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegistrationResource;
import modules.web.core.rest.RegmanStatisticsResource;
import modules.web.core.rest.model.reg.ExternalLodging;
import modules.web.core.rest.model.reg.ExternalLodgingAlternative;
import modules.web.core.rest.model.reg.ExternalTeamLodgingExtraPost;
import modules.web.core.rest.model.reg.ExternalTeamLodgingPost;
import modules.web.core.rest.model.reg.ExternalTeamPost;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.storer.SideEffects;
import modules.web.tools.EconomyTool;

/**
 * Each instance handles exactly one team post, held in tspw. The nested static classes are the
 * JSON shapes that the endpoints read and return.
 */
public class TeamLodgingsResource {
	/**
	 * Static and shared by every instance, so two resource objects built for the same team wrapper
	 * lock on the same object and are serialized.
	 */
	private static Syncer<TeamSubPostWrapper> syncer = Syncer.forEntityWrappers();
	/**
	 * Injected request context that supplies the response language and the session guard used to
	 * build economy banners.
	 */
	@Context WebRequest wr;
	/**
	 * Stays null until setPostWrapper is called, and every endpoint dereferences it without a
	 * check.
	 */
	private TeamSubPostWrapper tspw;

	/**
	 * Day value for clients: the id, the date as epoch milliseconds, and two labels formatted in
	 * the locale of the request language.
	 */
	public static class ExternalEditionDay {
		public int id;
		public String name;
		public String longName;
		public long date;

		public ExternalEditionDay(EditionDay day, Language language) {
			date = day.getDate().getTime();
			id = day.getId();
			// The long label adds the full weekday name in front of the day-and-month form used by
			// the short label on the next line.
			longName = new SimpleDateFormat("EEEE dd MMM", language.getLocale()).format(date);
			name = new SimpleDateFormat("dd MMM", language.getLocale()).format(date);
		}

	}

	public void setPostWrapper(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	@GET
	public List<ExternalTeamLodgingPost> getLodgings() {
		synchronized (syncer.get(tspw)) {
			List<ExternalTeamLodgingPost> list = new ArrayList<>();
			for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
				list.add(new ExternalTeamLodgingPost(lspw, wr));
			}
			return list;
		}
	}

	/**
	 * Booking menu for the team. "required" holds the alternatives that the team type demands, and
	 * "available" holds every alternative offered to that team type. Each entry carries a booking
	 * URL bound to this team post.
	 */
	@ExternalPath
	public static class TeamLodgingBookInfo {
		public ExternalTeamPost.ExternalTeamType teamType;
		public List<ExternalLodgingAlternative> required = new ArrayList<>();
		public List<ExternalLodgingAlternative> available = new ArrayList<>();

		public static TeamLodgingBookInfo make(TeamSubPostWrapper tspw, WebRequest wr) {
			TeamLodgingBookInfo info = new TeamLodgingBookInfo();
			RegClubForm<?> form = tspw.getParent().getForm();

			// The team-type view is built from the team's own type, the request language and the
			// club form, so its texts and prices follow that form.
			info.teamType = ExternalTeamPost.ExternalTeamType.make(tspw.getTeamType(), wr.getLanguage(), form, tspw);

			for (LodgingAlternative alt : tspw.getTeamType().getRequiredLodgingAlternatives()) {
				info.required.add(new ExternalLodgingAlternative(alt, form.getSubCup(), wr).withBookUrl(tspw));
			}
			for (LodgingAlternative alt : LodgingAlternativeImpl.get(tspw.getTeamType())) {
				info.available.add(new ExternalLodgingAlternative(alt, form.getSubCup(), wr).withBookUrl(tspw));
			}
			return info;
		}
	}

	@GET
	@Path("book")
	public TeamLodgingBookInfo getBookInfo() {
		// Read-only, so it takes no lock.
		return TeamLodgingBookInfo.make(tspw, wr);
	}

	/**
	 * Request body for book: the person count, plus a map from lodging-alternative-extra id to the
	 * number booked for that extra.
	 */
	public static class BookLodging {
		public int bookings;
		public Map<Integer, Integer> extras;
	}

	@PUT
	@Path("book/{id}")
	@SideEffects("../../")
	public void book(@PathParam("id") int lodgingAlternativeId, BookLodging bl) {
		LodgingAlternative alt = EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
		if (alt == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		synchronized (syncer.get(tspw)) {
			if (bl.bookings > 0) {
				LodgingSubPostWrapper lspw = tspw.addLodging(alt, null);
				lspw.setPersons(bl.bookings);
				// If the extras map is null, the existing extras are left as they are. If a map is
				// sent, every extra of the alternative is processed, including ones missing from
				// the map.
				if (bl.extras != null) {
					for (LodgingAlternativeExtra extra : alt.getExtras()) {
						Integer bookings = bl.extras.get(extra.getId());
						// A missing id counts as zero, so an extra left out of a non-null map is
						// removed, not kept. For example, sending {7: 2} for an alternative with
						// extras 7 and 8 books two of extra 7 and removes any booking of extra 8.
						bookings = Util.coalesce(bookings, 0);
						if (bookings > 0) {
							LodgingExtraSubPostWrapper lespw = lspw.addLodgingExtra(extra);
							lespw.setBookings(bookings);
							lespw.setStatus(Revision.Status.PENDING);
						} else {
							LodgingExtraSubPostWrapper lespw = lspw.findLodgingExtra(extra);
							if (lespw != null) {
								// The count is zeroed before the extra is removed from the post,
								// matching the zero-then-remove pattern used for lodging posts
								// elsewhere in this class.
								lespw.setBookings(0);
								lspw.removeLodgingExtra(lespw);
							}
						}
					}
				}
				// The parent post is marked PENDING after its extras change, so it is flagged even
				// when only extras were edited.
				lspw.setStatus(Revision.Status.PENDING);
			} else {
				LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null);
				lspw.setPersons(0);
				tspw.removeLodging(lspw);
			}
		}
	}

	/**
	 * Preview row for a new booking. Each alternative id, typically one per night of a room, is
	 * priced with the same booking count. Extra rows list extra ids that share one count.
	 */
	public static class CalcPricePayload {
		public int[] lodgingAlternativeIds;
		public int bookings;
		public List<CalcEditedPricePayloadExtraRow> extra_rows;
	}

	/**
	 * Preview body for editing an existing booking group. bookingGroupId selects which existing
	 * posts the rows refer to.
	 */
	public static class CalcEditedPricePayload {
		String bookingGroupId;
		List<CalcEditedPricePayloadRow> rows;
	}

	public static class CalcEditedPricePayloadRow {
		public int [] lodgingAlternativeIds;
		public int bookings;
		public List<CalcEditedPricePayloadExtraRow> extra_rows;
	}

	/**
	 * One extra line of a preview: every listed extra id is priced at the same booking count.
	 */
	public static class CalcEditedPricePayloadExtraRow {
		public int [] lodgingAlternativeExtraIds;
		public int bookings;
	}
	
	/**
	 * Money figures returned by the two price previews. "payed" is left at 0 by
	 * calculateNewBookingPrice and filled only by calculateEditedBookingPrice.
	 */
	public static class PriceResponse {
		public double price;
		public double leftToPay;
		public double leftToInvoice;
		public double downPayment;
		public double downPaymentToPay;
		public double payed;
	}

	@POST
	@Path("calculateNewBookingPrice")
	public PriceResponse calculateNewBookingPrice(List<CalcPricePayload> payload) {
		PriceResponse pr = new PriceResponse();
		List<BookLodgingUtil.BookLodgingData> datas = new ArrayList<BookLodgingUtil.BookLodgingData>();
		for (CalcPricePayload b : payload) {
			for (int id : b.lodgingAlternativeIds) {
				BookLodgingUtil.BookLodgingData data = new BookLodgingUtil.BookLodgingData();
				data.count = b.bookings;
				data.lodgingAlternativeId = id;
				datas.add(data);
			}
		}
		BookLodgingUtil.TestBookingCost cost = BookLodgingUtil.calculateTestBookingCost(tspw, datas);
		
		double extraPrice = 0;
		for (CalcPricePayload row : payload) {
			if (row.extra_rows != null) {
				for (CalcEditedPricePayloadExtraRow extra_row : row.extra_rows) {
					// Extras are priced directly as count times unit price, outside the lodging
					// cost calculation. For example, 3 bookings of an extra priced 40 add 120.
					for (int id : extra_row.lodgingAlternativeExtraIds) {
						LodgingAlternativeExtraImpl extra = EntityFactory.get(id, LodgingAlternativeExtraImpl.class);
						extraPrice += extra_row.bookings * extra.getPrice();
					}
				}
			}
		}
		
		pr.price = cost.afterChange.totalCost + extraPrice;
		pr.downPayment = cost.afterChange.downPayment;
		// Only the part of the new down payment not already covered counts as due. For example,
		// 500 required with 200 available gives 300, and with 600 available it gives 0.
		pr.downPaymentToPay = Math.max(cost.afterChange.downPayment - cost.downPaymentAvailiable, 0);
		pr.leftToInvoice = pr.price;
		pr.leftToPay = pr.price;
		return pr;
	}
	
	
	@POST
	@Path("calculateEditedBookingPrice")
	public PriceResponse calculateEditedBookingPrice(CalcEditedPricePayload payload) {
		PriceResponse pr = new PriceResponse();
		Set<LodgingSubPostWrapper> lspws = new HashSet<LodgingSubPostWrapper>();
		List<BookLodgingUtil.BookLodgingData> datas = new ArrayList<BookLodgingUtil.BookLodgingData>();
		for (CalcEditedPricePayloadRow b : payload.rows) {
			for (int id : b.lodgingAlternativeIds) {
				LodgingAlternativeImpl alt = EntityFactory.get(id, LodgingAlternativeImpl.class);
				LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, payload.bookingGroupId, "!removed");
				BookLodgingUtil.BookLodgingData data = new BookLodgingUtil.BookLodgingData();
				data.count = b.bookings;
				// Sends either postId or lodgingAlternativeId, never both. This is how
				// BookLodgingUtil tells an edit from an addition.
				if (lspw != null) {
					lspws.add(lspw);
					data.postId = lspw.getPost().getId();
				} else {
					data.lodgingAlternativeId = id;
				}
				datas.add(data);
			}
		}
		BookLodgingUtil.TestBookingCost cost = BookLodgingUtil.calculateTestBookingCost(tspw, datas);
		// Collects the extra costs already on the matched posts, so their paid and invoiced parts
		// can be subtracted below. Extras requested in the payload are priced separately through
		// extraPrice.
		Receipt extraReceipt =  new Receipt(tspw.getParent().getForm());
		for (LodgingSubPostWrapper lspw : lspws) {
			for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
				extraReceipt.add(lespw.getLodgingMoney().getLodgingExtraCosts());
			}
		}
		double extraPrice = 0;
		for (CalcEditedPricePayloadRow row : payload.rows) {
			if (row.extra_rows != null) {
				for (CalcEditedPricePayloadExtraRow extra_row : row.extra_rows) {
					for (int id : extra_row.lodgingAlternativeExtraIds) {
						LodgingAlternativeExtraImpl extra = EntityFactory.get(id, LodgingAlternativeExtraImpl.class);
						extraPrice += extra_row.bookings * extra.getPrice();
					}
				}
			}
		}
		
		// True when something was still unpaid before the change. Only then is the unpaid
		// down-payment share added to leftToPay below. discounts is added exactly as the cost
		// helper returns it.
		boolean hasLeftToPay_before = cost.beforeChange.totalCost + cost.beforeChange.discounts - cost.beforeChange.payed > 0;
		// Cost after the change, including discounts and requested extras. It is the base for both
		// leftToPay and leftToInvoice.
		double actualCost = cost.afterChange.totalCost + cost.afterChange.discounts + extraPrice;

		pr.price = cost.afterChange.totalCost + extraPrice;
		pr.downPayment = cost.afterChange.downPayment;
		pr.downPaymentToPay = Math.max(cost.afterChange.downPayment - cost.downPaymentAvailiable, 0);
		
		// Splits the team's down payment into the unpaid and paid parts that belong to this
		// booking. For example, available 300, required 200, and a down-payment post of 500 with
		// 350 paid give: available for this post min(300,200)=200, left to pay min(150,200)=150,
		// and paid 200-150=50.
		double leftToPayOfDownPaymentTotal = 0;
		// If the team has no down-payment cost post, the unpaid down payment stays 0.
		TeamCostSubPostWrapper downPaymentPost = tspw.getDownPaymentCostPost();
		if (downPaymentPost != null) {
			Receipt r = downPaymentPost.getMoneyWrapper().getReceipt();
			leftToPayOfDownPaymentTotal = Math.max(0, r.amount() - r.payed());
		}
		double downPaymentAvailableForThisPost = Math.min(cost.downPaymentAvailiable, cost.afterChange.downPayment);
		double leftToPayOfDownPaymentForThisPost = Math.min(leftToPayOfDownPaymentTotal, downPaymentAvailableForThisPost);
		double payedDownPaymentForThisPost = downPaymentAvailableForThisPost - leftToPayOfDownPaymentForThisPost;

		// Adds the cost after the change, any newly required down payment and, if a balance was
		// already open, the unpaid down-payment share. It then subtracts what the lodging posts
		// and their existing extras have already paid, and clamps the result at zero.
		pr.leftToPay = Math.max(0, 
				actualCost + pr.downPaymentToPay 
				+ (hasLeftToPay_before ? leftToPayOfDownPaymentForThisPost : 0) 
				- cost.afterChange.payed - extraReceipt.payed());

		// Same base as leftToPay, but it subtracts invoiced amounts, and the old unpaid down
		// payment is not added, since it would already sit on an invoice.
		pr.leftToInvoice = Math.max(0, actualCost + pr.downPaymentToPay - cost.afterChange.invoiced - extraReceipt.invoiced());
		
		// Adds the paid share of the down payment worked out above to what the lodgings have paid.
		pr.payed = cost.afterChange.payed + payedDownPaymentForThisPost;
		return pr;
	}
	
	/**
	 * Body for booking rooms. Each room lists the alternative ids it spans, one person count and
	 * its extras. payEverything selects a full charge or a down-payment-only charge.
	 * expectedAmount is the client's figure and must exactly equal the server's amount to pay, or
	 * the request fails with 409.
	 */
	public static class BookRoomsPayload {
		public static class BookRoomsPayloadExtra {
			List<Integer> lodgingAlternativeExtraIds;
			int bookings;
		}
		public static class BookRoomsPayloadRoom {
			List<Integer> lodgingAlternativeIds;
			int bookings;
			List<BookRoomsPayloadExtra> extras;
		}
		List<BookRoomsPayloadRoom> rooms;
		public RegistrationResource.RegPaymentType paymentType;
		public String stripeToken;
		public boolean payEverything;
		public double expectedAmount;
	}
	

	/**
	 * Invoice view returned after booking. The download link is built from the rendered invoice's
	 * id, and the monetary fields come straight from the Invoice.
	 */
	public static class ExternalInvoice {
		public int id;
		public int invoiceNr;
		public double amount;
		public long dueDate;
		public String reference;
		public String downloadUrl;
		public double payed;
		public boolean isPayed;
		public double leftToPay;

		public ExternalInvoice(Invoice i) {
			this.id = i.getId();
			this.invoiceNr = i.getInvoiceNr();
			this.amount = i.getToPay();
			this.dueDate = i.getDueDate().getTime();
			this.reference = i.getReference();
			this.downloadUrl = "https://reports.tournament-portal.example/service/PdfService?pw=modules.regman.invoice.RenderedInvoicePrintWrapper&xslt=invoice.xslt&ids=" + i.getRenderedInvoice().getId();
			this.payed = i.getPayed();
			this.isPayed = i.isPayed();
			this.leftToPay = i.getLeftToPay();
		}

		/**
		 * Returns null for a null invoice, so callers can pass the result of a step that may not
		 * have created one.
		 */
		public static ExternalInvoice from(Invoice createdInvoice) {
			if (createdInvoice != null)
				return new ExternalInvoice(createdInvoice);
			return null;
		}
	}

	/**
	 * Response of both bookRooms variants: the refreshed team view, plus the invoice or payment
	 * created, each null when none was made.
	 */
	public static class BookRoomsResponse {
		ExternalTeamPost team;
		ExternalInvoice createdInvoice;
		RegmanStatisticsResource.ExternalPaymentDay.ExternalPayment createdPayment;
	}
	
	@POST
	@Path("rooms")
	public BookRoomsResponse bookRooms(BookRoomsPayload payload) throws InvoiceException, RegistrationResource.PaymentFailedException {
		synchronized (syncer.get(tspw)) {
			RegClubPostWrapper rcpw = tspw.getParent();
			RegClubForm<?> form = rcpw.getForm();
			Cup cup = rcpw.getForm().getEdition().getCup();
			String bookingGroupId = UUID.randomUUID().toString();

			// Checks every alternative before changing anything. A capacity or max-teams conflict
			// therefore gives 409 while no post has been created yet.
			for (BookRoomsPayload.BookRoomsPayloadRoom room : payload.rooms) {
				for (Integer lodgingAlternativeId : room.lodgingAlternativeIds) {
					LodgingAlternative alt = EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
					assertBookAlternative(tspw, alt, room.bookings, bookingGroupId);
				}
			}

			// Maps each alternative to its post, so an extra finds its parent post through the
			// extra's own alternative. A room booked with count 0 maps to null because
			// bookAlternative returns null for non-positive counts.
			HashMap<LodgingAlternative, LodgingSubPostWrapper> lspwMap = new HashMap<>();
			for (BookRoomsPayload.BookRoomsPayloadRoom room : payload.rooms) {
				for (Integer lodgingAlternativeId : room.lodgingAlternativeIds) {
					LodgingAlternative alt = EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
					LodgingSubPostWrapper lspw = bookAlternative(tspw, alt, room.bookings, bookingGroupId);
					lspwMap.put(alt, lspw);
				}
				for (BookRoomsPayload.BookRoomsPayloadExtra brpe : room.extras) {
					if (brpe.bookings > 0) {
						for (Integer lodgingAlternativeExtraId : brpe.lodgingAlternativeExtraIds) {
							LodgingAlternativeExtraImpl extra = EntityFactory.get(lodgingAlternativeExtraId, LodgingAlternativeExtraImpl.class);
							LodgingAlternative alt = extra.getLodgingAlternative();
							// The post is looked up by the extra's alternative, so an extra works
							// only if its alternative was also booked in this request.
							LodgingSubPostWrapper lspw = lspwMap.get(alt);
							bookAlternativeExtra(tspw, lspw, extra, brpe.bookings, bookingGroupId);
						}
					}
				}
			}

			// Saved before updateDownPayment changes it, so the catch block can restore it after a
			// failed charge or invoice.
			double oldDownPaymentAmount = tspw.getDownPaymentAmount();
			Receipt r = new Receipt(rcpw.getForm());
			// Recomputes the team's down payment now that the new posts exist. It returns the
			// down-payment cost post or null, and both payment branches depend on that result.
			TeamCostSubPostWrapper tcspw = BookLodgingUtil.updateDownPayment(tspw);
			
			Invoice createdInvoice = null;
			Payment createdPayment = null;

			try {
				// Down-payment-only mode acts only when the cup uses the down-payment module and a
				// down-payment post exists. Otherwise the rooms stay booked and nothing is charged
				// or invoiced.
				if (!payload.payEverything) {
					if (cup.uses(Cup.Modules.downPayment) && tcspw != null) {
						r.add(tcspw.getMoneyWrapper().getReceipt());
						if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
							if (cup.uses(Cup.Modules.invoices)) {
								// With invoicing enabled, the card charge covers the part of the
								// down payment not yet invoiced. For example, amount 1000 with 400
								// invoiced means the client must have sent exactly 600. Any other
								// value gives 409 with both figures in the ConflictResponse.
								double downPaymentToPay = Math.max(r.amount() - r.invoiced(), 0);
								if (downPaymentToPay != payload.expectedAmount) {
									throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, downPaymentToPay, null)).build());
								}
								// A zero amount that matches the expectation skips the card call,
								// so no payment is created.
								if (downPaymentToPay > 0) {
									createdPayment = StripeUtils.payInvoiceRestWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
								}
							} else {
								// Without invoicing, the amount due is what remains unpaid instead
								// of what remains uninvoiced.
								double downPaymentToPay = Math.max(r.amount() - r.payed(), 0);
								if (downPaymentToPay != payload.expectedAmount) {
									throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, downPaymentToPay, null)).build());
								}
								if (downPaymentToPay > 0) {
									createdPayment = StripeUtils.payWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
								}
							}
						} else {
							// Paying by any method other than card issues an invoice for the down
							// payment, due after the form's down-payment due days. No invoice is
							// made when there are no rows to bill.
							int dueDays = rcpw.getForm().getDueDays_downPayment(null).getInt();
							Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());
							if (!rows.isEmpty()) {
								createdInvoice = InvoiceFactory.createInvoice(rcpw, rows, dueDays, null, null, null);
							}
						}
					}
				} else {
					// The full-payment receipt gathers the down payment, when a post exists, plus
					// the lodging costs of each booked post and of its non-removed extras. Null
					// posts from zero-count rooms are skipped.
					if (tcspw != null) {
						r.add(tcspw.getMoneyWrapper().getReceipt());
					}
					for (LodgingSubPostWrapper lspw : lspwMap.values()) {
						if (lspw != null) {
							r.add(lspw.getLodgingMoney().getLodgingCosts());
							for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
								r.add(lespw.getLodgingMoney().getLodgingExtraCosts());
							}
						}
					}
	
					if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
						// Not clamped at zero. The card is charged only for a positive result, but
						// the mismatch check still compares the raw difference.
						double amountToPay = r.amount() - r.payed();
						if (amountToPay != payload.expectedAmount) {
							throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, amountToPay, null)).build());
						}
						if (amountToPay > 0) {
							createdPayment = StripeUtils.payWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
						}
					} else {
						// Defaults to the form's due days and fixed due date for other charges.
						// When part of the down payment is still uninvoiced, the down-payment due
						// days are used and null is passed instead of the fixed date.
						int dueDays = rcpw.getForm().getDueDays_other(null).getInt();
						Date dueDate = new Date(rcpw.getForm().getDueDate_other(null).getLong());
						if (cup.uses(Cup.Modules.downPayment)) {
							Receipt downPaymentReceipt = new Receipt(rcpw.getForm());
							downPaymentReceipt.add(tcspw.getMoneyWrapper().getReceipt());
							double downPaymentToInvoice = downPaymentReceipt.amount() - downPaymentReceipt.invoiced();
							if (downPaymentToInvoice > 0) {
								dueDays = rcpw.getForm().getDueDays_downPayment(null).getInt();
								dueDate = null;
							}
						}

						Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());
						createdInvoice = InvoiceFactory.createInvoice(rcpw, rows, dueDays, dueDate, null, null);
					}
				}
			} catch (Exception e) {
				Logga.Crash(e);

				for (LodgingSubPostWrapper lspw : lspwMap.values()) {
					if (lspw != null) {
						for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
							lespw.setRemoved();
						}
						lspw.setRemoved();
					}
				}
				// The cast drops any fractional part of the saved amount.
				tspw.setDownPaymentAmount((int)oldDownPaymentAmount, 0, 0, true);
				if (e instanceof WebApplicationException) {
					throw (WebApplicationException) e;
				}
				if (e instanceof RegistrationResource.PaymentFailedException) {
					RegistrationResource.PaymentFailedException pfe = (RegistrationResource.PaymentFailedException) e;
					throw pfe.getWebApplicationException();
				}
				throw new WebApplicationException(e);
			}

			// Built only after the money step succeeded. It carries the lodging alternatives, the
			// club's economy banner and the current non-removed lodging list.
			ExternalTeamPost etp = new ExternalTeamPost(tspw, wr);
			etp.withLodgingAlternatives(form.getEdition(), tspw, form.getSubCup(), wr);
			etp.withEconomyBanner(rcpw, wr.getSessionGuard());
			etp.lodgings = getLodgings();

			BookRoomsResponse resp = new BookRoomsResponse();
			resp.team = etp;
			resp.createdInvoice = ExternalInvoice.from(createdInvoice);
			resp.createdPayment = RegmanStatisticsResource.ExternalPaymentDay.ExternalPayment.from(createdPayment, wr);
			return resp;
		}
	}

	@PUT
	@Path("rooms/{bookingGroupId}")
	public BookRoomsResponse bookRooms(@PathParam ("bookingGroupId") String bookingGroupId, BookRoomsPayload payload) {
		synchronized (syncer.get(tspw)) {
			RegClubForm<?> form = tspw.getParent().getForm();

			List<LodgingSubPostWrapper> lodgingPostsInBookingGroup = new ArrayList<>();
			HashMap<Integer, LodgingSubPostWrapper> postsByAlt = new HashMap<> ();
			// Scans every lodging post of the team, removed ones included. When two posts share an
			// alternative, the later one replaces the earlier in postsByAlt.
			for (LodgingSubPostWrapper lspw : tspw.getLodgings()) {
				if (Util.equals(bookingGroupId, lspw.getBookingGroupId())) {
					lodgingPostsInBookingGroup.add(lspw);
					postsByAlt.put(lspw.getLodgingAlternative().getId(), lspw);
				}
			}

			// Only growth is checked for capacity. For example, 4 already booked and 6 requested
			// checks 2 more places, while a request for 3 skips the check.
			for (BookRoomsPayload.BookRoomsPayloadRoom room : payload.rooms) {
				for (Integer lodgingAlternativeId : room.lodgingAlternativeIds) {
					LodgingSubPostWrapper existing = postsByAlt.get(lodgingAlternativeId);
					int booked = 0;
					if (existing != null) {
						booked = existing.getPersons();
					}
					int newBookings = room.bookings - booked;

					if (newBookings > 0) {
						LodgingAlternative alt = EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
						assertBookAlternative(tspw, alt, newBookings, bookingGroupId);
					}
				}
			}

			// These maps record the counts to restore if payment fails. A post or extra created in
			// this call is stored with 0, which makes the rollback remove it.
			Map<LodgingSubPostWrapper, Integer> old_persons = new HashMap<>();
			Map<LodgingExtraSubPostWrapper, Integer> old_extras = new HashMap<>();

			HashMap<LodgingAlternative, LodgingSubPostWrapper> lspwMap = new HashMap<>();
			for (BookRoomsPayload.BookRoomsPayloadRoom room : payload.rooms) {
				for (Integer lodgingAlternativeId : room.lodgingAlternativeIds) {
					LodgingSubPostWrapper existing = postsByAlt.get(lodgingAlternativeId);
					LodgingAlternative alt = EntityFactory.get(lodgingAlternativeId, LodgingAlternativeImpl.class);
					LodgingSubPostWrapper lspw = null;
					if (existing != null) {
						old_persons.put(existing, existing.getPersons());
						// A positive count updates the group's non-removed post through
						// bookAlternative. A count of 0 zeroes the existing post and flags it
						// removed.
						if (room.bookings > 0) {
							lspw = bookAlternative(tspw, alt, room.bookings, bookingGroupId);
						} else {
							existing.setPersons(0);
							existing.setRemoved();
						}
					} else {
						// A count of 0 for an alternative with no post makes bookAlternative
						// return null, so null is stored in old_persons and lspwMap. Both the
						// rollback and the full-payment sum skip null entries.
						lspw = bookAlternative(tspw, alt, room.bookings, bookingGroupId);
						old_persons.put(lspw, 0);
					}
					lspwMap.put(alt, lspw);
				}
				for (BookRoomsPayload.BookRoomsPayloadExtra brpe : room.extras) {
					// Only positive extra counts are applied. An extra sent with 0 keeps its
					// current booking in this method.
					if (brpe.bookings > 0) {
						for (Integer lodgingAlternativeExtraId : brpe.lodgingAlternativeExtraIds) {
							LodgingAlternativeExtraImpl extra = EntityFactory.get(lodgingAlternativeExtraId, LodgingAlternativeExtraImpl.class);
							LodgingAlternative alt = extra.getLodgingAlternative();
							LodgingSubPostWrapper lspw = lspwMap.get(alt);
							LodgingExtraSubPostWrapper lespw = lspw.findLodgingExtra(extra, "!removed");
							// The existing count is recorded before bookAlternativeExtra changes
							// it, so the rollback can set it back.
							if (lespw != null) {
								old_extras.put(lespw, lespw.getBookings());
								lespw = bookAlternativeExtra(tspw, lspw, extra, brpe.bookings, bookingGroupId);
							} else {
								lespw = bookAlternativeExtra(tspw, lspw, extra, brpe.bookings, bookingGroupId);
								old_extras.put(lespw, 0);
							}
						}
					}
				}
			}
			
			// From here on, the down-payment update and payment branches match the POST variant,
			// including the exact expectedAmount check and the 409 response.
			double oldDownPaymentAmount = tspw.getDownPaymentAmount();
			RegClubPostWrapper rcpw = tspw.getParent();
			Receipt r = new Receipt(rcpw.getForm());
			TeamCostSubPostWrapper tcspw = BookLodgingUtil.updateDownPayment(tspw);
			
			Cup cup = form.getEdition().getCup();
			Invoice createdInvoice = null;
			Payment createdPayment = null;

			try {
				if (!payload.payEverything) {
					if (cup.uses(Cup.Modules.downPayment) && tcspw != null) {
						r.add(tcspw.getMoneyWrapper().getReceipt());
						if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
							if (cup.uses(Cup.Modules.invoices)) {
								double downPaymentToPay = Math.max(r.amount() - r.invoiced(), 0);
								if (downPaymentToPay != payload.expectedAmount) {
									throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, downPaymentToPay, null)).build());
								}
								if (downPaymentToPay > 0) {
									createdPayment = StripeUtils.payInvoiceRestWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
								}
							} else {
								double downPaymentToPay = Math.max(r.amount() - r.payed(), 0);
								if (downPaymentToPay != payload.expectedAmount) {
									throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, downPaymentToPay, null)).build());
								}
								if (downPaymentToPay > 0) {
									createdPayment = StripeUtils.payWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
								}
							}
						} else {
							int dueDays = rcpw.getForm().getDueDays_downPayment(null).getInt();
							Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());
							if (!rows.isEmpty()) {
								createdInvoice = InvoiceFactory.createInvoice(rcpw, rows, dueDays, null, null, null);
							}
						}
					}
				} else {
					if (tcspw != null) {
						r.add(tcspw.getMoneyWrapper().getReceipt());
					}
					for (LodgingSubPostWrapper lspw : lspwMap.values()) {
						if (lspw != null) {
							r.add(lspw.getLodgingMoney().getLodgingCosts());
							for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
								r.add(lespw.getLodgingMoney().getLodgingExtraCosts());
							}
						}
					}

					if (payload.paymentType == RegistrationResource.RegPaymentType.card) {
						double amountToPay = r.amount() - r.payed();
						if (amountToPay != payload.expectedAmount) {
							throw new WebApplicationException(Response.status(409).entity(new RegistrationResource.ConflictResponse().amountMismatch(payload.expectedAmount, amountToPay, null)).build());
						}
						if (amountToPay > 0) {
							createdPayment = StripeUtils.payWithStripe(tspw, r, payload.stripeToken, cup).getPayment();
						}
					} else {
						int dueDays = rcpw.getForm().getDueDays_other(null).getInt();
						Date dueDate = new Date(rcpw.getForm().getDueDate_other(null).getLong());
						if (cup.uses(Cup.Modules.downPayment)) {
							Receipt downPaymentReceipt = new Receipt(rcpw.getForm());
							downPaymentReceipt.add(tcspw.getMoneyWrapper().getReceipt());
							double downPaymentToInvoice = downPaymentReceipt.amount() - downPaymentReceipt.invoiced();
							if (downPaymentToInvoice > 0) {
								dueDays = rcpw.getForm().getDueDays_downPayment(null).getInt();
								dueDate = null;
							}
						}

						Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());
						createdInvoice = InvoiceFactory.createInvoice(rcpw, rows, dueDays, dueDate, null, null);
					}
				}
			} catch (Exception e) {
				Logga.Crash(e);

				// Extras are restored before their parent posts. An extra that had 0 before this
				// call is zeroed and removed, and any other extra gets its old count back and is
				// marked PENDING.
				for (Map.Entry<LodgingExtraSubPostWrapper, Integer> entry : old_extras.entrySet()) {
					LodgingExtraSubPostWrapper lespw = entry.getKey();
					Integer bookings = entry.getValue();
					if (lespw != null) {
						if (bookings == 0) {
							lespw.setBookings(0);
							lespw.setRemoved();
						} else {
							lespw.setBookings(bookings);
							lespw.setStatus(Revision.Status.PENDING);
						}
					}
				}

				// Lodging posts are restored the same way: 0 means the post was created here and
				// is removed again, and any other value is written back as the person count.
				for (Map.Entry<LodgingSubPostWrapper, Integer> entry : old_persons.entrySet()) {
					LodgingSubPostWrapper lspw = entry.getKey();
					Integer persons = entry.getValue();
					if (lspw != null) {
						if (persons == 0) {
							lspw.setPersons(0);
							lspw.setRemoved();
						} else {
							lspw.setPersons(persons);
							lspw.setStatus(Revision.Status.PENDING);
						}
					}
				}
				tspw.setDownPaymentAmount((int)oldDownPaymentAmount, 0, 0, true);
				if (e instanceof WebApplicationException) {
					throw (WebApplicationException) e;
				}
				if (e instanceof RegistrationResource.PaymentFailedException) {
					RegistrationResource.PaymentFailedException pfe = (RegistrationResource.PaymentFailedException) e;
					throw pfe.getWebApplicationException();
				}
				throw new WebApplicationException(e);
			}

			ExternalTeamPost etp = new ExternalTeamPost(tspw, wr);
			etp.withLodgingAlternatives(form.getEdition(), tspw, form.getSubCup(), wr);
			etp.withEconomyBanner(tspw.getParent(), wr.getSessionGuard());
			etp.lodgings = getLodgings();

			BookRoomsResponse resp = new BookRoomsResponse();
			resp.team = etp;
			resp.createdInvoice = ExternalInvoice.from(createdInvoice);
			resp.createdPayment = RegmanStatisticsResource.ExternalPaymentDay.ExternalPayment.from(createdPayment, wr);
			return resp;
		}
	}

	@DELETE
	@Path("rooms/{bookingGroupId}")
	public ExternalTeamPost unbookRooms(@PathParam ("bookingGroupId") String bookingGroupId) {
		synchronized (syncer.get(tspw)) {
			List<LodgingSubPostWrapper> lodgingPostsInBookingGroup = new ArrayList<>();
			for (LodgingSubPostWrapper lspw : tspw.getLodgings()) {
				if (Util.equals(bookingGroupId, lspw.getBookingGroupId())) {
					lodgingPostsInBookingGroup.add(lspw);
				}
			}
			for (LodgingSubPostWrapper lspw : lodgingPostsInBookingGroup) {
				lspw.setRemoved();
			}
		}

		// Built after the lock is released. getLodgings takes the lock again on its own.
		RegClubForm<?> form = tspw.getParent().getForm();
		ExternalTeamPost etp = new ExternalTeamPost(tspw, wr);
		etp.withLodgingAlternatives(form.getEdition(), tspw, form.getSubCup(), wr);
		etp.withEconomyBanner(tspw.getParent(), wr.getSessionGuard());
		etp.lodgings = getLodgings();
		return etp;
	}

	/**
	 * Returns null for counts of zero or below without touching anything. Otherwise it reuses the
	 * group's non-removed post for the alternative or adds a new one. It marks the post PENDING
	 * only when the count actually changes, so sending the same count again leaves the status
	 * alone.
	 */
	private static LodgingSubPostWrapper bookAlternative(TeamSubPostWrapper tspw, LodgingAlternative alt, int bookings, String bookingGroupId) {
		if (bookings > 0) {
			LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, bookingGroupId, "!removed");
			if (lspw == null) {
				lspw = tspw.addLodging(alt, bookingGroupId);
			}
			if (lspw.getPersons() != bookings) {
				lspw.setPersons(bookings);
				lspw.setStatus(Revision.Status.PENDING);
			}
			return lspw;
		}
		return null;
	}

	/**
	 * Same contract as bookAlternative, one level down: it finds or adds the non-removed extra on
	 * the given lodging post, and changes the count and status only when they differ. The tspw and
	 * bookingGroupId parameters are not read.
	 */
	private static LodgingExtraSubPostWrapper bookAlternativeExtra(TeamSubPostWrapper tspw, LodgingSubPostWrapper lspw, LodgingAlternativeExtra extra, int bookings, String bookingGroupId) {
		if (bookings > 0) {
			LodgingExtraSubPostWrapper lespw = lspw.findLodgingExtra(extra, "!removed");
			if (lespw == null) {
				lespw = lspw.addLodgingExtra(extra);
			}
			if (lespw.getBookings() != bookings) {
				lespw.setBookings(bookings);
				lespw.setStatus(Revision.Status.PENDING);
			}
			return lespw;
		}
		return null;
	}

	/**
	 * Throws 409 when the alternative cannot take the extra persons, or when booking it would
	 * exceed its team limit. Counts of zero or below always pass. A maxTeams of 0 means no team
	 * limit. The team counts as new only if it has no non-removed post for this alternative in
	 * this group. For example, with maxTeams 3 and 3 teams booked, a team already booked passes
	 * (3+0) and a new one fails (3+1).
	 */
	private static void assertBookAlternative(TeamSubPostWrapper tspw, LodgingAlternative alt, int bookings, String bookingGroupId) {
		if (bookings > 0) {
			if (!alt.available(bookings)) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}
			if (alt.getMaxTeams() > 0) {
				boolean alreadyBooked = (tspw.findLodgingNew(alt, bookingGroupId, "!removed") != null);
				int newTeams = alreadyBooked ? 0 : 1;
				if (alt.getDistinctTeamsBooked() + newTeams > alt.getMaxTeams()) {
					throw new WebApplicationException(Response.Status.CONFLICT);
				}
			}
		}
	}

	@POST
	public ExternalTeamLodgingPost addLodgingPost(ExternalTeamLodgingPost post) {
		synchronized (syncer.get(tspw)) {
			LodgingAlternative alt = post.alternative.getLodgingAlternative();

			if (alt.isFull()) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}
			if (post.bookings < alt.getMinBookings()) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			if (alt.getMaxBookingsPerTeam() > 0 && post.bookings > alt.getMaxBookingsPerTeam()) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			if (alt.getMaxTeams() > 0) {
				int diff = 0;
				if (tspw.findLodgingNew(alt, null, "!removed") == null) {
					diff = 1;
				}
				if (alt.getDistinctTeamsBooked() + diff > alt.getMaxTeams()) {
					throw new WebApplicationException(Response.Status.BAD_REQUEST);
				}
			}
			
			LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");
			// Only the increase over any existing ungrouped post is checked. For example, 4 booked
			// and 6 requested asks availability for 2.
			int diff = post.bookings - (lspw == null ? 0 : lspw.getPersons());
			boolean available = alt.available(diff);
			if (!available) {
				// The free places sent back in the 409 body are the maximum residents minus the
				// current bookings.
				int free = alt.getMaxResidents() - alt.getBookings();
				throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(free).build());
			}

			lspw = tspw.addLodging(alt, null);
			lspw.setPersons(post.bookings);
			lspw.setStatus(Revision.Status.PENDING);
			lspw.getLodgingExtras().without("removed");
			List<ExternalTeamLodgingExtraPost> newExtras = post.extras;
	
			for (ExternalTeamLodgingExtraPost newExtra : newExtras) {
				LodgingExtraSubPostWrapper lespw = lspw.addLodgingExtra(newExtra.extra.getExtra());
				lespw.setBookings(newExtra.bookings);
				lespw.setStatus(Revision.Status.PENDING);
			}

			return new ExternalTeamLodgingPost(lspw, wr).withEconomyBanner(lspw, wr);
		}
	}

	public static class ExternalLodgingActionResponse {
		public EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;

		public ExternalLodgingActionResponse(RegClubPostWrapper rcpw, SessionGuard sessionGuard) {
			this.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(rcpw, sessionGuard);
		}
	}

	@DELETE
	@Path("{id}")
	public ExternalLodgingActionResponse deleteLodgingPost(@PathParam("id") int id) {
		synchronized (syncer.get(tspw)) {
			LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) PostWrapper.byId(id);
			if (!isTeamLodging(lspw)) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			if (lspw.getLodgingAlternative().isFull()) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}

			lspw.setPersons(0);
			lspw.remove();
			lspw.setStatus(Revision.Status.PENDING);

			BusinessRules.lodgingPostWasRemoved(lspw);
			return new ExternalLodgingActionResponse(tspw.getParent(), wr.getSessionGuard());
		}
	}

	@PUT
	@Path("{id}")
	public ExternalTeamLodgingPost saveLodgingPost(@PathParam("id") int id, ExternalTeamLodgingPost post) {
		synchronized (syncer.get(tspw)) {
			LodgingSubPostWrapper lspw = post.getPost();
			if (!isTeamLodging(lspw)) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			LodgingAlternative alt = lspw.getLodgingAlternative();

			if (alt.isFull()) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}

			if (lspw.getPersons() != post.bookings) {
				// A negative diff, meaning fewer persons, is passed to available as well. The 409
				// body reports the free places, as in addLodgingPost.
				int diff = post.bookings - lspw.getPersons();
				boolean available = alt.available(diff);
				if (!available) {
					int free = alt.getMaxResidents() - alt.getBookings();
					throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(free).build());
				}

				lspw.setPersons(post.bookings);
				lspw.setStatus(Revision.Status.PENDING);
			}
			PostCollection<LodgingExtraSubPostWrapper> realExtras = lspw.getLodgingExtras().without("removed");
			List<ExternalTeamLodgingExtraPost> newExtras = post.extras;
			Set<Integer> keepExtraIds = new HashSet<>();
	
			for (ExternalTeamLodgingExtraPost newExtra : newExtras) {
				if (newExtra.id > 0) {
					LodgingExtraSubPostWrapper lespw = newExtra.getPost();
					if (lespw == null || lespw.getParent() == null
							|| !Util.equals(lespw.getParent().getPost().getId(), lspw.getPost().getId())) {
						throw new WebApplicationException(Response.Status.BAD_REQUEST);
					}
					if (lespw.getBookings() != newExtra.bookings) {
						lespw.setBookings(newExtra.bookings);
						lespw.setStatus(Revision.Status.PENDING);
					}
					keepExtraIds.add(lespw.getPost().getId());
				} else {
					LodgingExtraSubPostWrapper lespw = lspw.addLodgingExtra(newExtra.extra.getExtra());
					lespw.setBookings(newExtra.bookings);
					lespw.setStatus(Revision.Status.PENDING);
					// Newly added extras also go into keepExtraIds, so the removal pass below
					// keeps them whether or not realExtras includes them.
					keepExtraIds.add(lespw.getPost().getId());
				}
			}
	
			for (LodgingExtraSubPostWrapper lespw : realExtras) {
				if (!keepExtraIds.contains(lespw.getPost().getId())) {
					lespw.setBookings(0);
					lespw.getParent().removeLodgingExtra(lespw);
				}
			}
			return new ExternalTeamLodgingPost(lspw, wr).withEconomyBanner(lspw, wr);
		}
	}

	/**
	 * A post belongs to the team when its post id matches one of the team's lodging posts. Removed
	 * posts count too. A null argument is rejected.
	 */
	private boolean isTeamLodging(LodgingSubPostWrapper lspw) {
		if (lspw == null) {
			return false;
		}
		for (LodgingSubPostWrapper own : tspw.getLodgings()) {
			if (Util.equals(own.getPost().getId(), lspw.getPost().getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Room proposals from checkRooms, one per lodging. rows is keyed by room name in insertion
	 * order, and each row carries the comma-split alternative ids and the suggested person count.
	 */
	public static class CheckRoomResponse {
		public static class CheckRoomProposal {
			public static class CheckRoomProposalRow {
				public List<Integer> lodgingAlternativeIds = new ArrayList<>();
				public String roomName;
				public int suggestedBookings;
			}

			public double totalPrice;
			public ExternalLodging lodging;
			public Map<String, CheckRoomProposalRow> rows = new LinkedHashMap<>();
		}

		public List<CheckRoomProposal> proposals = new ArrayList<>();
	}

	/**
	 * Current state of a booking group. It has one row per room name, holding the contiguous
	 * alternative ids, the booked persons and the extra bookings keyed by localized extra name.
	 */
	public static class BookingGroupResponse {
		public static class BookingGroupResponseRowExtra {
			public int bookings;
			public Set<Integer> lodgingAlternativeExtraIds = new HashSet<>();
		}

		public static class BookingGroupResponseRow {
			public List<Integer> lodgingAlternativeIds = new ArrayList<>();
			public String roomName;
			public int bookings;
			public Map<String, BookingGroupResponseRowExtra> extraBookings;
		}

		public ExternalLodging lodging;
		public List<BookingGroupResponseRow> rows = new ArrayList<>();
	}

	/*
	 * Builds one row per room name of the booked lodging, listing the contiguous
	 * alternatives for the booked period together with current bookings and extras.
	 */
	@GET
	@Path("bookingGroup/{bookingGroupId}")
	public BookingGroupResponse bookingGroup(@PathParam("bookingGroupId") String bookingGroupId) {
		// Uses the parent of the team's form, the club form, to get the edition and sub-cup.
		RegClubForm<?> form = tspw.getForm().getParentForm();
		Edition edition = form.getEdition();
		SubCup subCup = form.getSubCup();
		
		List<LodgingSubPostWrapper> lodgingPostsInBookingGroup = new ArrayList<>();
		// Posts are keyed by the described name in the request language, the same key used for
		// nameMap below, so rows and posts line up by room name.
		HashListMap<String, LodgingSubPostWrapper> postsByAltName = new HashListMap<> ();
		for (LodgingSubPostWrapper lspw : tspw.getLodgings()) {
			if (Util.equals(bookingGroupId, lspw.getBookingGroupId())) {
				lodgingPostsInBookingGroup.add(lspw);
				postsByAltName.add(lspw.getLodgingAlternative().getDescribedName(wr.getLanguage()), lspw);
			}
		}

		// Determine what days the team wants from and to
		EditionDay fromDay = null;
		EditionDay toDay = null;
		LodgingType lodgingType = null;
		Lodging lodging = null;
		// fromDay becomes the earliest start and toDay the latest end across the group. Lodging
		// type and lodging come from the last post visited, so the rest of the method assumes all
		// posts in the group use one lodging.
		for (LodgingSubPostWrapper lspw : lodgingPostsInBookingGroup) {
			LodgingAlternative alt = lspw.getLodgingAlternative();
			if (fromDay == null || alt.getStartDay().getDate().getTime() < fromDay.getDate().getTime()) {
				fromDay = alt.getStartDay();
			}
			if (toDay == null || alt.getEndDay().getDate().getTime() > toDay.getDate().getTime()) {
				toDay = alt.getEndDay();
			}
			lodgingType = alt.getLodgingType();
			lodging = alt.getForLodging();
		}

		List<LodgingAlternative> altsForLodging = new ArrayList<>();
		TeamType tt = tspw.getTeamType();
		Category category = tspw.getCategory();
		// Candidates are alternatives of the same edition and type that belong to the group's
		// lodging and accept the team's type and category.
		for (LodgingAlternative la : LodgingAlternativeImpl.getByEditionAndType(edition, lodgingType)) {
			if (Util.equals(lodging, la.getForLodging()) 
				&& la.getTeamTypes().contains(tt)
				&& la.hasCategory(category)) {
				altsForLodging.add(la);
			}
		}

		HashListMap<String, LodgingAlternative> nameMap = new HashListMap<> ();
		for (LodgingAlternative la : altsForLodging) {
			nameMap.add(la.getDescribedName(wr.getLanguage()), la);
		}
		
		for (Map.Entry<String, List<LodgingAlternative>> nameEntry : nameMap.entrySet()) {
			String name = nameEntry.getKey();
			List<LodgingAlternative> nameAlts = nameEntry.getValue();
			// Replaces each name's list in place through the map entry with only the alternatives
			// that cover fromDay to toDay contiguously.
			nameEntry.setValue(LodgingAlternativeImpl.getContigousAlternatives(nameAlts, fromDay, toDay));
		}

		BookingGroupResponse resp = new BookingGroupResponse();
		resp.lodging = new ExternalLodging(lodging, edition, subCup, wr);
		
		for (Map.Entry<String, List<LodgingAlternative>> nameEntry : nameMap.entrySet()) {
			String name = nameEntry.getKey();
			List<LodgingAlternative> nameAlts = nameEntry.getValue();
			List<LodgingSubPostWrapper> posts = postsByAltName.get(name);
			BookingGroupResponse.BookingGroupResponseRow bgrr = new BookingGroupResponse.BookingGroupResponseRow();
			bgrr.roomName = name;
			
			for (LodgingAlternative alt : nameAlts) {
				bgrr.lodgingAlternativeIds.add(alt.getId());
			}
			if (posts.size() > 0) {
				// The row's persons come from the first post of that name, so every night of a
				// room is taken to have the same count.
				bgrr.bookings = Util.first(posts).getPersons();
			} else {
				bgrr.bookings = 0;
			}

			// Extras are merged by localized name across nights, and their ids collect in a set.
			// The first pass lists the candidates' extras at 0. The loop below re-lists each
			// booked post's extras at 0, then writes that post's actual counts, so with several
			// posts the value left is the last post's count.
			bgrr.extraBookings = new LinkedHashMap<> ();
			for (LodgingAlternative alt : nameAlts) {
				for (LodgingAlternativeExtra extra : alt.getExtras()) {
					String extraName = EntityDescriptionWrapper.laExtraName(extra, wr.getLanguage());
					int bookings = 0;
					int id = extra.getId();
					if (!bgrr.extraBookings.containsKey(extraName)) {
						BookingGroupResponse.BookingGroupResponseRowExtra bgrre = new BookingGroupResponse.BookingGroupResponseRowExtra();
						bgrr.extraBookings.put(extraName, bgrre);
					}
					BookingGroupResponse.BookingGroupResponseRowExtra bgrre = bgrr.extraBookings.get(extraName);
					bgrre.bookings = bookings;
					bgrre.lodgingAlternativeExtraIds.add(id);
				}
			}

			for (LodgingSubPostWrapper lspw : posts) {
				for (LodgingAlternativeExtra extra : lspw.getLodgingAlternative().getExtras()) {
					String extraName = EntityDescriptionWrapper.laExtraName(extra, wr.getLanguage());
					int bookings = 0;
					int id = extra.getId();
					if (!bgrr.extraBookings.containsKey(extraName)) {
						BookingGroupResponse.BookingGroupResponseRowExtra bgrre = new BookingGroupResponse.BookingGroupResponseRowExtra();
						bgrr.extraBookings.put(extraName, bgrre);
					}
					BookingGroupResponse.BookingGroupResponseRowExtra bgrre = bgrr.extraBookings.get(extraName);
					bgrre.bookings = bookings;
					bgrre.lodgingAlternativeExtraIds.add(id);
				}
				for (LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras().without("removed")) {
					LodgingAlternativeExtra extra = lespw.getLodgingAlternativeExtra();
					String extraName = EntityDescriptionWrapper.laExtraName(extra, wr.getLanguage());
					int bookings = lespw.getBookings();
					int id = extra.getId();
					if (!bgrr.extraBookings.containsKey(extraName)) {
						BookingGroupResponse.BookingGroupResponseRowExtra bgrre = new BookingGroupResponse.BookingGroupResponseRowExtra();
						bgrr.extraBookings.put(extraName, bgrre);
					}
					BookingGroupResponse.BookingGroupResponseRowExtra bgrre = bgrr.extraBookings.get(extraName);
					bgrre.bookings = bookings;
					bgrre.lodgingAlternativeExtraIds.add(id);
				}
			}
			resp.rows.add(bgrr);
		}
		return resp;
	}

	/**
	 * Proposes room combinations per lodging for personCount people from fromDayId to toDayId,
	 * sorted cheapest first. More than 100 people, or a day outside the team's edition, gives 400.
	 * For each room name, only alternatives covering the whole period count. The solver then
	 * chooses how many rooms of each name to use.
	 */
	@GET
	@Path("checkRooms")
	public CheckRoomResponse checkRooms(@QueryParam("lodgingTypeId") int lodgingTypeId, 
			@QueryParam("personCount") int personCount,
			@QueryParam("fromDayId") int fromDayId, 
			@QueryParam("toDayId") int toDayId) {

		if (personCount > 100) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		RegClubForm<?> form = tspw.getForm().getParentForm();
		Edition edition = form.getEdition();
		SubCup subCup = form.getSubCup();

		EditionDay fromDay = EntityFactory.get(fromDayId);
		EditionDay toDay = EntityFactory.get(toDayId);
		
		if (!fromDay.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		if (!toDay.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		LodgingType lodgingType = EntityFactory.get(lodgingTypeId);
		List<LodgingAlternative> allAlternatives = LodgingAlternativeImpl.getByEditionAndType(edition, lodgingType);
		
		TeamType tt = tspw.getTeamType();
		if (tt != null) {
			// Team-type filtering applies only when the team has a type. Category filtering below
			// always applies.
			allAlternatives = Util.filter(allAlternatives, new Predicate<LodgingAlternative> () {
				@Override public boolean apply(LodgingAlternative input) {
					return input.getTeamTypes().contains(tt);
				}
			});
		}

		allAlternatives = Util.filter(allAlternatives, new Predicate<LodgingAlternative> () {
			@Override public boolean apply(LodgingAlternative input) {
				return input.hasCategory(tspw.getCategory());
			}
		});

		List<LodgingAlternative> alts = new ArrayList<> ();
		HashListMap<Lodging, LodgingAlternative> map = new HashListMap<> ();
		// Alternatives not tied to a lodging are dropped, and the rest are grouped by lodging so
		// each lodging gets its own proposal.
		for (LodgingAlternative la : allAlternatives) {
			Lodging lodging = la.getForLodging();
			if (lodging != null) {
				alts.add(la);
				map.add(lodging, la);
			}
		}

		CheckRoomResponse response = new CheckRoomResponse();
		for (Map.Entry<Lodging, List<LodgingAlternative>> e : map.entrySet()) {
			HashListMap<String, LodgingAlternative> nameMap = new HashListMap<> ();
			for (LodgingAlternative la : e.getValue()) {
				// Groups by laName, not by the language-dependent name that bookingGroup uses.
				String name = EntityDescriptionWrapper.laName(la);
				nameMap.add(name, la);
			}

			Map<String, Integer> roomSizeMap = new HashMap<> ();
			Map<String, String> idToNameMap = new HashMap<> ();
			List<LodgingConstraintSolver.Alternative> constraintAlternatives = new ArrayList<> ();
			for (Map.Entry<String, List<LodgingAlternative>> nameEntry : nameMap.entrySet()) {
				String name = nameEntry.getKey();
				List<LodgingAlternative> nameAlts = nameEntry.getValue();
				String id = "";
				int available = Integer.MAX_VALUE;
				int countPerBooking = 0;
				double pricePerBooking = 0;
				int roomSize = 0;
				int minBookings = 0;

				// Room names without full coverage of the period produce nothing. For covering
				// names, availability is the minimum over the nights, the price is summed across
				// nights, and the minimum booking is the largest among them.
				List<LodgingAlternative> contigousAlts = LodgingAlternativeImpl.getContigousAlternatives(nameAlts, fromDay, toDay);
				if (contigousAlts.size() > 0) {
					for (LodgingAlternative la : contigousAlts) {
						id += la.getId() + ",";
						available = Math.min(available, la.getAvailablePersons());
						// Persons per booking unit are taken from the last night, as persons times
						// room size. For example, 1 person with room size 4 gives 4.
						countPerBooking = la.getPersons() * la.getRoomSize();
						pricePerBooking += la.getPrice();
						roomSize = la.getRoomSize();
						minBookings = Math.max(minBookings, la.getMinBookings());
						if (la.getMaxTeams() > 0) {
							if (la.getDistinctTeamsBooked() >= la.getMaxTeams()) {
								// A night that has reached its team limit makes the whole room
								// name unavailable.
								available = 0;
							}
						}
					}

					// A room name whose minimum booking exceeds the group size is left out of the
					// solver input.
					if (personCount >= minBookings) {
						if (id.length() >= 1) {
							// Drops the trailing comma, so "3,4," becomes "3,4". That key maps
							// back to the room name and size and is later split by Util.toIntList.
							id = id.substring(0, id.length() - 1);
						}
						// The solver gets how many units are free (available divided by per-unit
						// persons, e.g. 20/4=5), the persons per unit, and the summed price
						// truncated to int.
						LodgingConstraintSolver.Alternative lcsalt = new LodgingConstraintSolver.Alternative(name, id, available / countPerBooking, countPerBooking, (int)pricePerBooking);
						constraintAlternatives.add(lcsalt);
						roomSizeMap.put(id, roomSize);
						idToNameMap.put(id, name);
					}
				}
			}

			LodgingConstraintSolver.Proposal proposal = LodgingConstraintSolver.computeProposal(personCount, constraintAlternatives);
			if (proposal != null) {
				for (Map.Entry<String, Integer> entry : proposal.counts.entrySet()) {
					Integer roomSize = roomSizeMap.get(entry.getKey());
					// Turns solver unit counts into person counts. For example, 3 rooms of size 4
					// become 12 suggested bookings.
					entry.setValue(entry.getValue() * roomSize);
				}
			} else {
				// A lodging with no feasible combination is skipped, not reported as empty.
				continue;
			}
			
			CheckRoomResponse.CheckRoomProposal crprop = new CheckRoomResponse.CheckRoomProposal();
			crprop.totalPrice = proposal.totalPrice;

			Lodging lodging = e.getKey();
			crprop.lodging = new ExternalLodging(lodging, edition, subCup, wr);
			for (Map.Entry<String, Integer> entry : proposal.counts.entrySet()) {
				String ids = entry.getKey();
				int bookings = entry.getValue();
				CheckRoomResponse.CheckRoomProposal.CheckRoomProposalRow row = new CheckRoomResponse.CheckRoomProposal.CheckRoomProposalRow();
				row.roomName = idToNameMap.get(ids);
				row.lodgingAlternativeIds = Util.toIntList(ids);
				row.suggestedBookings = bookings;
				crprop.rows.put(row.roomName, row);
			}
			response.proposals.add(crprop);
		}

		// Sorts proposals by total price, cheapest first.
		Collections.sort(response.proposals, new Comparator<CheckRoomResponse.CheckRoomProposal> () {
			@Override public int compare(CheckRoomResponse.CheckRoomProposal o1, CheckRoomResponse.CheckRoomProposal o2) {
				return Double.compare(o1.totalPrice, o2.totalPrice);
			}
		});
		return response;
	}
}
