/*
 * Groups invoice work for registration forms into tasks run through TaskManager, with static
 * helpers that start each task and cast its result. The find tasks walk a form's non-removed posts
 * and turn each post's costs into InvoiceTemplate entries. createInvoices then feeds those entries
 * one by one into createInvoiceFromTemplate, which may cancel unpaid excess invoices, builds a new
 * invoice from row mappings, settles a zero total with an adjustment payment and optionally mails
 * it. Cached tasks summarise invoices and economy figures and register taints on their cache
 * session. Further helpers give display text and colours, open an invoice as a PDF, send reminders
 * or unsent invoices, and render an invoice summary mail body.
 */
package renterio.regman.manager.invoices;

import com.google.common.base.Predicate;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Taints;
import common.context.Context;
import common.events.managers.PaymentRegisteredHappeningManager;
import common.log.Logga;
import common.mail.SystemMailManager;
import common.name.composite.CompositeName;
import common.task.BooleanResult;
import common.task.CachedTask;
import common.task.ClientTaskProgressListener;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.RenderedInvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.VAT;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoicePrinter;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.web.core.rest.RegmanStatisticsResource;
import modules.web.core.util.generator.EditPostEconomyPath;
import modules.web.core.util.generator.UrlGenerator;

import org.eclipse.swt.graphics.RGB;

import renterio.util.GUI;

/**
 * An util that handles all the tasks relating to invoices.
 */
public class InvoiceUtil {
	/**
	 * Sorts every invoice of one edition and subcup into overdue, unpaid, paid and cancelled
	 * lists, as a cached result.
	 */
	@Local
	public static class InvoicesTask extends CachedTask {
		private static final long serialVersionUID = 3719540763570611046L;

		private Edition edition;
		private SubCup subcup;

		public InvoicesTask(Edition edition, SubCup subcup) {
			this.edition = edition;
			this.subcup = subcup;
		}

		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception {
			// Registers the invoice taint on the session before reading invoices, tying the cached
			// result to invoice data.
			session.cacheMe(Taints.invoice);

			List<Invoice> invoices = InvoiceImpl.getByEditionSubCup(edition, subcup);
			InvoicesResult result = new InvoicesResult();
			// The lists overlap: overdue uses the notPayed test plus isOverdue, so each overdue
			// invoice is also in notPayed. Paid uses >=, so an overpaid invoice (payed 120, toPay
			// 100) counts as paid. Cancelled invoices go only into cancelled, whatever their
			// amounts.
			result.overdue = Util.filter(invoices, new Predicate<Invoice>() {
				@Override
				public boolean apply(Invoice input) {
					return input.getStatus() != Invoice.InvoiceStatus.CANCELLED && input.getPayed() < input.getToPay() && input.isOverdue();
				}
			});
			result.notPayed = Util.filter(invoices, new Predicate<Invoice>() {
				@Override
				public boolean apply(Invoice input) {
					return input.getStatus() != Invoice.InvoiceStatus.CANCELLED && input.getPayed() < input.getToPay();
				}
			});
			result.payed = Util.filter(invoices, new Predicate<Invoice>() {
				@Override
				public boolean apply(Invoice input) {
					return input.getStatus() != Invoice.InvoiceStatus.CANCELLED && input.getPayed() >= input.getToPay();
				}
			});
			result.cancelled = Util.filter(invoices, new Predicate<Invoice>() {
				@Override
				public boolean apply(Invoice input) {
					return input.getStatus() == Invoice.InvoiceStatus.CANCELLED;
				}
			});

			return result;
		}

		@Override
		public Object getKey() {
			// The key is built from edition and subcup alone, so no other state of the task
			// affects it.
			return createKey(edition, subcup);
		}
	}

	/**
	 * Holds the four lists filled by InvoicesTask; overdue is always a subset of notPayed.
	 */
	public static class InvoicesResult extends TaskResult {
		private static final long serialVersionUID = 6436388608598556877L;

		public List<Invoice> overdue;
		public List<Invoice> notPayed;
		public List<Invoice> payed;
		public List<Invoice> cancelled;
	}

	/**
	 * Computes a form's economy summary: cost totals and VAT over non-removed posts, paid totals
	 * from payments and, when the cup uses invoices, not-invoiced, unpaid and late amounts.
	 */
	@Local
	public static class EconomySummaryTask extends CachedTask {
		private static final long serialVersionUID = 439786142185838335L;

		private RegClubForm<? extends RegClubPostWrapper> form;

		public EconomySummaryTask(RegClubForm<? extends RegClubPostWrapper> form) {
			this.form = form;
		}

		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception {
			// Four taints are registered because the summary reads payments, registration data,
			// invoices and money.
			session.cacheMe(Taints.payment);
			session.cacheMe(Taints.regman);
			session.cacheMe(Taints.invoice);
			session.cacheMe(Taints.money);

			// The module flags decide whether VAT sums and invoice sums are filled; when a module
			// is off, its fields keep their initial values.
			boolean useVat = form.getEdition().getCup().uses(Cup.Modules.vat);
			boolean useInvoices = form.getEdition().getCup().uses(Cup.Modules.invoices);

			RegmanStatisticsResource.EconomySummary result = new RegmanStatisticsResource.EconomySummary();
			// Starting the three rests at zero lets each post's rest be added onto them; without
			// invoices they stay zero.
			result.notInvoicedAmount = new Invoice.InvoiceRest(0d);
			result.notInvoicedAmount_registrationFees = new Invoice.InvoiceRest(0d);
			result.notInvoicedAmount_other = new Invoice.InvoiceRest(0d);
			// Posts with the removed flag are skipped so their costs stay out of every total.
			for (RegClubPostWrapper rcpw : form.getFormPosts().without("removed")) {
				Receipt teamCosts = rcpw.getMoneyWrapper().getTeamCosts();
				result.totalAmount += teamCosts.amount();
				if (useVat) {
					result.totalVatAmount += teamCosts.getVatAmount().totalVatAmount();
				}
				if (useInvoices) {
					result.notInvoicedAmount = result.notInvoicedAmount.add(teamCosts.getInvoiceRest());
					FormattedReceipt fr = teamCosts.getFormatted();
					// Grouping by Form lets the registration-fee part be found as the
					// TeamSubFormImpl child; a post without that child adds nothing to the
					// registration-fee rest.
					fr.groupBy(Form.class);
					FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
					if (registrationFees != null) {
						Receipt receipt = registrationFees.getReceipt();
						result.notInvoicedAmount_registrationFees = result.notInvoicedAmount_registrationFees
								.add(receipt.getInvoiceRest());
					}
				}
			}

			// Payments are summed over the whole form, not per post; for VAT, each payment's money
			// VAT amounts go into a VAT object whose total is then added.
			for (Payment p : form.getPayments()) {
				result.payedAmount += p.amount();
				if (useVat) {
					VAT v = new VAT();
					for (Money m : p.getMoneys()) {
						v.addAmount(m.getVatAmount());
					}
					result.payedVatAmount += v.totalVatAmount();
				}
			}

			if (useInvoices) {
				List<Invoice> invoices = InvoiceImpl.getByEditionSubCup(form.getEdition(), form.getSubCup());
				for (Invoice invoice : invoices) {
					if (invoice.getStatus() == Invoice.InvoiceStatus.CANCELLED) {
						continue;
					}
					// Negative for an overpaid invoice, which lowers the unpaid total.
					double unpaid = invoice.getToPay() - invoice.getPayed();
					result.unpaidInvoicesAmount += unpaid;

					// Both calendars go through the same Util.cleanSmallTimes step before the
					// after test, so they are compared on equal terms; today is taken anew for
					// each invoice.
					Calendar dueDate = Util.createFromDate(invoice.getDueDate());
					Util.cleanSmallTimes(dueDate);
					Calendar today = Calendar.getInstance();
					Util.cleanSmallTimes(today);

					// Only invoices past due with a positive unpaid amount count as late, so
					// overpaid invoices are never late. Example: toPay 500, payed 200, due last
					// week adds one late invoice and 300 to the late amount.
					if (today.after(dueDate) && unpaid > 0) {
						result.lateInvoices++;
						result.lateInvoicesAmount += unpaid;
					}
				}
				// The other not-invoiced amount is the total rest minus the registration-fee rest,
				// so it is taken once after the post loop has filled both.
				result.notInvoicedAmount_other = result.notInvoicedAmount.remove(result.notInvoicedAmount_registrationFees);
			}

			return new ObjectResult(result);
		}

		@Override
		public Object getKey() {
			return createKey(form);
		}
	}

	/**
	 * One post's pending invoice: the post, the receipt of costs to invoice, and whether that
	 * receipt has excess invoiced costs, which selects the branch in createInvoiceFromTemplate.
	 */
	public static class InvoiceTemplate implements Serializable {
		private static final long serialVersionUID = 5570180116270147694L;

		public RegClubPostWrapper rcpw;
		public Receipt receipt;
		public boolean hasExcess;
	}

	/**
	 * Collects the templates found by a find task; hasExcess tells whether any of them has excess.
	 */
	public static class FindInvoicesResult extends TaskResult {
		private static final long serialVersionUID = 2858967392716008834L;

		public List<InvoiceTemplate> receipts = new ArrayList<InvoiceTemplate>();
		public boolean hasExcess = false;

		public void add(RegClubPostWrapper rcpw, Receipt receipt, boolean hasExcess) {
			InvoiceTemplate template = new InvoiceTemplate();
			template.rcpw = rcpw;
			template.receipt = receipt;
			template.hasExcess = hasExcess;
			receipts.add(template);

			// OR-ing keeps the flag true after the first excess template, so later templates
			// without excess cannot clear it.
			this.hasExcess |= hasExcess;
		}
	}

	/**
	 * Limits the search to registration fees: the costs are grouped by Form and only the
	 * TeamSubFormImpl child is kept.
	 */
	@Local
	public static class FindTeamInvoicesTask extends FindInvoicesTask {
		private static final long serialVersionUID = 843928707221099L;

		public FindTeamInvoicesTask(RegClubForm<? extends RegClubPostWrapper> form) {
			super(form);
		}

		@Override
		protected Receipt getReceipt(RegClubPostWrapper rcpw) {
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts(true, rcpw.getTeams());
			FormattedReceipt fr = r.getFormatted();
			fr.groupBy(Form.class);
			FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
			// A null receipt makes FindInvoicesTask skip the post entirely, without counting it as
			// checked.
			if (registrationFees == null) {
				return null;
			} else {
				return registrationFees.getReceipt();
			}
		}
	}

	/**
	 * Searches the costs other than registration fees by removing the TeamSubFormImpl part from
	 * the formatted receipt.
	 */
	@Local
	public static class FindOtherInvoicesTask extends FindInvoicesTask {
		private static final long serialVersionUID = 843928707221098L;

		public FindOtherInvoicesTask(RegClubForm<? extends RegClubPostWrapper> form) {
			super(form);
		}

		@Override
		protected Receipt getReceipt(RegClubPostWrapper rcpw) {
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts(true, rcpw.getTeams());
			FormattedReceipt fr = r.getFormatted();
			// The result of remove replaces fr; a null result skips the post in FindInvoicesTask.
			fr = fr.remove(TeamSubFormImpl.class);
			if (fr == null) {
				return null;
			} else {
				return fr.getReceipt();
			}
		}
	}

	/**
	 * Uses all of a post's team costs, registration fees and other costs together, with no
	 * filtering.
	 */
	@Local
	public static class FindCompleteInvoicesTask extends FindInvoicesTask {
		private static final long serialVersionUID = 8928707290221099L;

		public FindCompleteInvoicesTask(RegClubForm<? extends RegClubPostWrapper> form) {
			super(form);
		}

		@Override
		protected Receipt getReceipt(RegClubPostWrapper rcpw) {
			return rcpw.getMoneyWrapper().getTeamCosts(true, rcpw.getTeams());
		}
	}

	/**
	 * Pairs each created invoice with the invoices cancelled so that it could replace them.
	 */
	public static class CreateInvoicesResult extends TaskResult {
		private static final long serialVersionUID = 2858962716008834L;

		public static class CreatedInvoice implements Serializable {
			private static final long serialVersionUID = 55701806270147694L;

			public Invoice invoice;
			public List<Invoice> cancelled;
		}

		public List<CreatedInvoice> invoices = new ArrayList<CreatedInvoice>();

		public void add(Invoice invoice, List<Invoice> cancelled) {
			CreatedInvoice template = new CreatedInvoice();
			template.invoice = invoice;
			// A null cancelled list is stored as an empty list, so readers can iterate without a
			// null check.
			template.cancelled = Util.coalesce(cancelled, new ArrayList<Invoice>());
			invoices.add(template);
		}
	}

	/**
	 * Creates invoices for a batch of templates that share the excess, mail and due settings;
	 * templates that yield no invoice are left out of the result.
	 */
	@LocalWhenDeveloping
	public static class CreateInvoicesTask extends Task {
		private static final long serialVersionUID = 3992854427803414356L;

		private List<InvoiceTemplate> templates;
		private boolean handleExcess;
		private boolean shouldMail;
		private int dueDays;
		private Date dueDate;

		public CreateInvoicesTask(List<InvoiceTemplate> templates, boolean handleExcess, boolean shouldMail,
				int dueDays, Date dueDate) {
			this.templates = templates;
			this.handleExcess = handleExcess;
			this.shouldMail = shouldMail;
			this.dueDays = dueDays;
			this.dueDate = dueDate;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			TaskProgressListener pl = new TaskProgressListener(listener);
			pl.begin(T.T("Skapar fakturor"), T.T("Skapar fakturor..."), templates.size());

			CreateInvoicesResult result = new CreateInvoicesResult();
			for (InvoiceTemplate template : templates) {
				// Each template gets its own ProgressAdapter rather than pl, so this task's
				// listener sees only the per-template work step and counter. The counter rises for
				// every template, including those that return null.
				Tuple<Invoice, ? extends List<Invoice>> r = InvoiceUtil.createInvoiceFromTemplate(template, handleExcess,
						shouldMail, dueDays, dueDate, new ProgressAdapter());
				if (r != null) {
					result.add(r.getFirst(), r.getSecond());
				}

				pl.work(1);
				pl.increase("Skapade fakturor", 1);
			}

			pl.end(null);
			return result;
		}
	}

	/**
	 * Turns one template into an invoice and returns it with the invoices cancelled along the way,
	 * or null when no invoice is made. Without excess, rows come straight from the receipt. With
	 * excess and handleExcess, unpaid active excess invoices are cancelled, their rows are merged
	 * back in and a shorter due period may apply. With excess but no handleExcess nothing is
	 * changed. InvoiceException from the factory propagates; pl.end runs on every normal return.
	 */
	public static Tuple<Invoice, ? extends List<Invoice>> createInvoiceFromTemplate(
			InvoiceTemplate template, boolean handleExcess, boolean shouldMail, int dueDays, Date dueDate,
			ProgressListener pl) throws InvoiceException {
		pl.begin(T.T("Justerar fakturor"), T.T("Justerar fakturor"), 0);

		if (!template.hasExcess) {
			// Rows are built from the receipt's money leaves; an empty map means nothing is left
			// to invoice, so null is returned and no invoice is created.
			Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(template.receipt,
					template.receipt.getMoneyImplLeaves());
			if (!rows.isEmpty()) {
				Invoice i = InvoiceFactory.createInvoice(template.rcpw, rows, dueDays,
						dueDate, null, null);

				pl.message(T.T("Skapad faktura"), ProgressListener.ProgressPriority.Message,
						T.T("En faktura med fakturanummer X på Y har skapats", i.getInvoiceNr(),
								T.money(i.getToPay(), i.getCurrency().getJavaCurrency())),
						null);

				// A zero-total invoice is closed at once by a zero adjustment payment paid onto
				// it, registered by the current context user.
				if (i.getToPay() == 0d) {
					// Create a payment for this invoice
					User user = Context.getContext().getUser();
					Payment payment = PaymentImpl.construct(
							T.T("Automatisk justring faktura X", i.getInvoiceNr()), user.getEmail(),
							template.rcpw, 0d, false);
					payment.setPaymentMethod(Payment.PaymentMethod.Adjustment);
					payment.setRegistratorUser(user);
					payment.setCurrency(template.rcpw.getCurrency());
					payment.setDate(new Date());
					payment.pay(i);
				}

				if (shouldMail) {
					InvoiceFactory.mailInvoice(i);

					pl.message(T.T("Skickad faktura"), ProgressListener.ProgressPriority.Message,
							T.T("Den nya fakturan har skickats med e-post"), null);
				}

				pl.end(null);
				// Nothing is cancelled on this path, so the second element is an empty list.
				return Tuple.create(i, new ArrayList<Invoice>());
			} else {
				pl.end(null);
				return null;
			}
		} else {
			if (handleExcess) {
				// We need to cancel some invoices in this order
				Set<InvoiceRowKey> cancelledKeys = new HashSet<InvoiceRowKey>();
				List<Invoice> cancelled = new ArrayList<Invoice>();

				double cancelledSum = 0;
				// lastDueDate starts at now, so only a cancelled invoice whose due date lies
				// further ahead can move it later.
				Date lastDueDate = new Date();
				for (Invoice i : template.receipt.getInvoices()) {
					// Only active invoices whose own rest shows excess are handled. Unpaid ones
					// are cancelled and their row keys collected; invoices with any payment stay
					// active and only get a message.
					if (i.isActive() && template.receipt.getInvoiceRest(i).hasExcess(i.getCurrency())) {
						if (i.getPayed() == 0d) {
							Map<InvoiceRowKey, PostInvoiceRow> rows = i.getRows();

							// cancelledSum totals the cancelled invoices and is later compared
							// with the new invoice's sum.
							cancelledSum += i.getToPay();
							if (i.getDueDate().after(lastDueDate)) {
								lastDueDate = i.getDueDate();
							}

							pl.message(T.T("Makulerade fakturor"), ProgressListener.ProgressPriority.Message,
									T.T("Faktura X har makulerats och innehållet flyttas till den nya fakturan",
											i.getInvoiceNr()),
									null);

							// These keys decide which of the post's current rows may be carried
							// into the new invoice.
							cancelledKeys.addAll(rows.keySet());

							i.setStatus(Invoice.InvoiceStatus.CANCELLED);
							cancelled.add(i);
						} else {
							Currency currency = i.getCurrency().getJavaCurrency();
							pl.message(T.T("Betalda fakturor"), ProgressListener.ProgressPriority.Message,
									T.T("Faktura X har ett överskott på Y som krediterats i den nya fakturan",
											i.getInvoiceNr(),
											T.moneyNice(template.receipt.getInvoiceRest(i).excessInvoicedCosts,
													currency)),
									null);
						}
					}
				}

				// Remove keys that are already registered in this invoice
				Receipt currentTotalReceipt = template.rcpw.getMoneyWrapper().getTeamCosts(true, template.rcpw.getTeams());
				Map<InvoiceRowKey, PostInvoiceRow> allCurrentRows = InvoiceFactory.makeRowMapping(currentTotalReceipt,
						currentTotalReceipt.getMoneyImplLeaves());
				// Current rows are narrowed to the cancelled keys, then keys already in the
				// template's own rows are dropped, so each key appears once. Example: cancelled
				// keys {A,B} and template rows {B,C} leave {A} to merge, giving rows {A,B,C}.
				allCurrentRows.keySet().retainAll(cancelledKeys);

				Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(template.receipt,
						template.receipt.getMoneyImplLeaves());
				allCurrentRows.keySet().removeAll(rows.keySet());

				for (InvoiceRowKey key : allCurrentRows.keySet()) {
					// Only rows that report isInteresting are carried over from the cancelled
					// invoices.
					if (allCurrentRows.get(key).isInteresting()) {
						rows.put(key, allCurrentRows.get(key));
					}
				}

				double newSum = 0;
				for (Map.Entry<InvoiceRowKey, PostInvoiceRow> entry : rows.entrySet()) {
					PostInvoiceRow row = entry.getValue();
					newSum += row.amount;
				}

				// When the new invoice is positive but no larger than what was cancelled, it takes
				// the latest cancelled due date (or now) and at most 7 due days. Example:
				// cancelled 1000 due in 20 days, new 800 with 30 days gives that due date and 7
				// days; a new sum of 1200 keeps the passed settings.
				if (newSum <= cancelledSum && newSum > 0) {
					// Set small due dates
					dueDate = lastDueDate;
					if (dueDays > 7) {
						dueDays = 7;
					}
				}

				if (!rows.isEmpty()) {
					Invoice i = InvoiceFactory.createInvoice(template.rcpw, rows, dueDays, dueDate,
							null, null);

					pl.message(T.T("Skapad faktura"), ProgressListener.ProgressPriority.Message,
							T.T("En faktura med fakturanummer X på Y har skapats", i.getInvoiceNr(),
									T.money(i.getToPay(), i.getCurrency().getJavaCurrency())),
							null);

					// As on the non-excess path, a zero total is settled by a zero adjustment
					// payment.
					if (i.getToPay() == 0d) {
						// Create a payment for this invoice
						User user = Context.getContext().getUser();
						Payment payment = PaymentImpl.construct(
								T.T("Automatisk justering faktura X", i.getInvoiceNr()), user.getEmail(),
								template.rcpw, 0d, false);
						payment.setPaymentMethod(Payment.PaymentMethod.Adjustment);
						payment.setRegistratorUser(user);
						payment.setDate(new Date());
						payment.pay(i);
					}

					if (shouldMail) {
						// The mail carries the cancelled invoices along with the new one.
						InvoiceFactory.mailInvoiceWithCancelled(i, cancelled);

						pl.message(T.T("Skickad faktura"), ProgressListener.ProgressPriority.Message,
								T.T("Den nya fakturan har skickats med e-post"), null);
					}
					pl.end(null);
					return Tuple.create(i, cancelled);
				} else {
					// With no rows left the cancellations stand without a replacement and null is
					// returned, so callers see no created invoice even though invoices were
					// cancelled.
					pl.message(T.T("Ingen faktura behövs"), ProgressListener.ProgressPriority.Message,
							T.T("Fakturor och kostnader är i balans, så ingen faktura behövde skapas"), null);

					// Inform about cancellations, or they won't really know
					for (Invoice i : cancelled) {
						if (shouldMail) {
							InvoiceFactory.mailInvoiceCancelNotice(i);

							pl.message(T.T("Skickade meddelanden"), ProgressListener.ProgressPriority.Message,
									T.T("Information om att faktura X makulerats har skickats med epost", i.getInvoiceNr()),
									null);
						}
					}
					pl.end(null);

					return null;
				}
			} else {
				// Excess without handleExcess leaves every invoice untouched.
				pl.end(null);
				return null;
			}
		}
	}

	/**
	 * Walks a form's non-removed posts and collects templates for posts that need a new invoice;
	 * subclasses choose through getReceipt which part of each post's costs counts.
	 */
	@Local
	public abstract static class FindInvoicesTask extends Task {
		private static final long serialVersionUID = 84392890221100L;

		private RegClubForm<? extends RegClubPostWrapper> form;

		public FindInvoicesTask(RegClubForm<? extends RegClubPostWrapper> form) {
			this.form = form;
		}

		/**
		 * Returns the costs to consider for a post, or null to skip that post.
		 */
		protected abstract Receipt getReceipt(RegClubPostWrapper rcpw);

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			TaskProgressListener pl = new TaskProgressListener(listener);

			PostCollection<? extends RegClubPostWrapper> posts = form.getFormPosts().without("removed");

			FindInvoicesResult result = new FindInvoicesResult();

			pl.begin(T.T("Går igenom anmälningar"), T.T("Går igenom alla anmälningar..."), posts.size());
			for (RegClubPostWrapper rcpw : posts) {
				Receipt receipt = getReceipt(rcpw);
				if (receipt != null) {
					// Posts whose rest shows excess are checked first: each non-cancelled invoice
					// with excess of its own is sorted by whether anything has been paid on it.
					// Any non-empty combination adds an excess template with its own warning; if
					// no single invoice shows excess, an error message is given and the post is
					// not added.
					if (receipt.getInvoiceRest().hasExcess(rcpw.getCurrency())) {
						List<Invoice> excessInvoices = new ArrayList<Invoice>();
						List<Invoice> excessInvoicesPayed = new ArrayList<Invoice>();

						for (Invoice i : receipt.getInvoices()) {
							if (i.getStatus() != Invoice.InvoiceStatus.CANCELLED
									&& receipt.getInvoiceRest(i).hasExcess(rcpw.getCurrency())) {
								if (i.getPayed() != 0d) {
									excessInvoicesPayed.add(i);
								} else {
									excessInvoices.add(i);
								}
							}
						}

						if (!excessInvoices.isEmpty() && !excessInvoicesPayed.isEmpty()) {
							pl.message(T.T("Både betalda och obetalda fakturor med borttagen post"),
									ProgressListener.ProgressPriority.Warning,
									T.T("X (Y) - Obetalda fakturor makuleras, betalda inkluderas som kredit", rcpw.getNameString(), rcpw.getRegistrationNumber()),
									null);

							result.add(rcpw, receipt, true);
							pl.increase("Antal nya fakturor", 1);
						} else if (!excessInvoices.isEmpty()) {
							pl.message(T.T("Fakturor med borttagen post"),
									ProgressListener.ProgressPriority.Warning,
									T.T("X (Y) - Fakturan kommer makuleras innan den nya fakturan skapas", rcpw.getNameString(), rcpw.getRegistrationNumber()),
									null);

							result.add(rcpw, receipt, true);
							pl.increase("Antal nya fakturor", 1);
						} else if (!excessInvoicesPayed.isEmpty()) {
							pl.message(T.T("Betalda fakturor med borttagen post"),
									ProgressListener.ProgressPriority.Warning,
									T.T("X (Y) - Posterna kommer inkluderas som kredit i den nya fakturan", rcpw.getNameString(), rcpw.getRegistrationNumber()),
									null);

							result.add(rcpw, receipt, true);
							pl.increase("Antal nya fakturor", 1);
						} else {
							pl.message(T.T("Misslyckades med anmälan"),
									ProgressListener.ProgressPriority.Error,
									T.T("Cup Manager misslyckades med att korrigera fakturan för X (Y)", rcpw.getNameString(), rcpw.getRegistrationNumber()),
									null);
						}
					} else if (receipt.getInvoiceRest().hasNotInvoicedCosts(rcpw.getCurrency())) {
						result.add(rcpw, receipt, false);

						pl.increase("Antal nya fakturor", 1);
					}

					// Only posts with a non-null receipt advance the checked counter and the work
					// count.
					pl.increase("Anmälningar som kontrollerats", 1);
					pl.work(1);
				}
			}
			pl.end(null);

			return result;
		}
	}

	/**
	 * Mails a reminder for each given invoice that is overdue while the post's payments are below
	 * its team costs, and returns null.
	 */
	@Local
	public static class SendRemindersTask extends Task {
		private static final long serialVersionUID = 12348768123L;

		private List<Invoice> invoices;

		public SendRemindersTask(List<Invoice> invoices) {
			this.invoices = invoices;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);

			pl.begin(T.T("Skickar påminnelser"), T.T("Skickar påminnelser till försenade fakturor..."), invoices.size());

			for (Invoice i : invoices) {
				// The cast requires each invoice's root post to be a RegClubPostWrapper.
				RegClubPostWrapper rcpw = (RegClubPostWrapper) i.getRootPostWrapper();
				ClubMoneyWrapper cmw = rcpw.getMoneyWrapper();
				Receipt costs = cmw.getTeamCosts();
				// The test uses the whole post's payments and costs, not the invoice's own
				// amounts, so once the post as a whole is paid up no reminder is sent. Example:
				// costs 1000 and payed 1000 skips; payed 900 sends.
				if (i.isOverdue()
						&& cmw.payed() < costs.amount()) {
					InvoiceFactory.mailInvoiceReminder(i);
				}
				pl.work(1);
			}

			pl.end(null);

			return null;
		}
	}

	/**
	 * Mails each given invoice not yet marked as sent; invoices already sent are skipped but still
	 * count as work.
	 */
	@Local
	public static class SendInvoicesTask extends Task {
		private static final long serialVersionUID = 12348768123L;

		private List<Invoice> invoices;

		public SendInvoicesTask(List<Invoice> invoices) {
			this.invoices = invoices;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);

			pl.begin(T.T("Skickar fakturor"), T.T("Skickar fakturor som inte blivit skickade..."), invoices.size());

			for (Invoice i : invoices) {
				if (!i.isSent()) {
					InvoiceFactory.mailInvoice(i);
				}
				pl.work(1);
			}

			pl.end(null);

			return null;
		}
	}

	/**
	 * Gives the due-date text and colour for an invoice. Only active unpaid invoices get text,
	 * chosen by getOverDueDays: zero means due today, positive means late in red-black, negative
	 * shows the days left in dark gray, so -3 shows 3. Non-active invoices get empty text in dark
	 * gray; active paid ones get empty text in black.
	 */
	public static Tuple<String, RGB> getInvoiceInfoText(Invoice invoice) {
		String string = "";
		RGB color = GUI.RGB_BLACK;
		if (invoice.getStatus() == Invoice.InvoiceStatus.ACTIVE) {
			if (!invoice.isPayed()) {
				if (invoice.getOverDueDays() == 0) {
					string = T.T("Förfallodatum idag");
				} else if (invoice.getOverDueDays() > 0) {
					string = T.T("X dag(ar):X försenad!", invoice.getOverDueDays());
					color = GUI.RGB_RED_BLACK;
				} else {
					string = T.T("X dag(ar):X kvar", -invoice.getOverDueDays());
					color = GUI.RGB_GRAY_DARK;
				}
			}
		} else {
			color = GUI.RGB_GRAY_DARK;
		}
		return Tuple.create(string, color);
	}

	/**
	 * Gives the status label and colour. Cancelled is checked first; then an invoice with nothing
	 * paid and a nonzero amount is either sent or not sent; otherwise any difference between paid
	 * and toPay means partly paid, else paid. A zero-amount invoice with nothing paid therefore
	 * shows paid, and an overpaid one (120 of 100) shows partly paid because the test is
	 * inequality.
	 */
	public static Tuple<String, RGB> getInvoiceStatus(Invoice invoice) {
		String string = "";
		RGB color = GUI.RGB_BLACK;
		if (invoice.getStatus() == Invoice.InvoiceStatus.CANCELLED) {
			string = T.T("Makulerad");
			color = GUI.RGB_GRAY_DARK;
		} else {
			if (invoice.getPayed() == 0d && invoice.getToPay() != 0d) {
				if (invoice.isSent()) {
					string = T.T("Skickad");
					color = GUI.RGB_BLACK;
				} else {
					string = T.T("Inte skickad");
					color = GUI.RGB_BLACK;
				}
			} else {
				if (invoice.getPayed() != invoice.getToPay()) {
					string = T.T("Delvis betald");
					color = GUI.RGB_RED_BLACK;
				} else {
					string = T.T("Betald");
					color = GUI.RGB_GREEN_BLACK;
				}
			}
		}
		return Tuple.create(string, color);
	}

	/**
	 * Runs InvoicesTask through TaskManager and casts its result.
	 */
	public static InvoicesResult getInvoices(Edition edition, SubCup subcup) {
		return (InvoicesResult) TaskManager.me().run(new InvoicesTask(edition, subcup));
	}

	/**
	 * EconomySummaryTask wraps its summary in an ObjectResult, which is unwrapped here.
	 */
	public static RegmanStatisticsResource.EconomySummary getStatistics(RegClubForm<? extends RegClubPostWrapper> form) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new EconomySummaryTask(form));
		return (RegmanStatisticsResource.EconomySummary) result.getResult();
	}

	/**
	 * Writes the invoice to a temporary PDF and opens it with the desktop browser, reusing a
	 * stored RenderedInvoice when one exists and constructing one otherwise. Errors opening the
	 * file go to Logga.Crash; errors writing it are printed.
	 */
	public static void show(Invoice invoice) {
		RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
		if (ri == null) {
			ri = RenderedInvoiceImpl.construct(invoice);
		}

		try {
			File file = File.createTempFile("invoice", ".pdf");
			FileOutputStream fos = new FileOutputStream(file);
			InvoicePrinter.print(Collections.singleton(ri), fos);
			// The stream is closed before browsing so the whole PDF is written out when it is
			// opened.
			fos.close();

			try {
				Desktop.getDesktop().browse(file.toURI());
			} catch (IOException e1) {
				Logga.Crash(e1);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs doAdjustInvoice for one post with mailing on and no payment rest, and reports true once
	 * it returns; an InvoiceException leaves run.
	 */
	@LocalWhenDeveloping
	public static class AdjustInvoiceTask extends Task {
		private static final long serialVersionUID = -4202053595243594153L;

		private RegClubPostWrapper rcpw;

		public AdjustInvoiceTask(RegClubPostWrapper rcpw) {
			this.rcpw = rcpw;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);
			doAdjustInvoice(rcpw, true, false, pl);
			return new BooleanResult(true);
		}
	}

	/**
	 * Adjusts only the registration-fee invoice of a post, with the registration-fee due settings;
	 * false is returned when the post has no registration-fee part.
	 */
	@Local
	public static class AdjustTeamInvoiceTask extends Task {
		private static final long serialVersionUID = -4202053595243594183L;

		private RegClubPostWrapper rcpw;

		public AdjustTeamInvoiceTask(RegClubPostWrapper rcpw) {
			this.rcpw = rcpw;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);

			RegClubForm<?> form = rcpw.getForm();

			ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
			Receipt r = cmw.getTeamCosts(true, rcpw.getTeams());
			FormattedReceipt fr = r.getFormatted();
			fr.groupBy(Form.class);
			FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
			if (registrationFees == null) {
				return new BooleanResult(false);
			} else {
				r = registrationFees.getReceipt();
			}

			InvoiceTemplate template = new InvoiceTemplate();
			template.rcpw = rcpw;
			template.receipt = r;
			// hasExcess comes from the registration-fee rest alone, so excess in other costs
			// causes no cancellations here.
			template.hasExcess = r.getInvoiceRest().hasExcess(rcpw.getCurrency());

			int dueDays = form.getDueDays_registrationFee(null).getInt();
			Date dueDate = form.getDueDate_registrationFee(null).getDate();

			// InvoiceException is logged and not rethrown, so the task still reports true; a null
			// result with nothing to invoice also reports true.
			try {
				createInvoiceFromTemplate(template, true, true, dueDays, dueDate, pl);
			} catch (InvoiceException e) {
				Logga.Crash(e);
			}

			return new BooleanResult(true);
		}
	}

	/**
	 * Returns the AdjustInvoiceTask result; the result of the registration-fee step is not used.
	 * When the due settings are equal, both kinds of cost go into one invoice through
	 * doAdjustInvoice.
	 */
	public static boolean adjustInvoice(RegClubPostWrapper rcpw, ProgressListener pl) {
		// Registration fees have their own due settings, so adjust them separately first
		if (!rcpw.getForm().isDueSettingsEqual(null)) {
			adjustTeamInvoice(rcpw, pl);
		}

		BooleanResult result = (BooleanResult) TaskManager.me().run(new AdjustInvoiceTask(rcpw),
				new ClientTaskProgressListener(pl));
		return result.getResult();
	}

	public static boolean adjustTeamInvoice(RegClubPostWrapper rcpw, ProgressListener pl) {
		BooleanResult result = (BooleanResult) TaskManager.me().run(new AdjustTeamInvoiceTask(rcpw),
				new ClientTaskProgressListener(pl));
		return result.getResult();
	}

	/**
	 * Runs the registration-fee find task, passing its progress to pl through a
	 * ClientTaskProgressListener.
	 */
	public static FindInvoicesResult findRegistrationFeeInvoices(RegClubForm<? extends RegClubPostWrapper> form,
			ProgressListener pl) {
		return (FindInvoicesResult) TaskManager.me().run(new FindTeamInvoicesTask(form),
				new ClientTaskProgressListener(pl));
	}

	/**
	 * Runs the find task for costs other than registration fees.
	 */
	public static FindInvoicesResult findOtherInvoices(RegClubForm<? extends RegClubPostWrapper> form,
			ProgressListener pl) {
		return (FindInvoicesResult) TaskManager.me().run(new FindOtherInvoicesTask(form),
				new ClientTaskProgressListener(pl));
	}

	/**
	 * Runs the find task over all of each post's costs.
	 */
	public static FindInvoicesResult findCompleteInvoices(RegClubForm<? extends RegClubPostWrapper> form,
			ProgressListener pl) {
		return (FindInvoicesResult) TaskManager.me().run(new FindCompleteInvoicesTask(form),
				new ClientTaskProgressListener(pl));
	}

	/**
	 * Only the found templates are passed, so result.hasExcess plays no part in creation;
	 * handleExcess alone decides what happens to excess templates.
	 */
	public static CreateInvoicesResult createInvoices(FindInvoicesResult result, boolean handleExcess,
			boolean shouldMail, ProgressListener pl, int dueDays, Date dueDate) {
		return (CreateInvoicesResult) TaskManager.me().run(new CreateInvoicesTask(result.receipts, handleExcess,
				shouldMail, dueDays, dueDate), new ClientTaskProgressListener(pl));
	}

	/**
	 * Runs SendRemindersTask with progress passed to pl.
	 */
	public static void sendReminders(List<Invoice> invoices, ProgressListener pl) {
		TaskManager.me().run(new SendRemindersTask(invoices), new ClientTaskProgressListener(pl));
	}

	/**
	 * Runs SendInvoicesTask with progress passed to pl.
	 */
	public static void sendInvoices(List<Invoice> invoices, ProgressListener pl) {
		TaskManager.me().run(new SendInvoicesTask(invoices), new ClientTaskProgressListener(pl));
	}

	/**
	 * Invoices all outstanding costs of a post through createInvoiceFromTemplate with excess
	 * handling on, and returns the new invoice or null when none was needed. Registration-fee due
	 * settings apply unless the costs hold uninvoiced other costs, which switch to the other due
	 * settings. With usePaymentRest, each of the post's payments is then paid onto the new
	 * invoice. InvoiceException is logged and rethrown.
	 */
	public static Invoice doAdjustInvoice(RegClubPostWrapper rcpw, boolean shouldMail,
			boolean usePaymentRest, ProgressListener pl) throws InvoiceException {
		RegClubForm<?> form = rcpw.getForm();
		Receipt r = rcpw.getMoneyWrapper().getTeamCosts(true, rcpw.getTeams());
		InvoiceTemplate template = new InvoiceTemplate();
		template.rcpw = rcpw;
		template.receipt = r;
		template.hasExcess = r.getInvoiceRest().hasExcess(rcpw.getCurrency());

		int dueDays = form.getDueDays_registrationFee(null).getInt();
		Date dueDate = form.getDueDate_registrationFee(null).getDate();
		if (r.getFormatted().hasUninvoicedOtherCosts()) {
			// Use other due settings
			dueDays = form.getDueDays_other(null).getInt();
			dueDate = form.getDueDate_other(null).getDate();
		}

		try {
			Tuple<Invoice, ? extends List<Invoice>> created = createInvoiceFromTemplate(template, true, shouldMail,
					dueDays, dueDate, pl);
			if (created == null) {
				return null;
			}
			Invoice i = created.getFirst();

			// Pay to the invoice
			if (usePaymentRest) {
				for (Payment p : rcpw.getMoneyWrapper().getPayments()) {
					p.pay(i);
				}
			}

			return i;
		} catch (InvoiceException e) {
			Logga.Crash(e);
			throw e;
		}
	}

	/**
	 * Renders the invoices-summary system mail body for a post from its non-cancelled invoices,
	 * their summed paid and to-pay amounts, cup bank details and a link to the post's economy
	 * page.
	 */
	public static String getInvoiceTable(Cup cup, Edition edition, SubCup subcup, Language lang, RegClubPostWrapper rcpw) {
		SystemMailManager _smm = new SystemMailManager(cup, edition, subcup, lang);

		SystemMailManager.RenderedSystemMail rsm = _smm.getRenderedSystemMail(SystemMailManager.SystemMailPath.InvoicesSummary);

		String singleReference = "";
		boolean usesOCR = false;

		List<PaymentRegisteredHappeningManager.SimpleInvoice> invoices = new ArrayList<PaymentRegisteredHappeningManager.SimpleInvoice>();
		double paid = 0d;
		double total = 0d;
		for (Invoice i : InvoiceImpl.byRootPostWithoutCancelled(rcpw)) {
			invoices.add(new PaymentRegisteredHappeningManager.SimpleInvoice(i));
			// Each pass overwrites these, so with several invoices the last one's reference and
			// OCR flag win; with none, the reference stays empty and OCR stays off.
			singleReference = i.getReference();
			usesOCR = i.usesOCR();

			paid += i.getPayed();
			total += i.getToPay();
		}
		Nation cupNation = rcpw.getForm().getEdition().getCup().getNation();
		Nation clubNation = rcpw.getNation();

		CompositeName iname = new CompositeName();
		Map<String, Object> idata = new HashMap<String, Object>();

		idata.put("invoices", invoices);
		// Clubs from another nation than the cup get IBAN payment details
		idata.put("iban", !Util.equals(cupNation, clubNation));
		// allPaid holds when paid reaches total, so with no invoices (0 of 0) it is true.
		idata.put("allPaid", paid >= total);

		iname.add("paid", T.moneyNoSymbol(paid, rcpw.getJavaCurrency()));
		iname.add("total", T.moneyNoSymbol(total, rcpw.getJavaCurrency()));
		iname.add("currency", rcpw.getCurrency().getCode());
		// The remainder is total minus paid, e.g. 1000 - 400 = 600; overpayment gives a negative
		// value.
		iname.add("remainder", T.moneyNoSymbol(total - paid, rcpw.getJavaCurrency()));
		iname.add("singleReference", singleReference);
		if (usesOCR) {
			iname.add("usesOCR", "true");
		}

		CupInvoiceSettings cis = CupInvoiceSettingsImpl.byCup(cup);
		// Bankgiro is preferred over postgiro both for detecting the account type and for the
		// account shown.
		iname.add("accountType", Util.detectAccountNumberType(cupNation, Util.coalesce(cis.getOrgBankgiro(), cis.getOrgPostgiro())));
		iname.add("account", (Object) Util.coalesce(cis.getOrgBankgiro(), cis.getOrgPostgiro()));
		// Cup invoice settings take precedence; the form's IBAN and BIC are used when the cup has
		// none.
		iname.add("iban", (Object) Util.coalesce(cis.getOrgIBAN(), rcpw.getForm().iban().get()));
		iname.add("bic", (Object) Util.coalesce(cis.getOrgBIC(), rcpw.getForm().bic().get()));

		UrlGenerator urlGenerator = new UrlGenerator();
		// The URL targets the post's economy edit page for this cup, edition, subcup and language.
		urlGenerator.getIdsGenerator().cup(cup.getId()).editionName(edition.getId()).subCup(subcup.getId()).lang(lang);
		urlGenerator.setPath(new EditPostEconomyPath(rcpw));
		iname.add("economyUrl", urlGenerator.getUrl());

		rsm.setName(iname, idata);
		return rsm.getBody();
	}
}
