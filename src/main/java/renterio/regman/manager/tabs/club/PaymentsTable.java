/*
 * Shows the payments of a club registration post as a grid of rows, ten cells each. Each row has
 * the payer, an editable date, the amount and its unused remainder, and buttons to print, spend
 * the surplus, and delete or refund. setPost stores the post, selection handler and viewer, then
 * refresh() rebuilds the body. The body is first cleared, then the receipt and payments are
 * loaded, then the rows and a totals footer are built. Each button action runs as a TransAction
 * and calls viewer.refresh() only after its dialog is accepted. The optional team filter narrows
 * the surplus and refund dialogs to one team when that team belongs to the shown post.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.task.TaskManager;

import db.TransAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.print.PrintReport;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.PaymentPrintWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.CTextLabel;
import renterio.DateSelector;
import renterio.GradientComposite;
import renterio.ImageButton;
import renterio.SelectionHandler;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.dialog.PayInvoicesRestDialog;
import renterio.regman.manager.dialog.PayPostRestDialog;
import renterio.regman.manager.dialog.RefundDialog;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class PaymentsTable extends HeaderComposite {
	/**
	 * Column count of the body grid; each payment row creates exactly ten controls (name, date,
	 * spacer, sum, rest, spacer, three buttons, trailing filler), so adding or removing a row
	 * control means changing this too.
	 */
	private static final int SPAN = 10;

	/**
	 * Sum and rest labels of the current rows, handed to the footer SumText controls; clear()
	 * empties them so totals never include disposed labels.
	 */
	private List<CTextLabel> sums = new ArrayList<CTextLabel>();

	private List<CTextLabel> rests = new ArrayList<CTextLabel>();

	private PostWrapper post;

	private SelectionHandler sh;

	private PostViewer<?> viewer;

	private Composite body;

	/**
	 * Team tab to limit the surplus and refund dialogs to; read at click time, not when the rows
	 * are built.
	 */
	private TeamSubPostWrapper teamFilter;

	public PaymentsTable(Composite parent, int style) {
		super(parent, style | 0x2000000 | 0x1000000);

		setHeaderText(T.T("betalningar"));

		createHeader();

		body = createBody(Composite.class, SWT.NONE);
		GridLayout layout = new GridLayout(SPAN, false);
		GUI.removeMargings(layout);
		body.setLayout(layout);

		refreshHeaderBackground();
	}

	/**
	 * A null post is ignored and the previous post, handler, viewer and rows stay as they were;
	 * otherwise the table is rebuilt at once for the new post.
	 */
	public void setPost(PostWrapper post, SelectionHandler sh,
			PostViewer<?> viewer) {
		if (post == null) {
			return;
		}
		this.sh = sh;
		this.post = post;
		this.viewer = viewer;

		refresh();
	}

	/**
	 * Only stores the filter; it takes effect the next time a surplus or refund button is clicked,
	 * with no refresh.
	 */
	public void setTeamFilter(TeamSubPostWrapper tspw) {
		this.teamFilter = tspw;
	}

	/**
	 * Rebuilds the whole body in three steps: dispose the old rows with redraw off, fetch the
	 * receipt through a GetReceiptTask and the payments through a ClubMoneyWrapper, then create
	 * the widgets inside a second SyncRunnable. Redraw is switched back on only at the end of that
	 * second runnable. The post is cast to RegClubPostWrapper, so only club posts can be shown.
	 */
	@SuppressWarnings("unchecked")
	private void refresh() {
		new SyncRunnable() {
			@Override
			public Object run() {
				PaymentsTable.this.setRedraw(false);
				clear();
				return null;
			}
		}.start();

		final RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(cpw);

		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(
				new GetReceiptTask((RegClubPostWrapper) post));
		final Receipt r = result.getReceipt().getReceipt();
		final List<Payment> payments = cmw.getPayments();

		new SyncRunnable() {
			@Override
			public Object run() {
				// With no payments a single gray label spanning all SPAN columns replaces the
				// rows, and no footer is built.
				if (payments.size() == 0) {
					CLabel label = new CLabel(body, SWT.NONE);
					GridData data = new GridData();
					data.horizontalSpan = SPAN;
					label.setLayoutData(data);
					GUI.setGray(label);
					label.setText(T.T("X har inte gjort någon betalning än",
							cpw.getName().format("<'name'>")));
				} else {
					for (Payment p : payments) {
						createPayment(p, r, cpw);
					}
					createFooter(payments, r, cpw);
				}

				// fixLayout runs after body.layout() so the parent sees the new row heights before
				// painting resumes.
				body.layout();
				fixLayout();
				PaymentsTable.this.setRedraw(true);
				return null;
			}
		}.start();
	}

	/**
	 * Returns the method's human name in parentheses for appending to the payer name, or an empty
	 * string when the payment has no method.
	 */
	private String getMethodName(Payment p) {
		if (p.getPaymentMethod() == null) {
			return "";
		}
		return "(" + p.getPaymentMethod().human() + ")";
	}

	/**
	 * Builds one grid row for a payment. The cells must stay in this order to line up with the
	 * header and fill SPAN columns. The receipt r decides whether the surplus button is enabled,
	 * and cpw supplies the currency and the post for the dialogs.
	 */
	private void createPayment(final Payment payment, final Receipt r,
			final RegClubPostWrapper cpw) {
		GridData data;

		// --- payer name

		data = new GridData();
		data.widthHint = 230;
		CLabel label = new CLabel(body, SWT.NONE);
		// Write-off payments show only the method name, because no real payer applies; other
		// payments show the payer followed by the method in parentheses.
		if (payment.getPaymentMethod() != null
				&& payment.getPaymentMethod().isWriteOff()) {
			label.setText(payment.getPaymentMethod().human());
		} else {
			label.setText(payment.getPayerName() + " " + getMethodName(payment));
		}
		label.setLayoutData(data);

		if (payment.getRegistratorUser() != null) {
			label.setToolTipText(T.T("Registrerat av X", payment
					.getRegistratorUser().getEmail()));
		}

		// --- date

		data = new GridData();
		data.widthHint = 120;

		DateSelector selector = new DateSelector(body, SWT.DROP_DOWN);
		selector.setCalendar(Util.createFromDate(payment.getDate()));
		selector.setLayoutData(data);

		// Picking a date writes it straight into the payment object; no TransAction or viewer
		// refresh is involved.
		selector.addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent event) {
				payment.setDate(event.getCalendar().getTime());
			}
		});

		// Fixed 45 by 5 spacer cell between date and amount columns.
		new CLabel(body, SWT.NONE).setLayoutData(new GridData(45, 5));

		// --- payment

		data = new GridData();
		data.widthHint = 80;

		CTextLabel text = new CTextLabel(body, SWT.RIGHT);
		text.setText(T.moneyNoSymbol(payment.amount(), cpw.getJavaCurrency()));
		text.setLayoutData(data);
		sums.add(text);
		// In a developer client context only, double-clicking the amount calls resetPayment on
		// this payment.
		if (Context.getContext() instanceof DeveloperClientContext) {
			text.addMouseListener(new MouseListener() {
				@Override
				public void mouseUp(MouseEvent e) {
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					payment.resetPayment();
				}
			});
		}

		// --- rest

		text = new CTextLabel(body, SWT.RIGHT);
		// Rest is the unused part of the payment, for example 1000 paid minus 750 used shows 250.
		text.setText(T.moneyNoSymbol(payment.amount() - payment.used(),
				cpw.getJavaCurrency()));
		text.setLayoutData(data);
		rests.add(text);

		// Fixed 50 by 5 spacer between the money columns and the buttons.
		new CLabel(body, SWT.NONE).setLayoutData(new GridData(50, 5));

		// --- Print button

		ImageButton button = new ImageButton(body, SWT.NONE);
		button.setImage("images/silk/printer.png");
		button.setToolTipText(T.T("Skriv ut kvitto"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PaymentPrintWrapper ppw = new PaymentPrintWrapper(payment, sh
						.getCup(), sh.getEdition(), sh.getSubCup());

				PrintReport pr = new PrintReport(
						"templates/payment_receipt.xslt");
				pr.addPrintData(ppw.getPrintData());

				PrintWizard pw = new PrintWizard(pr);
				// WizardDialog is opened with a null shell, so it is not parented to this
				// composite.
				WizardDialog wd = new WizardDialog(null); // no shell at this
				// level!
				wd.setWizard(pw);
				wd.open();
			}
		});

		// --- Use overpayment button

		button = new ImageButton(body, SWT.NONE);
		button.setImage("images/silk/coins.png");
		// The receipt counts as fully paid only when amount minus payed is exactly zero. The
		// surplus button is enabled only when this payment has an unused part and the receipt
		// still has something left, e.g. payment 500 used 300 against a receipt of 2000 paid 1500.
		boolean isAllPayed = r.amount() - r.payed() == 0;
		button.setEnabled(payment.amount() > payment.used() && !isAllPayed);
		// The surplus action depends on whether the cup uses the invoices module. With invoices,
		// the single payment is offered against the post's non-cancelled invoices; otherwise it is
		// offered against the receipt's posts.
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			button.setToolTipText(T.T("Använd överskott till att betala av på fakturor"));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {

					List<Payment> payments = new ArrayList<Payment>();
					payments.add(payment);

					List<Invoice> invoices = InvoiceImpl
							.byRootPostWithoutCancelled((RegClubPostWrapper) post);
					PayInvoicesRestDialog dialog = new PayInvoicesRestDialog(
							invoices, payments, cpw);
					// The dialog's task runs only when open() returns 0; the viewer refresh then
					// rebuilds this table through setPost.
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
					return false;
				}

			}.getSelectionAction());
		} else {
			button.setToolTipText(T.T("Använd överskott till att betala poster"));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {
					List<Payment> payments = new ArrayList<Payment>();
					payments.add(payment);

					// Limit to the active team tab when it belongs to this
					// post.
					FormattedReceipt fr = new FormattedReceipt(r);
					if (teamFilter != null
							&& teamFilter.getParent().equals(post)) {
						fr = fr
								.getFiltered(TeamSubPostWrapper.class,
										teamFilter);
					}
					
					// Grouping by these types gives the dialog one line per form, lodging,
					// category, product, team cost, team, transport direction and player.
					fr.groupBy(
							Form.class, LodgingAlternative.class,
							LodgingAlternativeExtra.class, Category.class,
							ShopProduct.class,
							TeamCostSubPostWrapper.class,
							TeamSubPostWrapper.class,
							TransportMoneyWrapper.TransportDirections.class,
							TeamPlayerSubPostWrapper.class);

					PayPostRestDialog dialog = new PayPostRestDialog(fr, cpw,
							payments);

					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
					return false;
				}
			}.getSelectionAction());
		}

		// --- Remove or refund button
		Order order = OrderImpl.byPayment(payment);
		if (order == null) {
			button = new ImageButton(body, SWT.NONE);
			button.setImage("images/silk/delete.png");
			button.setToolTipText(T.T("Ta bort betalning"));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {
					int result = QuestionDialog
							.openQuestion(
									T.T("Ta bort betalning!"),
									T
											.T("Vill du verkligen ta bort betalningen.\nDet går inte att ångra i efterhand!"),
									T.T("Nej, ångra!"), T.T("Ja, ta bort"));
					// Removal happens only when the question returns 1; the confirming label is
					// passed as the second option.
					if (result == 1) {
						payment.remove();
						viewer.refresh();
						return true;
					}
					return false;
				}
			}.getSelectionAction());

			// Delete is disabled when the payment is already referenced as a refund of some order.
			button.setEnabled(OrderImpl.byRefund(payment) == null);
		} else {
			button = new ImageButton(body, SWT.NONE);
			button.setImage("images/silk/arrow_undo.png");
			button.setToolTipText(T.T("Genomför återbetalning..."));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {

					// The order is looked up again at click time rather than reusing the one found
					// while building the row.
					final Order order = OrderImpl.byPayment(payment);
					// Refundable is what remains after earlier refunds and the external fee, e.g.
					// 1000 - 800 - 200 = 0, which leads into the fee-only branch.
					final double refundable = order.amount()
							- order.getRefunded() - order.getExternalFee();

					// Nothing left to refund but the administrative fee
					if (refundable <= 0) {
						int result = QuestionDialog
								.openQuestion(
										T.T("Repay administrative fee?"),
										T
												.T("Do you wish to repay the administrative fee?\nThe fee will be withdrawn from the tournament Stripe account!"),
										T
												.T("Yes, Transfer the fee to the customer"),
										T.T("No, Cancel"));
						// Here the confirming label is passed first, so only result 0 continues.
						if (result != 0) {
							return false;
						}

						// For every team of the post, each cost post not marked removed is removed
						// and set to APPROVED, and its receipt is rebalanced. A refund of the cost
						// amount is then created on the order tied to that cost's first payment.
						// The amount and payment are read before cost.remove() so they still hold
						// the cost's values.
						for (TeamSubPostWrapper tspw : ((RegClubPostWrapper) post)
								.getTeams()) {
							for (TeamCostSubPostWrapper cost : tspw
									.getCostPosts().without("removed")) {

								double amount = cost.getCost();
								Receipt r = cost.getMoneyWrapper().getReceipt();
								Payment p = cost.getMoneyWrapper()
										.getMoney().getPayments().get(0);
								cost.remove();
								cost.setStatus(Revision.Status.APPROVED);
								r.balance();

								// Uses the order found through the payment when there is one, and
								// the order found through it as a refund otherwise.
								Order o = Util.coalesce(OrderImpl
										.byPayment(p), OrderImpl.byRefund(p));
								o.createRefund(new HashSet<>(),
										amount, false);
							}
						}

						viewer.refresh();
						return true;
					}

					// Only team cost items paid by this order's payment are offered for refund.
					Receipt filteredReceipt = cpw.getMoneyWrapper()
							.getTeamCosts();
					filteredReceipt.filterBy(order.getPayment());
					
					FormattedReceipt fr = new FormattedReceipt(
							filteredReceipt);

					// Limit to the active team tab when it belongs to this
					// post.
					if (teamFilter != null
							&& teamFilter.getParent().equals(post)) {
						fr = fr
								.getFiltered(TeamSubPostWrapper.class,
										teamFilter);
					}

					fr.groupBy(Form.class,
							LodgingAlternative.class,
							LodgingAlternativeExtra.class,
							Category.class,
							ShopProduct.class,
							TeamCostSubPostWrapper.class,
							TeamSubPostWrapper.class,
							TransportMoneyWrapper.TransportDirections.class,
							TeamPlayerSubPostWrapper.class);

					RefundDialog dialog = new RefundDialog(fr, cpw, order);

					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
					return false;
				}
			}.getSelectionAction());

			// The refund button stays visible but disabled once the order reports itself refunded.
			button.setEnabled(!OrderImpl.byPayment(payment).isRefunded());
		}

		// Trailing space - fill up
		data = new GridData(GridData.GRAB_HORIZONTAL);
		new Label(body, SWT.NONE).setLayoutData(data);
	}

	/**
	 * Children must be disposed and the label lists cleared together; otherwise the footer totals
	 * would still link to labels from the previous rows.
	 */
	private void clear() {
		// Clear children
		for (Control c : body.getChildren()) {
			c.dispose();
		}

		sums.clear();
		rests.clear();
	}

	/**
	 * Adds a full-width separator and a totals line whose two SumText controls are connected to
	 * the row sum and rest labels collected above. The totals line uses eight of the SPAN cells: a
	 * three-column label, two sums, a spacer and two buttons.
	 */
	private void createFooter(final List<Payment> payments, final Receipt r,
			final RegClubPostWrapper cpw) {

		GridData data;

		data = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan = SPAN;
		data.heightHint = 2;
		new GradientComposite(body, SWT.NONE).setLayoutData(data);

		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 3;
		CLabel label = new CLabel(body, SWT.RIGHT);
		GUI.setBold(label);
		label.setText(T.T("Totalt:"));
		label.setLayoutData(data);

		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		SumText text = new SumText(body, SWT.RIGHT);
		text.connect(sums.toArray(new CTextLabel[0]));
		text.setLayoutData(data);

		text = new SumText(body, SWT.RIGHT);
		text.connect(rests.toArray(new CTextLabel[0]));
		text.setLayoutData(data);

		new CLabel(body, SWT.NONE).setLayoutData(new GridData(50, 5));

		// --- Print button

		ImageButton button = new ImageButton(body, SWT.NONE);
		button.setImage("images/silk/printer.png");
		button.setToolTipText(T.T("Skriv ut alla kvitton"));

		// --- Use overpayment button

		button = new ImageButton(body, SWT.NONE);
		button.setImage("images/silk/coins.png");
		button.setEnabled(false);

		// The footer surplus button starts disabled and is enabled when the receipt is not fully
		// paid and at least one payment still has an unused part.
		boolean isAllPayed = r.amount() - r.payed() == 0;
		if (!isAllPayed) {
			for (Payment p : payments) {
				if (p.amount() > p.used()) {
					button.setEnabled(true);
				}
			}
		}

		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {

			button
					.setToolTipText(T
							.T("Använd totalt överskott till att betala av fakturor"));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {
					// Unlike the row button, every listed payment is offered to the dialog at
					// once.
					List<Invoice> invoices = InvoiceImpl
							.byRootPostWithoutCancelled((RegClubPostWrapper) post);
					PayInvoicesRestDialog dialog = new PayInvoicesRestDialog(
							invoices, payments, cpw);
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
					return false;
				}
			}.getSelectionAction());
		} else {
			button.setToolTipText(T
					.T("Använd totalt överskott till att betala poster"));
			button.addSelectionListener(new TransAction(sh) {
				@Override
				public boolean fire() {
					// The whole receipt is used here, without applying the team filter.
					FormattedReceipt fr = new FormattedReceipt(r);

					fr.groupBy(Form.class, LodgingAlternative.class,
							LodgingAlternativeExtra.class, Category.class,
							TeamSubPostWrapper.class,
							TransportMoneyWrapper.TransportDirections.class,
							TeamPlayerSubPostWrapper.class);
					PayPostRestDialog dialog = new PayPostRestDialog(fr, cpw,
							payments);
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
					return false;
				}

			}.getSelectionAction());

		}
	}

	/**
	 * The five header cells are 75, 120, 40, 90 and 75 wide. The first cell stays blank above the
	 * payer column, and the third is a spacer before the sum heading.
	 */
	private void createHeader() {
		createHeaderControl(CLabel.class, SWT.CENTER,
				false, 75);
		CLabel label = createHeaderControl(CLabel.class, SWT.CENTER, // Date
				false, 120);
		GUI.setBold(label);
		label.setText(T.T("Datum:"));

		createHeaderControl(CLabel.class, SWT.CENTER, false, 40); // Spacer

		label = createHeaderControl(CLabel.class, SWT.CENTER, // Sum
				false, 90);
		GUI.setBold(label);
		label.setText(T.T("Summa:"));

		label = createHeaderControl(CLabel.class, SWT.CENTER, // Surplus
				false, 75);
		GUI.setBold(label);
		label.setText(T.T("Överskott:"));

	}

}
