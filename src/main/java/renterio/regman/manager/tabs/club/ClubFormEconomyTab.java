/*
 * Builds and refreshes the economy tab of a club registration, showing totals for costs,
 * discounts, payments and the amount left to pay, plus tables and buttons for invoices, payments,
 * added costs, discounts and secret notes. createControl lays out the widgets once, and which
 * buttons exist depends on whether the current cup uses the invoices and online payments modules;
 * doRefresh later fills the tables and labels from the current post. Each button action runs
 * inside a TransAction bound to the viewer's selection handler, opens a dialog or progress task,
 * and calls viewer.refresh() after a change so doRefresh recomputes the totals. Fields for
 * module-dependent widgets stay null when the module is off, so doRefresh null-checks or repeats
 * the same module test before touching them.
 */
package renterio.regman.manager.tabs.club;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.task.TaskManager;

import db.TransAction;

import java.util.Currency;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.print.PrintReport;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.util.BookLodgingUtil;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;
import modules.web.tools.EconomyTool;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.AddPostCostDialog;
import renterio.dialog.CreateCountPostDiscountDialog;
import renterio.dialog.CreatePostDiscountDialog;
import renterio.dialog.CreateStaticPostDiscountDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.providers.content.posts.PostValueButton;
import renterio.providers.content.posts.PostValueText;
import renterio.regman.manager.dialog.InvoiceDialog;
import renterio.regman.manager.dialog.PayInvoicesDialog;
import renterio.regman.manager.dialog.PayPostDialog;
import renterio.regman.manager.dialog.RepayDepositDialog;
import renterio.regman.manager.dialog.RepayPostDialog;
import renterio.regman.manager.dialog.WriteOffInvoicesDialog;
import renterio.regman.manager.invoices.InvoiceUtil;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * Economy tab for one club form post, added to the viewer's folder; the post being shown comes
 * from PostViewerTab as the inherited post field.
 */
public class ClubFormEconomyTab extends PostViewerTab {

	private CostsTable costs;
	private PaymentsTable payments;
	private ClubFormPostViewer viewer;
	private DiscountsTable discounts;

	private Image discount;
	private Image payment;
	private Image print;
	private Image wand;

	private CLabel costsLabel;
	private CLabel discountsLabel;
	private CLabel payedLabel;
	private CLabel toPayLabel;
	private CLabel depositionLabel;
	/**
	 * Nulled by doRefresh once it is disposed because a lodging alternative has no fixed price;
	 * later refreshes then skip it.
	 */
	private OfferTable offers;
	/**
	 * Created only when the cup uses the invoices module, so doRefresh checks it for null.
	 */
	private InvoicesTable invoices;
	private RegClubCostsTable addedcosts;
	private Image coins;
	/**
	 * These three invoice buttons start disabled and are enabled by doRefresh only when there are
	 * costs not yet invoiced and the post is not removed.
	 */
	private Button createTeamInvoices;
	private Button createInvoices;
	private Button createInvoice;
	/**
	 * Exists only when the cup does not use invoices; doRefresh enables it only when the total
	 * deposit is above zero.
	 */
	private Button repayDepositButton;
	/**
	 * Exists only with the online payments module; doRefresh shows it only when card payment of
	 * registration costs is required.
	 */
	private PostValueButton mayPayByBankButton;

	public ClubFormEconomyTab(ClubFormPostViewer viewer) {
		super(viewer, 0);
		this.viewer = viewer;
		// The tab title and every label below go through common.T.T, so the Swedish literals act
		// as translation keys.
		setText(common.T.T("Ekonomi"));


		discount = GUI.loadImage("images/silk/coins_delete.png", false);
		payment = GUI.loadImage("images/silk/coins_add.png", false);
		wand = GUI.loadImage("images/silk/wand.png", false);
		coins = GUI.loadImage("images/silk/coins.png", false);
		print = GUI.loadImage("images/silk/printer.png", false);
		// Ties the discount, payment and print images to the folder's disposal so they are
		// released with it.
		GUI.disposer(viewer.getFolder(), discount, payment, print);
	}

	/**
	 * Builds the tab from the top down: the four summary boxes, the print buttons, the invoice
	 * section or the direct payment buttons, the costs table, then a row holding offers, added
	 * costs and discounts on the left and notes on the right.
	 */
	protected Control createControl(final Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, SWT.DOUBLE_BUFFERED);

		grid.setMargin(24);

		// Summary row of four bordered boxes; the value labels kept in fields are left empty here
		// and filled by doRefresh.
		RowGrid rg = grid.createControl(RowGrid.class, 0, false);

		ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true, 100);
		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(common.T.T("Kostnader"));
		costsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		// Small label under the costs total, filled by doRefresh with the deposit part of the
		// costs.
		depositionLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(costsLabel);
		GUI.setSmall(depositionLabel);

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true, 100);
		cg.setSpacing(3);
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(common.T.T("Rabatter"));
		discountsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(discountsLabel);
		GUI.setSmall(cg.createControl(CLabel.class, SWT.CENTER, false));

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true, 100);
		cg.setSpacing(3);
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(common.T.T("Betalt"));
		payedLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(payedLabel);
		GUI.setSmall(cg.createControl(CLabel.class, SWT.CENTER, false));

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true);
		cg.setSpacing(3);
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		GUI.setBold(label);
		label.setText(common.T.T("Att betala (+) / Få tillbaka (-)"));
		toPayLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setBold(toPayLabel);
		GUI.setMedium(toPayLabel);
		GUI.setSmall(cg.createControl(CLabel.class, SWT.CENTER, false));

		RowGrid brg = grid.createControl(RowGrid.class, 0, false);

		Button b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Skriv ut beställningsöversikt"));
		b.setImage(print);
		registerButton(b);
		// Prints the order overview from the current post's print data through a print wizard;
		// returning false hands a negative result back to TransAction since nothing is changed.
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				PrintReport pr = new PrintReport("templates/clubForm_paymentRequest.xslt");
				if (sh.getCup().getNation().getCode().equalsIgnoreCase("AU")) {
					// Australian cups print a tax invoice instead.
					pr = new PrintReport("templates/clubForm_taxInvoice.xslt");
				}
				// The post is cast to StandardPostWrapper here, so this action assumes the tab
				// always shows such a post.
				pr.addPrintData(StandardPostPrintWrapper.make(
						(StandardPostWrapper) post).getPrintData());
				PrintWizard wizard = new PrintWizard(pr);
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
				dialog.setWizard(wizard);
				dialog.open();
				return false;
			}

		}.getSelectionAction());

		b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Skriv ut kvitto (per lag)"));
		b.setImage(print);
		registerButton(b);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				// Same flow as the overview print, but with the receipt template and the make
				// variant that takes true as its second argument.
				PrintReport pr = new PrintReport("templates/clubForm_reciept.xslt");
				pr.addPrintData(StandardPostPrintWrapper.make(
						(StandardPostWrapper) post, true).getPrintData());
				PrintWizard wizard = new PrintWizard(pr);
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
				dialog.setWizard(wizard);
				dialog.open();
				return false;
			}

		}.getSelectionAction());




		// Invoice section: only built when the cup uses the invoices module, and doRefresh repeats
		// the same test before touching these buttons.
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {

			grid.createControl(CLabel.class, 0, false);
			invoices = grid.createScrolledControl(InvoicesTable.class, 0, false);

			brg = grid.createControl(RowGrid.class, 0, false);

			createTeamInvoices = brg.createControl(Button.class, 0, false);
			createTeamInvoices.setText(common.T.T("Fakturera anmälningavgifter"));
			createTeamInvoices.setImage(wand);
			registerButton(createTeamInvoices);
			createTeamInvoices.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {

					// The progress dialog is opened before run so progress can show while
					// InvoiceUtil adjusts the team invoices; the refresh afterwards makes
					// doRefresh recompute which costs remain uninvoiced.
					ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {
						public void run(ProgressListener pl) {
							InvoiceUtil.adjustTeamInvoice((RegClubPostWrapper) post, pl);
						}
					});
					pd.open();
					pd.run();

					viewer.refresh();

					return true;
				}
			}.getSelectionAction());


			// Disabled until doRefresh finds team registration fees that are not yet invoiced.
			createTeamInvoices.setEnabled(false);

			createInvoices = brg.createControl(Button.class, 0, false);
			createInvoices.setText(common.T.T("Fakturera allt"));
			createInvoices.setImage(wand);
			registerButton(createInvoices);
			createInvoices.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {
					// Same open-then-run flow as the team invoice button, but
					// InvoiceUtil.adjustInvoice covers all costs of the club post, not only the
					// team fees.
					ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {
						public void run(ProgressListener pl) {
							InvoiceUtil.adjustInvoice((RegClubPostWrapper) post, pl);
						}
					});

					pd.open();

					pd.run();

					viewer.refresh();

					return true;
				}
			}.getSelectionAction());
			createInvoices.setEnabled(false);

			createInvoice = brg.createControl(Button.class, 0, false);
			createInvoice.setText(common.T.T("Lägg till faktura manuellt"));
			createInvoice.setImage(payment);
			registerButton(createInvoice);
			createInvoice.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {

					// The receipt handed to the dialog is the club's team costs grouped by form,
					// lodging, extra, category, product, cost post, team, transport direction and
					// player, so the user can pick rows at each level.
					ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
					Receipt r = cmw.getTeamCosts();
					FormattedReceipt fr = new FormattedReceipt(r);
					fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
							ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class,
							TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);

					InvoiceDialog dialog = new InvoiceDialog(fr, (RegClubPostWrapper) post);

					// The dialog's task is only started after OK; its result becomes this action's
					// return value, and the refresh runs before that value is returned.
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());

						viewer.refresh();
						return dialog.getTask().getResult();
					}

					return false;
				}
			}.getSelectionAction());
			createInvoice.setEnabled(false);



			// Down payment button, only added for users who pass HierarchyGuard.isGod(), and
			// always enabled.
			if (HierarchyGuard.isGod()) {
				final Button createDownPaymentInvoice = brg.createControl(Button.class, 0, false);
				createDownPaymentInvoice.setText(common.T.T("[GUD] Lägg till handpenning"));
				createDownPaymentInvoice.setImage(payment);
				registerButton(createInvoice);
				createDownPaymentInvoice.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
					protected boolean fire() {
						ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);

						// Update the teams' down payments before the receipt is computed.
						for (TeamSubPostWrapper tspw : ((RegClubPostWrapper) post).getTeams()) {
							BookLodgingUtil.updateDownPayment(tspw);
						}

						// Grouping by ExternalSource and taking the DownPayment child leaves only
						// down payment rows; the child is null when there are none, and then
						// nothing is invoiced and no refresh happens.
						Receipt r = cmw.getTeamCosts();

						FormattedReceipt fr = new FormattedReceipt(r);
						fr.groupBy(TeamCostSubPostWrapper.ExternalSource.class);
						fr = fr.getChild(TeamCostSubPostWrapper.ExternalSource.DownPayment);

						if (fr != null) {
							r = fr.getReceipt();

							// Down payment invoices are created with a fixed due period of ten
							// days.
							int dueDays = 10;

							// The row mapping is built from the money leaves of the down payment
							// receipt; when it is empty no invoice is created.
							Map<InvoiceRowKey, PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(r, r.getMoneyImplLeaves());

							if (rows.size() > 0) {
								try {
									InvoiceFactory.createInvoice(((RegClubPostWrapper) post), rows, dueDays,
											null, null, null);
								} catch (InvoiceException e) {
									// A failing invoice creation is only logged; the action still
									// refreshes and returns true.
									Logga.Crash(e);
								}
							}

							viewer.refresh();
						}
						return true;

					}
				}.getSelectionAction());
				createDownPaymentInvoice.setEnabled(true);
			}

			b = brg.createControl(Button.class, 0, false);
			b.setText(common.T.T("Lägg in fakturabetalningar"));
			b.setImage(payment);
			registerButton(b);
			b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {
					// Cancelled invoices are left out, so the payment dialog only offers invoices
					// of the club post that are still active.
					List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled((RegClubPostWrapper) post);
					PayInvoicesDialog dialog = new PayInvoicesDialog(invoices, (RegClubPostWrapper) post);
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());
						viewer.refresh();
						return dialog.getTask().getResult();
					}
					return false;
				}
			}.getSelectionAction());

			b = brg.createControl(Button.class, 0, false);
			b.setText(common.T.T("Lägg in avskrivning"));
			b.setImage(discount);
			registerButton(b);
			b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {
					// Write-offs use the same invoice list as payments, without cancelled
					// invoices.
					List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled((RegClubPostWrapper) post);
					WriteOffInvoicesDialog dialog = new WriteOffInvoicesDialog(invoices, (RegClubPostWrapper) post);
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());

						viewer.refresh();
						return dialog.getTask().getResult();
					}

					return false;
				}
			}.getSelectionAction());

		}

		// Payments table, shown whether or not the invoices module is used.
		grid.createControl(CLabel.class, 0, false);
		payments = grid.createScrolledControl(PaymentsTable.class, 0, false);

		brg = grid.createControl(RowGrid.class, 0, false);

		// Without the invoices module, payments and repayments are entered directly on the post;
		// with online payments the labels say these are cash payments.
		if (!Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			b = brg.createControl(Button.class, 0, false);
			if (Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
				b.setText(common.T.T("Lägg till kontant betalning"));
			} else {
				b.setText(common.T.T("Lägg till betalning"));
			}

			b.setImage(payment);
			b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {


					// Payment dialog gets the team costs with the same grouping as the manual
					// invoice dialog.
					ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
					Receipt r = cmw.getTeamCosts();
					FormattedReceipt fr = new FormattedReceipt(r);
					fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
							ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class,
							TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);

					PayPostDialog dialog = new PayPostDialog(fr, (RegClubPostWrapper) post);

					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());
						viewer.refresh();
						return dialog.getTask().getResult();
					}

					return false;
				}
			}.getSelectionAction());

			b = brg.createControl(Button.class, 0, false);
			if (Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
				b.setText(common.T.T("Lägg till kontant återbetalning"));
			} else {
				b.setText(common.T.T("Lägg till återbetalning"));
			}
			b.setImage(discount);
			registerButton(b);
			b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {

					// Repayment dialog gets the team costs ungrouped, unlike the payment and
					// discount dialogs.
					ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
					Receipt r = cmw.getTeamCosts();
					FormattedReceipt fr = new FormattedReceipt(r);

					RepayPostDialog dialog = new RepayPostDialog(fr, (RegClubPostWrapper) post);

					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());
						viewer.refresh();
						return dialog.getTask().getResult();
					}

					return false;
				}
			}.getSelectionAction());

			repayDepositButton = brg.createControl(Button.class, 0, false);
			repayDepositButton.setImage(discount);
			repayDepositButton.setText(common.T.T("Annulera depositionsavgifter"));
			repayDepositButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
				protected boolean fire() {
					// Deposit repayment needs no receipt; the dialog works from the club post
					// alone.
					RepayDepositDialog dialog = new RepayDepositDialog((RegClubPostWrapper) post);
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().start(new ProgressAdapter());
						viewer.refresh();
						return dialog.getTask().getResult();
					}

					return false;
				}
			}.getSelectionAction());
		}

		if (Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
			// Check box bound through the post value manager to the MayPayByBank field of the main
			// form, so its state is read and saved with the post rather than by this tab.
			mayPayByBankButton = brg.createControl(PostValueButton.class, SWT.CHECK, false);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, mayPayByBankButton);
			mayPayByBankButton.setKey(RegClubFormImpl.RegClubFields.MayPayByBank);
			mayPayByBankButton.setText(common.T.T("May pay using bank transfer"));
		}

		grid.createControl(CLabel.class, 0, false);
		costs = grid.createScrolledControl(CostsTable.class, 0, false);

		grid.createControl(CLabel.class, 0, false);
		RowGrid row = grid.createControl(RowGrid.class, 0, false);
		row.removeMargins();

		ColumnGrid column = row.createControl(ColumnGrid.class, 0, true);
		column.removeMargins();
		// Offers table sits in the left column of the lower row; doRefresh may dispose it and then
		// re-lays out the parent.
		offers = column.createScrolledControl(OfferTable.class, 0, false);

		grid.createControl(CLabel.class, 0, false);
		addedcosts = column.createScrolledControl(RegClubCostsTable.class, 0, false);

		brg = column.createControl(RowGrid.class, 0, false);

		b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Lägg till kostnadspost"));
		b.setImage(coins);
		registerButton(b);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
				// Adding a cost post gives the dialog the selection handler as well, unlike the
				// discount dialogs.
				AddPostCostDialog dialog = new AddPostCostDialog(rcpw, sh);
				if (dialog.open() != Dialog.OK)
					return false;

				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				return dialog.getTask().getResult();
			}
		}.getSelectionAction());

		grid.createControl(CLabel.class, 0, false);
		discounts = column.createScrolledControl(DiscountsTable.class, 0, false);

		brg = column.createControl(RowGrid.class, 0, false);

		b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Lägg till procentuell rabatt"));
		b.setImage(discount);
		registerButton(b);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				// Percentage discount dialog gets the team costs with the standard grouping, so a
				// discount can target any grouping level.
				ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
				Receipt r = cmw.getTeamCosts();
				FormattedReceipt fr = new FormattedReceipt(r);
				fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
						ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class,
						TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);

				ActionTitleAreaDialog dialog = new CreatePostDiscountDialog(post, fr);
				if (dialog.open() != Dialog.OK)
					return false;

				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				return dialog.getTask().getResult();
			}
		}.getSelectionAction());

		b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Lägg till fast rabatt"));
		b.setImage(discount);
		registerButton(b);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
				Receipt r = cmw.getTeamCosts();
				FormattedReceipt fr = new FormattedReceipt(r);
				fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
						ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class,
						TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);

				// Fixed discount dialog uses the same grouping as the percentage discount.
				ActionTitleAreaDialog dialog = new CreateStaticPostDiscountDialog((RegClubPostWrapper) post, fr);
				if (dialog.open() != Dialog.OK)
					return false;

				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				return dialog.getTask().getResult();
			}

		}.getSelectionAction());


		b = brg.createControl(Button.class, 0, false);
		b.setText(common.T.T("Lägg till gratis poster"));
		b.setImage(discount);
		registerButton(b);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			protected boolean fire() {
				ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) post);
				Receipt r = cmw.getTeamCosts();
				FormattedReceipt fr = new FormattedReceipt(r);
				// Free posts grouping lists TeamSubPostWrapper first and leaves out Category,
				// unlike the other dialogs' grouping lists.
				fr.groupBy(TeamSubPostWrapper.class,
						Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, ShopProduct.class,
						TeamCostSubPostWrapper.class, TransportMoneyWrapper.TransportDirections.class,
						TeamPlayerSubPostWrapper.class);

				ActionTitleAreaDialog dialog = new CreateCountPostDiscountDialog((RegClubPostWrapper) post, fr);
				if (dialog.open() != Dialog.OK)
					return false;

				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				return dialog.getTask().getResult();
			}

		}.getSelectionAction());


		column = row.createControl(ColumnGrid.class, 0, true, 200);
		column.removeMargins();

		// Right column of the lower row holds the notes group, given a width hint of 200.
		ExpandableGroup g = column.createControl(ExpandableGroup.class, 0, true, 200);
		g.setText(common.T.T("Anteckningar (hemliga)"));
		PostValueText notes = g.createBody(PostValueText.class,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		// Notes text is registered for the main form and keyed to the Notes field, so the post
		// value manager loads and saves it.
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, notes);
		notes.setKey(StandardForm.StandardFields.Notes);
		return grid;
	}

	@Override
	public void doRefresh() {
		// Starts true and turns false if any lodging alternative of the edition lacks a fixed
		// price; with no lodging alternatives it stays true and the offers table is kept.
		boolean allFixedPrice = true;
		for (LodgingAlternative la : LodgingAlternativeImpl.getByEdition.getEntities(LodgingAlternative.class, viewer.formWrapper.sh.getEdition())) {
			if (!la.hasFixedPrice()) {
				allFixedPrice = false;
			}
		}
		// Copied into a final local so the SyncRunnable below can read it.
		final boolean hasFixedPrice = allFixedPrice;

		costs.setPost(post, viewer);
		payments.setPost(post, viewer.formWrapper.sh, viewer);

		addedcosts.setPost(post, viewer.formWrapper.sh, viewer);

		discounts.setSelectionHandler(viewer.formWrapper.sh);
		discounts.setPost(post, viewer);

		// Offers may already be disposed and nulled by an earlier refresh, so both cases are
		// skipped.
		if (offers != null && !offers.isDisposed()) {
			offers.setPost(post, viewer);
		}

		if (invoices != null) {
			invoices.setPost(post, viewer);
		}

		RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		// The receipt for the club post is computed through a GetReceiptTask run by the task
		// manager, and its result is cast to ReceiptTaskResult to read the formatted receipt.
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(
				new GetReceiptTask(((RegClubPostWrapper) post)));

		FormattedReceipt fr = result.getReceipt();
		fr.groupBy(Money.MoneyType.class);

		final PaymentSettings ps = PaymentSettingsImpl.byEdition(viewer.formWrapper.sh.getEdition());
		// Card payment counts as required only when payment settings exist for the edition and
		// their registration cost option is Required; with no settings the bank transfer box stays
		// hidden.
		final boolean cardRequired = ps != null && ps.getPayRegistrationCostsOptions() == EconomyTool.CardOptions.Required;


		// A missing money type child means no rows of that type, so each total falls back to zero
		// instead of failing on null.
		final double totalCostsWithDeposits =
			fr.getChild(Money.MoneyType.Money) == null ? 0 : fr.getChild(Money.MoneyType.Money).getReceipt().amount();

		final double totalDeposit =
			fr.getChild(Money.MoneyType.Deposit) == null ? 0 : fr.getChild(Money.MoneyType.Deposit).getReceipt().amount();

		// The Money group already includes deposits, so the deposit total is subtracted to show
		// costs without deposits.
		final double totalCosts = totalCostsWithDeposits - totalDeposit;

		final double discounts =
			fr.getChild(Money.MoneyType.Discount) == null ? 0 : fr.getChild(Money.MoneyType.Discount).getReceipt().amount();

		final double payed = new ClubMoneyWrapper(cpw).payed();
		// Adding the deposit back means toPay equals the Money total plus discounts minus paid;
		// the discount amount is added as is, so it lowers toPay only when negative. Example:
		// Money 1000 with Deposit 200, Discount -100 and 500 paid gives totalCosts 800 and toPay
		// 800 + 200 - 100 - 500 = 400.
		final double toPay = totalCosts + totalDeposit + discounts - payed;
		final Currency curr = cpw.getJavaCurrency();

		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				costsLabel.setText(common.T.moneyNoSymbol(totalCosts, curr));
				depositionLabel.setText(common.T.T("Deposition: ") + common.T.moneyNoSymbol(totalDeposit, curr));
				discountsLabel.setText(common.T.moneyNoSymbol(discounts, curr));
				// Paid is shown with a leading minus, and toPay gets a plus only when positive, so
				// a negative toPay reads as money to give back.
				payedLabel.setText("-" + common.T.moneyNoSymbol(payed, curr));
				toPayLabel.setText((toPay > 0 ? "+" : "") + common.T.moneyNoSymbol(toPay, curr));

				if (repayDepositButton != null) {
					repayDepositButton.setEnabled(totalDeposit > 0);
				}

				if (mayPayByBankButton != null) {
					mayPayByBankButton.setVisible(cardRequired);
				}

				// Offers are disposed once as soon as any lodging alternative lacks a fixed price;
				// the field is nulled so later refreshes and this check skip it.
				if (!hasFixedPrice && offers != null) {
					offers.dispose();
					offers = null;
				}

				// Re-lays out the parent composite so the remaining controls fill any space the
				// removed offers table freed.
				costs.getParent().layout();

				return null;
			}

		}.start();

		// Same module test as in createControl, so the invoice buttons used below exist whenever
		// this block runs.
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {


			RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
			ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
			// Team costs are recomputed here from the club wrapper for all teams of the post,
			// separately from the receipt used for the totals above.
			Receipt r = cmw.getTeamCosts(
					true,
					cpw.getTeams()
			);

			fr = r.getFormatted();

			// Any invoice rest in the post's currency means some cost is not yet invoiced, which
			// enables the manual and full invoice buttons.
			final boolean hasNotInvoicedCosts =
				!fr.getReceipt().getInvoiceRest().isEmpty(rcpw.getCurrency());

			fr.groupBy(Form.class);
			// Grouping by form and taking the TeamSubFormImpl child isolates the team registration
			// fees; a null child means there are none, so the team invoice button stays disabled.
			final FormattedReceipt registrationFees = fr
					.getChildByClass(TeamSubFormImpl.class);

			final boolean hasNotInvoicedTeamCosts =
				(registrationFees != null)
				&& (!registrationFees
						.getReceipt()
						.getInvoiceRest()
						.isEmpty(rcpw.getCurrency()));

			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					// A removed post disables all three invoice buttons, whatever remains
					// uninvoiced.
					createTeamInvoices.setEnabled(hasNotInvoicedTeamCosts && !isPostRemoved());
					createInvoice.setEnabled(hasNotInvoicedCosts && !isPostRemoved());
					createInvoices.setEnabled(hasNotInvoicedCosts && !isPostRemoved());
					return null;
				};
			}.start();
		}
	}
}
