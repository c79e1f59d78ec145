/*
 * Builds and updates the check-in tab for one club registration, showing one team of that
 * registration at a time. createControl lays out a team combo, an economy section (booking,
 * discount, payment, cost and repayment dialogs, summary boxes, cost and payment tables, lodging
 * and meal tabs), a check-in section, print buttons and notes. doRefresh recomputes the
 * whole-registration totals and refills the combo; the combo's selection listener calls setTeam,
 * which fills the per-team totals, the check-in state and the lodging and meal tabs. The inherited
 * post and the team field are the shared state every handler reads, so createControl must have run
 * before doRefresh or setTeam touch the widgets.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressAdapter;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.task.TaskManager;

import db.TransAction;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.print.PrintReport;
import modules.print.ReportPDFPrinter;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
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
import modules.web.tools.LodgingAnalyzer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.AddPostCostDialog;
import renterio.dialog.BookTeamThingsDialog;
import renterio.dialog.CreatePostDiscountDialog;
import renterio.dialog.CreateStaticPostDiscountDialog;
import renterio.main.HeaderComposite;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.regman.manager.dialog.PayPostDialog;
import renterio.regman.manager.dialog.RepayPostDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.regman.manager.viewers.PostViewer;
import renterio.splitbutton.SplitButton;
import renterio.util.GUI;

/**
 * Tab inside a ClubFormPostViewer; post comes from PostViewerTab and is cast to RegClubPostWrapper
 * or StandardPostWrapper wherever registration-level data is needed.
 */
public class ClubFormCheckinTab extends PostViewerTab {
	/**
	 * Lists the registration's teams that are not marked removed; picking one is the only path
	 * that calls setTeam.
	 */
	private ComboViewer		teamCombo;
	
	/**
	 * Team currently shown, or null; check-in, undo, printing, booking and the per-team receipt
	 * filter all act on it.
	 */
	private TeamSubPostWrapper	team;
	private CostsTable			costs;
	private PaymentsTable		payments;

	private ClubFormPostViewer	viewer;
	private Image				discount;
	private Image				payment;
	private Image				print;

	/**
	 * Each summary box pairs a team_ label, filled in setTeam, with a plain label for the whole
	 * registration, filled in doRefresh.
	 */
	private CLabel				costsLabel;
	private CLabel				team_costsLabel;
	private CLabel				discountsLabel;
	private CLabel				team_discountsLabel;
	private CLabel				payedLabel;
	private CLabel				team_payedLabel;
	private CLabel				toPayLabel;
	private CLabel				team_toPayLabel;
	private Image				coins;

	/**
	 * The check-in button, the already-checked-in label and the undo link are switched between two
	 * states by setTeam according to hasCheckedIn.
	 */
	private Button				btnCheckin;
	private Label				alreadyCheckedInLabel;
	private Hyperlink			undoCheckinLink;
	private PostValueText		notes;
	private Image				printImage;
	private Image				tickImage;
	private ColumnGrid			grid;
	private Image				addImage;
	private Button				btnPrint;
	private Button				btnPrint2;
	private PostValueText		checkinNotes;
	/**
	 * Header group holding two tab folders that setTeam empties and rebuilds for every team, one
	 * for room assignments and one for meal schedules.
	 */
	private HeaderComposite     lodgingGroup;
	private TabFolder           lodgingTabFolder;
	private TabFolder           mealTabFolder;

	/**
	 * Sets the localized tab title and loads the icons used by the buttons built later in
	 * createControl.
	 */
	public ClubFormCheckinTab(ClubFormPostViewer viewer) {
		super(viewer, SWT.NONE);
		this.viewer = viewer;
		this.setText(T.T("Incheckning"));

		discount   = GUI.loadImage("images/silk/coins_delete.png", false);
		payment    = GUI.loadImage("images/silk/coins_add.png", false);
		coins      = GUI.loadImage("images/silk/coins.png", false);
		print      = GUI.loadImage("images/silk/printer.png", false);
		printImage = GUI.loadImage("images/silk/printer.png", false);
		tickImage  = GUI.loadImage("images/silk/tick.png", false);
		addImage   = GUI.loadImage("images/silk/add.png", false);
		
		GUI.disposer(viewer.getFolder(), discount, payment, print);
	}

	@Override
	protected Control createControl(Composite parent) {
		// Root of the whole tab; setTeam hides it when given null and shows it again for a team.
		grid = new ColumnGrid(parent, SWT.DOUBLE_BUFFERED);
		grid.setMargin(6);
		grid.setSpacing(6);

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		teamCombo = ig.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		teamCombo.setContentProvider(new ListContentProvider());
		// Label format for combo entries; for individual sports the player names are put in front
		// so teams can be told apart by who plays.
		String format = "<*'tspw_cat'*>";
		if (viewer.formWrapper.sh.getSubCup().getSport().isIndividual())
			format = "<'playerNames'> - " + format;
		NameableLabelProvider labeler = new NameableLabelProvider(format, teamCombo, viewer.formWrapper.sh);
		// Appends the check-in date, or a not-checked-in note, to each combo entry so the state
		// shows without selecting the team.
		labeler.setDecorator(new LabelDecorator() {
			@Override
			public String decorate(String original, Object object) {
				TeamSubPostWrapper tspw = (TeamSubPostWrapper) object;
				if (tspw.hasCheckedIn())
					return original + T.T(" (Incheckat den X)", T.date_mon_12jul2015_1245(tspw.getCheckinDate()));
				else
					return original + T.T(" (Ej incheckat)");
			}
		});
		teamCombo.setLabelProvider(labeler);
		// Casts the selected element straight to TeamSubPostWrapper; the combo input is always the
		// wrapped team list set in doRefresh.
		teamCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			public void selectionChanged(Object object) {
				setTeam((TeamSubPostWrapper) object);
			}
		});

		ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("1. Ekonomi:"));

		ColumnGrid econ_cg = group.createBody(ColumnGrid.class, SWT.NONE);

		RowGrid brg = econ_cg.createControl(RowGrid.class, SWT.NONE, false);
		Button btnBook = brg.createControl(Button.class, SWT.NONE, false);
		btnBook.setImage(addImage);
		btnBook.setText(T.T("Lägg till/redigera bokningar"));
		// Each action follows one pattern: fire opens a dialog, returns false if it is not
		// confirmed, otherwise runs the dialog's task with a ProgressAdapter, refreshes and
		// returns the task's result.
		btnBook.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				BookTeamThingsDialog dialog = new BookTeamThingsDialog(team);
				if (dialog.open() == Dialog.OK) {
					dialog.getTask().start(new ProgressAdapter());
					// Booking refreshes this tab and the viewer and then calls setPost(post) so
					// the tab reloads against the changed registration.
					refresh();
					viewer.refresh();
					setPost(post);
					return dialog.getTask().getResult();
				}
				return false;
			}
		}.getSelectionAction());

		SplitButton btnDiscount = brg.createControl(SplitButton.class, SWT.DROP_DOWN, false);
		btnDiscount.setImage(discount);
		btnDiscount.setText(T.T("Lägg till rabatt"));

		// The split button's menu offers two discount kinds; both get their receipt from
		// getReceiptForDialog, so they see only the selected team's entries when there are any.
		MenuItem percent = new MenuItem(btnDiscount.getMenu(), SWT.PUSH);
		percent.setText(T.T("Procentuell rabatt"));
		percent.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				FormattedReceipt fr = getReceiptForDialog();
				ActionTitleAreaDialog dialog = new CreatePostDiscountDialog(post, fr);
				if (dialog.open() != Dialog.OK)
					return false;
				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				setPost(post);
				return dialog.getTask().getResult();
			}
		}.getSelectionAction());

		MenuItem fixed = new MenuItem(btnDiscount.getMenu(), SWT.PUSH);
		fixed.setText(T.T("Fast summa"));
		fixed.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				FormattedReceipt fr = getReceiptForDialog();
				// The fixed-sum dialog needs the club wrapper, so post is cast here; a post of
				// another type would throw ClassCastException.
				ActionTitleAreaDialog dialog = new CreateStaticPostDiscountDialog((RegClubPostWrapper)post, fr);
				if (dialog.open() != Dialog.OK)
					return false;
				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				setPost(post);
				return dialog.getTask().getResult();
			}
		}.getSelectionAction());

		Button b = brg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Lägg till betalning"));
		b.setImage(payment);
		// Payments are tagged with the CheckinTab context so the dialog records where the payment
		// was entered.
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				FormattedReceipt fr = getReceiptForDialog();
				PayPostDialog dialog = new PayPostDialog(fr, (RegClubPostWrapper)post);
				dialog.setPaymentContext(Payment.PaymentContext.CheckinTab);
				if (dialog.open() == Dialog.OK) {
					dialog.getTask().start(new ProgressAdapter());
					viewer.refresh();
					setPost(post);
					return dialog.getTask().getResult();
				} else
					return false;
			}
		}.getSelectionAction());

		b = brg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Lägg till kostnadspost"));
		b.setImage(coins);
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				RegClubPostWrapper rcpw = (RegClubPostWrapper) post;
				AddPostCostDialog dialog = new AddPostCostDialog(rcpw, sh);
				if (dialog.open() != Dialog.OK)
					return false;
				dialog.getTask().start(new ProgressAdapter());
				viewer.refresh();
				setPost(post);
				return dialog.getTask().getResult();
			}
		}.getSelectionAction());

		b = brg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Lägg till återbetalning"));
		b.setImage(discount);
		// Repayment builds its receipt from the full getTeamCosts result without filtering to the
		// selected team, unlike the discount and payment dialogs.
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper)post);
				Receipt r = cmw.getTeamCosts();
				FormattedReceipt fr = new FormattedReceipt(r);
				RepayPostDialog dialog = new RepayPostDialog(fr, (RegClubPostWrapper) post);
				dialog.setPaymentContext(Payment.PaymentContext.CheckinTab);
				if (dialog.open() == Dialog.OK) {
					dialog.getTask().start(new ProgressAdapter());
					viewer.refresh();
					setPost(post);
					return dialog.getTask().getResult();
				} else
					return false;
			}
		}.getSelectionAction());

		// Four bordered boxes in one row: costs, discounts, paid and to-pay; each has a gray
		// caption, a medium team figure and a small gray figure for the whole registration.
		RowGrid rg = econ_cg.createControl(RowGrid.class, SWT.NONE, false);
		ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true);
		cg.removeSpacing();
		cg.removeMargins();
		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(T.T("Kostnader"));
		team_costsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(team_costsLabel);
		costsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setSmall(costsLabel);
		GUI.setGray(costsLabel);

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true);
		cg.removeSpacing();
		cg.removeMargins();
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(T.T("Rabatter"));
		team_discountsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(team_discountsLabel);
		discountsLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setSmall(discountsLabel);
		GUI.setGray(discountsLabel);

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true);
		cg.removeSpacing();
		cg.removeMargins();
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(T.T("Betalt"));
		team_payedLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(team_payedLabel);
		payedLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setSmall(payedLabel);
		GUI.setGray(payedLabel);

		cg = rg.createControl(ColumnGrid.class, SWT.BORDER, true);
		cg.removeSpacing();
		cg.removeMargins();
		label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setGray(label);
		label.setText(T.T("Att betala (+) / Få tillbaka (-)"));
		GUI.setBold(label);
		team_toPayLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(team_toPayLabel);
		GUI.setBold(team_toPayLabel);
		toPayLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setSmall(toPayLabel);
		GUI.setBold(toPayLabel);
		GUI.setGray(toPayLabel);

		viewer.formWrapper.sh.addAnonymousViewer(new SimpleViewer(grid) {
			@Override
			public void refresh() {}
		});

		// The costs table always splits its rows per team, which lets setTeam highlight the
		// selected team's rows.
		costs = econ_cg.createControl(CostsTable.class, SWT.NONE, false);
		costs.setAlwaysShowPerTeam(true);
		econ_cg.createControl(CLabel.class, SWT.NONE, false);
		payments = econ_cg.createControl(PaymentsTable.class, SWT.NONE, false);
		econ_cg.createControl(CLabel.class, SWT.NONE, false); // spacing

		lodgingGroup = econ_cg.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.CENTER, false);
        lodgingGroup.setHeaderText(T.T("Accommodation"));
        RowGrid lodgingRow = lodgingGroup.createBody(RowGrid.class, SWT.NONE);
        lodgingTabFolder = lodgingRow.createControl(TabFolder.class, SWT.NONE, true, 1);
        mealTabFolder = lodgingRow.createControl(TabFolder.class, SWT.NONE, true, 200);

		
		rg = grid.createControl(RowGrid.class, SWT.NONE, true);
		rg.removeMargins();

		ColumnGrid grid23 = rg.createControl(ColumnGrid.class, SWT.NONE, true, 200);
		grid23.removeMargins();
		
		group = grid23.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("2. Checka in"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);
		
		RowGrid buttonRow = cg.createControl(RowGrid.class, SWT.NONE, false);
		btnCheckin = buttonRow.createControl(Button.class, SWT.NONE, false);
		btnCheckin.setImage(tickImage);
		btnCheckin.setText(T.T("Markera laget som incheckat!"));

		// Stamps the team as checked in now by the context's current user, sets its status to
		// APPROVED and refreshes; the grid is hidden without a team, so team is set when this can
		// be clicked.
		btnCheckin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				team.checkIn(new Date(), Context.getContext().getUser());
				team.setStatus(Revision.Status.APPROVED);
				refresh();
			}
		});

		RowGrid checkinRow = cg.createControl(RowGrid.class, SWT.NONE, false);
		
		alreadyCheckedInLabel = checkinRow.createControl(Label.class, SWT.NONE, false);
		alreadyCheckedInLabel.setText(T.T("Detta laget checkade in XXX"));
		alreadyCheckedInLabel.setVisible(false);
		alreadyCheckedInLabel.setForeground(GUI.SWTColor(SWT.COLOR_RED));

		undoCheckinLink = checkinRow.createControl(Hyperlink.class, SWT.NONE, false);
		undoCheckinLink.setText(T.T("Ångra incheckning"));
		undoCheckinLink.setVisible(false);
		GUI.makeLinky(undoCheckinLink);

		// Undo clears the check-in and still leaves the status APPROVED, then refreshes so setTeam
		// re-enables the check-in button.
		undoCheckinLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				team.undoCheckIn();
				team.setStatus(Revision.Status.APPROVED);
				refresh();
			}
		});

		group = grid23.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("3. Utskrifter"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);

		buttonRow = cg.createControl(RowGrid.class, SWT.NONE, false);
		
		btnPrint2 = buttonRow.createControl(Button.class, SWT.NONE, false);
		btnPrint2.setImage(printImage);
		btnPrint2.setText(T.T("Skriv ut incheckningskvitto"));
		// Renders the check-in receipt for the selected team only (filterTeam) to ut2.pdf in the
		// working directory and opens it with the desktop's PDF handler; an IOException from
		// opening is only logged at debug level.
		btnPrint2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PrintReport pr = new PrintReport("templates/clubForm_checkin_reciept.xslt");
					StandardPostPrintWrapper pw = StandardPostPrintWrapper.make((StandardPostWrapper) post, true);
					pw.filterTeam(team);
					pr.addPrintData(pw.getPrintData());
					String filename = "ut2.pdf";
					ReportPDFPrinter printer = new ReportPDFPrinter(filename);
					printer.print(pr);
					Desktop.getDesktop().open(new File(filename));
				} catch (IOException ioe) {
					Logga.Debug("Print", "Failed opening PDF-viewer");
				} catch (PrinterException pe) {
					pe.printStackTrace();
				}
			}});

		btnPrint = buttonRow.createControl(Button.class, SWT.NONE, false);
		btnPrint.setImage(printImage);
		btnPrint.setText(T.T("Skriv ut deltagarförteckning && incheckningskvitto"));
		
		btnPrint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PrintReport pr = null;
					StandardForm cf = viewer.formWrapper.getForm();
					// The participant list template is chosen by the form's flag for showing match
					// numbers; both templates write to ut.pdf.
					if(cf.getTeamSubForm().getPlayerSubForm().getShowMatchnumberFieldInParticipantsList().isTrue())
						pr = new PrintReport("templates/clubForm_persons_matchnumber.xslt");
					else
						pr = new PrintReport("templates/clubForm_persons.xslt");
					StandardPostPrintWrapper pw = StandardPostPrintWrapper.make((StandardPostWrapper) post, true);
					pw.filterTeam(team);
					pr.addPrintData(pw.getPrintData());
					String filename = "ut.pdf";
					ReportPDFPrinter printer = new ReportPDFPrinter(filename);
					printer.print(pr);
					Desktop.getDesktop().open(new File(filename));

					// The receipt step runs only after the participant list opened, since an
					// IOException from the first open jumps to the catch.
					pr = new PrintReport("templates/clubForm_checkin_reciept.xslt");
					pw = StandardPostPrintWrapper.make((StandardPostWrapper) post, true);
					pw.filterTeam(team);
					pr.addPrintData(pw.getPrintData());
					filename = "ut2.pdf";
					printer = new ReportPDFPrinter(filename);
					printer.print(pr);
					Desktop.getDesktop().open(new File(filename));
				} catch (IOException ioe) {
					Logga.Debug("Print", "Failed opening PDF-viewer");
				} catch (PrinterException pe) {
					pe.printStackTrace();
				}
			}});

		group = rg.createControl(ExpandableGroup.class, SWT.NONE, true, 200);
		group.setText(T.T("Anteckningar"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);
		cg.removeSpacing();

		cg.createControl(CLabel.class, SWT.NONE, false).setText("Anteckningar från anmälan: ");
		// Registration notes are bound to the Main form and read-only here; only the per-team
		// check-in notes below can be edited.
		notes = cg.createControl(PostValueText.class, SWT.WRAP | SWT.V_SCROLL, true);
		((GridData) notes.getLayoutData()).heightHint = 100;
		viewer.formWrapper.pwm.register(PostViewer.Forms.Main, notes);
		notes.setKey(StandardForm.StandardFields.Notes);
		notes.setEditable(false);

		cg.createControl(CLabel.class, SWT.NONE, false).setText("Anteckningar för incheckingen (per lag): ");
		checkinNotes = cg.createControl(PostValueText.class, SWT.WRAP | SWT.V_SCROLL, true);
		((GridData) checkinNotes.getLayoutData()).heightHint = 100;
		// Bound to the Team form, so the text follows whichever team setTeam passes to
		// pwm.setPost.
		viewer.formWrapper.pwm.register(PostViewer.Forms.Team, checkinNotes);
		checkinNotes.setKey(TeamSubPostWrapper.TeamFields.CheckinNotes);

		return grid;
	}

	@Override
	public void doRefresh() {
		boolean anyNotFixedPrice = false;
		// hasFixedPrice ends up true exactly when at least one lodging alternative of the edition
		// has no fixed price.
		for(LodgingAlternative la : LodgingAlternativeImpl.getByEdition.getEntities(LodgingAlternative.class, viewer.formWrapper.sh.getEdition()))
			if(!la.hasFixedPrice())
				anyNotFixedPrice = true;
		final boolean hasFixedPrice = anyNotFixedPrice; 
		
		costs.setPost(post, viewer);
		payments.setPost(post, viewer.formWrapper.sh, viewer);

		final RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		// The receipt task runs through TaskManager and blocks until its result is available;
		// grouping by MoneyType splits the totals into Money, Deposit and Discount children.
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper)post));
		FormattedReceipt fr = result.getReceipt();
		fr.groupBy(Money.MoneyType.class);

		// A missing child means no entries of that type, so the amount counts as 0.0; the Money
		// child includes deposits, which are subtracted next to get pure costs.
		final double totalCostsWithDeposits = fr.getChild(Money.MoneyType.Money) == null ? 0.0 : fr.getChild(Money.MoneyType.Money).getReceipt().amount();
		final double totalDeposit = fr.getChild(Money.MoneyType.Deposit) == null ? 0.0 : fr.getChild(Money.MoneyType.Deposit).getReceipt().amount();
		final double totalCosts = totalCostsWithDeposits - totalDeposit;
		final double discounts = fr.getChild(Money.MoneyType.Discount) == null ? 0.0 : fr.getChild(Money.MoneyType.Discount).getReceipt().amount();

		final double payed = new ClubMoneyWrapper(cpw).payed();
		// Discounts are added, so their amounts carry their own sign; for example costs with
		// deposits 1000, deposit 200, discounts -100 and paid 500 give 800 + 200 - 100 - 500 = 400
		// left to pay.
		final double toPay = totalCosts + totalDeposit + discounts - payed;

		// Removed teams are left out; individual sports sort by player names, matching the names
		// prefix in the combo labels.
		PostCollection<TeamSubPostWrapper> teams = cpw.getTeams().without("removed");
		if (viewer.formWrapper.sh.getSubCup().getSport().isIndividual())
			teams = teams.orderBy("<'playerNames'>");
		final List<TeamSubPostWrapper> list = teams.getWrappedList();
		
		// All widget updates of the refresh are gathered in this runnable; the totals it reads
		// were computed before and are final.
		new SyncRunnable<Object>() {
			public Object run() {
				Currency currency = cpw.getJavaCurrency();
				if (totalDeposit > 0)
					costsLabel.setText(T.T("Hela anmälan: X, varav Y i dep.", T.money(totalCosts, currency), T.money(totalDeposit, currency)));
				else
					costsLabel.setText(T.T("Hela anmälan: X", T.money(totalCosts, currency)));
				discountsLabel.setText(T.T("Hela anmälan: X", T.money(discounts, currency)));
				payedLabel.setText(T.T("Hela anmälan: X", T.money(payed, currency)));
				toPayLabel.setText(T.T("Hela anmälan: X", T.money(toPay, currency)));
				
				System.err.println("doRefresh()");
				teamCombo.setInput(list);
				// The current team is kept selected only if it still belongs to the shown post;
				// after switching to another registration the combo selection is reset.
				if (team != null && team.getParent().equals(post))
					ViewerHandler.select(teamCombo, team);
				else
					ViewerHandler.select(teamCombo);

				// Relayout the economy column because label texts and table contents may have
				// changed size.
				costs.getParent().layout();
				return null;
			}
		}.start();
	}
	
	/**
	 * Shows everything specific to one team: check-in state, per-team totals and the rebuilt
	 * lodging and meal tabs; null hides the whole tab body instead.
	 */
	private void setTeam(TeamSubPostWrapper tspw) {
		this.team = tspw;
		if (tspw != null) {
			// Rebinds the Team-form widgets, such as the check-in notes, to this team.
			viewer.formWrapper.pwm.setPost(tspw, PostViewer.Forms.Team, true);
			grid.setVisible(true);

			// A checked-in team shows the date label and undo link and enables printing; otherwise
			// check-in is enabled and both print buttons are disabled.
			if (tspw.hasCheckedIn()) {
				alreadyCheckedInLabel.setText(T.T("Detta laget checkade in X", T.date_12jul2015_1245(tspw.getCheckinDate())));
				alreadyCheckedInLabel.setVisible(true);
				undoCheckinLink.setVisible(true);
				btnCheckin.setEnabled(false);
				btnPrint.setEnabled(true);
				btnPrint2.setEnabled(true);
				undoCheckinLink.getParent().layout();
			} else {
				alreadyCheckedInLabel.setVisible(false);
				btnCheckin.setEnabled(true);
				btnPrint.setEnabled(false);
				btnPrint2.setEnabled(false);
				undoCheckinLink.setVisible(false);
			}

			costs.highlightTeam(tspw);

			grid.layout();

			// The receipt is fetched again and filtered to this team; getFiltered may yield null,
			// in which case the per-team labels keep their previous text.
			ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper)post));
			FormattedReceipt team_fr = result.getReceipt().getFiltered(TeamSubPostWrapper.class, team);
			if (team_fr != null)
				team_fr.groupBy(Money.MoneyType.class);

			if (team_fr != null) {
				final double team_totalCostsWithDeposits = team_fr.getChild(Money.MoneyType.Money) == null ? 0.0 : team_fr.getChild(Money.MoneyType.Money).getReceipt().amount();
				final double team_totalDeposit = team_fr.getChild(Money.MoneyType.Deposit) == null ? 0.0 : team_fr.getChild(Money.MoneyType.Deposit).getReceipt().amount();
				final double team_totalCosts = team_totalCostsWithDeposits - team_totalDeposit;
				final double team_discounts = team_fr.getChild(Money.MoneyType.Discount) == null ? 0.0 : team_fr.getChild(Money.MoneyType.Discount).getReceipt().amount();
				final double team_payed = team_fr.getReceipt().payed();
				// Same formula as the registration total; for example 600 costs, 0 deposit, -50
				// discount and 200 paid give 350.
				final double team_toPay = team_totalCosts + team_totalDeposit + team_discounts - team_payed;

				if (team_totalDeposit > 0)
					team_costsLabel.setText(T.T("X, varav Y i deposition", team_totalCosts, team_totalDeposit));
				else
					team_costsLabel.setText(String.format("%.2f", team_totalCosts));
				team_discountsLabel.setText(String.format("%.2f", team_discounts));
				team_payedLabel.setText(String.format("%.2f", team_payed));
				// The plus flag always prints a sign, so 350 shows as +350.00 and a refund of 40
				// as -40.00, matching the caption's to-pay and get-back reading.
				team_toPayLabel.setText(String.format("%+.2f", team_toPay));
			}
			
			// The analyzer works from the team's edition and sub-cup and supplies both the room
			// assignments and the meal schedules drawn below.
			Team t = team.getTeam();
			LodgingAnalyzer la = new LodgingAnalyzer(t, t.getEdition(), t.getSubCup(), null);
			// Redraw is paused while old tabs are disposed and new ones built, then resumed after
			// the final layout.
			lodgingGroup.setRedraw(false);
			// Both the tab items and the composites they showed are disposed, because each rebuild
			// creates new composites under the folder.
			for(TabItem c : lodgingTabFolder.getItems())
			    c.dispose();
            for(Control c : lodgingTabFolder.getChildren())
                c.dispose();
            for(TabItem c : mealTabFolder.getItems())
                c.dispose();
            for(Control c : mealTabFolder.getChildren())
                c.dispose();
            GridData data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            for(LodgingAnalyzer.LodgingAssignment assignment : la.getLodgingAssignments()) {
                TabItem tab = new TabItem(lodgingTabFolder, SWT.NONE);
                tab.setText(assignment.getLodging().getName().get("name"));
                Composite c = new Composite(lodgingTabFolder, SWT.NONE);
                tab.setControl(c);
        
                List<EditionDay> days = assignment.getDays();
                // One label column plus one per day; a three-day stay gives four columns, with
                // rows for the room header, person counts and each dorm.
                GridLayout gl = new GridLayout(days.size()+1, false);
                c.setLayout(gl);
        
                CLabel l = new CLabel(c, SWT.NONE);
                l.setText(T.T("Room:"));
                for(EditionDay day : days) {
                    l = new CLabel(c, SWT.CENTER);
                    EditionDay next = day.next();
                    // Each day is shown as the night from that day to the next, such as 12/7 -
                    // 13/7.
                    l.setText(day.getDay() + "/" + day.getMonth() + " - " + next.getDay() + "/" + next.getMonth());
                }
                l = new CLabel(c, SWT.NONE);
                l.setText(T.T("Number of Persons:"));
                for(EditionDay day : days) {
                    l = new CLabel(c, SWT.CENTER);
                    l.setLayoutData(data);
                    l.setText(""+ assignment.getPersons(day));
                }
                // One row per dorm with its label and size, and a check mark on each day the dorm
                // is assigned.
                for(Tuple<Dorms, Integer> d : assignment.getDorms()) {
                    l = new CLabel(c, SWT.NONE);
                    l.setText(d.getFirst().getLabel(d.getSecond()) + " " + T.T("(size: X)", d.getFirst().getSize()));
                    for(EditionDay day : days) {
                        l = new CLabel(c, SWT.CENTER);
                        l.setLayoutData(data);
                        l.setText(assignment.hasDormOnDay(d, day) ? "\u2714" : "");
                    }
                }
                c.pack();
                c.layout();
            }
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            Map<String, LodgingAnalyzer.MealSchedule> ms = la.getMealSchedules();
            // One tab per meal schedule, keyed by name; the name is the tab text.
            for(String name : ms.keySet()) {
                LodgingAnalyzer.MealSchedule schedule = ms.get(name);
                TabItem tab = new TabItem(mealTabFolder, SWT.NONE);
                // An empty name becomes a generic meal-times tab when it is the only schedule, and
                // a no-accommodation tab when others exist.
                if(Util.isNullOrEmpty(name)) {
                    if(ms.size() == 1)
                        tab.setText(T.T("Meal times"));
                    else
                        tab.setText(T.T("No accomodation"));
                    
                } else
                   tab.setText(name);
                Composite c = new Composite(mealTabFolder, SWT.NONE);
                tab.setControl(c);
        
                List<Meal> meals = schedule.getMeals();
                // First column holds the dates, then one column per meal; the header row gives
                // each meal's name.
                GridLayout gl = new GridLayout(meals.size()+1, false);
                c.setLayout(gl);
        
                CLabel l = new CLabel(c, SWT.NONE);
                l.setText(T.T("Days:"));
                for(Meal m : meals) {
                    l = new CLabel(c, SWT.WRAP | SWT.CENTER);
                    l.setLayoutData(data);
                    // When a meal uses one restaurant throughout, its name goes in the header with
                    // the first whitespace turned into a line break, so Main Hall shows as two
                    // lines.
                    if(schedule.isSameRestaurantFor(m))
                        l.setText(m.getNameString() + "\n" + schedule.getRestaurantFor(m).getName().get("name").replaceFirst("\\s", "\n"));
                    else
                        l.setText(m.getNameString());
                }
                for(EditionDay day : schedule.getDays()) {
                    GridData dayData = new GridData();
                    dayData.grabExcessVerticalSpace = false;
                    dayData.horizontalAlignment = GridData.FILL;
                    l = new CLabel(c, SWT.NONE);
                    l.setText(day.getDay() + "/" + day.getMonth());
                    for(Meal m : meals) {
                        l = new CLabel(c, SWT.WRAP | SWT.CENTER);
                        l.setLayoutData(dayData);
                        // A day without a mealtime for that meal leaves its cell empty; otherwise
                        // it shows start and end time, plus the restaurant when it varies by day.
                        Mealtime mt = schedule.getMealtime(m, day);
                        if(mt != null) {
                            if(schedule.isSameRestaurantFor(m))
                                l.setText(Util.formatTime(mt.getDinnerTime()) + " - " + Util.formatTime(mt.getDinnerEndTime()));
                            else
                                l.setText(Util.formatTime(mt.getDinnerTime()) + " - " + Util.formatTime(mt.getDinnerEndTime()) +
                                        "\n" + mt.getRestaurant().getName().get("name").replaceFirst("\\s", "\n"));
                        }
                    } 
                }
                c.pack();
                c.layout();
            }
            lodgingTabFolder.layout();
            mealTabFolder.layout();
			// Relayout from the group's parent so the column grows or shrinks to the new tab
			// contents.
			lodgingGroup.getParent().layout();
            lodgingGroup.setRedraw(true);
			
		} else
			grid.setVisible(false);
	}

	/**
	 * The receipt is limited to the selected team when there is one with entries, and covers the whole
	 * registration otherwise. It is grouped by these classes for display in the dialogs.
	 */
	private FormattedReceipt getReceiptForDialog() {
		ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper)post);
		// Starts from the same getTeamCosts receipt that the repayment dialog uses.
		Receipt r = cmw.getTeamCosts();
		FormattedReceipt fr = new FormattedReceipt(r);
		if (team != null) {
			FormattedReceipt team_fr = fr.getFiltered(TeamSubPostWrapper.class, team);
			if (team_fr != null)
				fr = team_fr;
		}
		fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
				ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class, 
				TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);
		return fr;
	}
}
