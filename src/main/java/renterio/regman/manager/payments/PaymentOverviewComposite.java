/*
 * Builds a panel that lists an edition's payments and refunds in two tables, with export
 * drop-downs and, when the cup uses online payments, a Stripe payouts section with account
 * balances and transfers. The constructor builds the widgets from the context's cup.
 * setSelectionHandler must be called next: it stores the handler that the export menus and refresh
 * rely on, and it fills in the Stripe section. refresh loads the edition's payments into both
 * tables and, when the transfer table exists, reloads transfers and balances. Each export menu
 * rebuilds its items every time it opens.
 */
package renterio.regman.manager.payments;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.Util.Mapper;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.sort.Weight;
import common.stripe.StripeBalance;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.StripeTransferImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.main.HeaderComposite;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.RegistrationsPart;
import renterio.regman.manager.filters.SearchFilter;
import renterio.util.GUI;
import renterio.wizard.TipControl;

/**
 * Composite whose widgets are built in the constructor and setSelectionHandler, and whose data is
 * loaded by refresh; refresh dereferences sh, so it needs setSelectionHandler to have run first.
 */
public class PaymentOverviewComposite extends Composite {

	private HeaderComposite paymentsGroup;
	private HeaderComposite refundsGroup;
	/**
	 * Stays null unless the cup uses the online payments module; setSelectionHandler checks this
	 * to decide whether to build the Stripe section.
	 */
	private HeaderComposite stripeTransferGroup;


	private TableViewer paymentsViewer;
	private TableViewer refundsViewer;
	/**
	 * Assigned only in createStripePayoutsThing's account branch, so refresh uses null here to
	 * skip the Stripe data and balance labels.
	 */
	private TableViewer stripeTransferViewer;
	/**
	 * Supplies the cup and edition for the menus, the Stripe section and refresh; it is null until
	 * setSelectionHandler is called.
	 */
	private SelectionHandler sh;
	private ImageLinkButton addChargeButton;
	private ImageLinkButton exportChargeData;
	private ImageLinkButton exportStripePayments;
	/**
	 * Reassigned when the Stripe section is built, so afterwards it points at the Stripe search
	 * control, which createStripePayoutsThing then links to the transfer table.
	 */
	private SearchFilterControl searchTextPayments;
	private CLabel stripeBalanceLabel;
	private CLabel stripePendingBalanceLabel;
	private ImageLinkButton exportAllPayments;
	private CLabel cupsLabel;

	public PaymentOverviewComposite(Composite parent, int flags) {
		super(parent, flags);

		// The single ColumnGrid is attached to all four form edges, so it fills this composite and
		// stacks the groups vertically.
		setLayout(new FormLayout());
		ColumnGrid column = new ColumnGrid(this, SWT.NONE);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		column.setLayoutData(data);


		this.paymentsGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
		this.paymentsGroup.setHeaderLabelWidth(250);
		this.paymentsGroup.setHeaderText(T.T("Inbetalningar"));

		this.exportStripePayments = this.paymentsGroup.createHeaderControl(ImageLinkButton.class, SWT.NONE, false);
		this.exportStripePayments.setText(T.T("Exportera kortbetalningar"));
		this.exportStripePayments.setImage("images/silk/creditcards.png");

		// Menu items are created lazily in menuShown rather than here, so the list of payment
		// months is read fresh each time the menu opens.
		final Menu menu = this.exportStripePayments.createDropDownMenu();
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				// Old items are disposed first, otherwise each opening would append a second copy
				// of every year and month.
				for(final MenuItem i : menu.getItems()) i.dispose();
				// Dates come from the context cup's organizer, not from the selection handler, so
				// this menu covers every edition of that organizer.
				final List<Calendar> paymentDates = OrderImpl.paymentDatesByOrganizer(Context.getContext().getCup().getOrganizer());
				Collections.sort(paymentDates);
				// Groups the sorted dates into sets keyed by calendar year; each year becomes a
				// cascade item with one submenu entry per date.
				final Map<Integer, Set<Calendar>> map = Util.map(paymentDates, new Mapper<Integer, Calendar>() {
					@Override
					public Integer map(Calendar thing) {
						return thing.get(Calendar.YEAR);
					}
				});
				for(int year : map.keySet()) {
					Menu subMenu = new Menu(menu);
					MenuItem item = new MenuItem(menu, SWT.CASCADE);
					item.setText(""+year);
					item.setMenu(subMenu);
					for(Calendar c : map.get(year)) {
						MenuItem child = new MenuItem(subMenu, SWT.NONE);
						// "MMMM" gives the full month name in the default locale, so an entry
						// dated in March shows only the month, under its year item.
						child.setText(new SimpleDateFormat("MMMM").format(c.getTime()));
						// A clone is handed over so the listener keeps its own Calendar instance,
						// independent of the one held in the grouped set.
						child.addSelectionListener(new ExportStripePaymentsSelectionListener((Calendar) c.clone()));
					}
				}
			}
			@Override
			public void menuHidden(MenuEvent e) {}
		});

		// The all-payments export exists only for cups using the bookkeeping module; unlike the
		// card export, its menu is scoped to the handler's edition.
		if(Context.getContext().getCup().uses(Cup.Modules.bookkeeping)) {
			this.exportAllPayments = this.paymentsGroup.createHeaderControl(ImageLinkButton.class, SWT.NONE, false);
			this.exportAllPayments.setText(T.T("Exportera alla betalningar"));
			this.exportAllPayments.setImage("images/silk/coins.png");
			final Menu allMenu = this.exportAllPayments.createDropDownMenu();
			allMenu.addMenuListener(new MenuListener() {
				@Override
				public void menuShown(MenuEvent e) {
					for(final MenuItem i : allMenu.getItems()) i.dispose();

					MenuItem child = new MenuItem(allMenu, SWT.NONE);
					child.setText(T.T("Complete tournament"));
					// The first entry passes the edition with a null date, which selects the
					// export for the whole tournament.
					child.addSelectionListener(new ExportEditionPaymentsSelectionListener(sh.getEdition(), null));

					// This menu reads sh when it opens, so opening it before setSelectionHandler
					// has run would hit a null handler.
					final List<Calendar> paymentDates = PaymentImpl.paymentDatesByOrganizer(sh.getEdition());
					Collections.sort(paymentDates);
					final Map<Integer, Set<Calendar>> map = Util.map(paymentDates, new Mapper<Integer, Calendar>() {
						@Override
						public Integer map(Calendar thing) {
							return thing.get(Calendar.YEAR);
						}
					});
					for(int year : map.keySet()) {
						Menu subMenu = new Menu(allMenu);
						MenuItem item = new MenuItem(allMenu, SWT.CASCADE);
						item.setText(""+year);
						item.setMenu(subMenu);
						child = new MenuItem(subMenu, SWT.NONE);
						child.setText(T.T("Complete year"));
						// The per-year entry passes a null edition and the first Calendar taken
						// from that year's set, which is enough to identify the year.
						child.addSelectionListener(new ExportEditionPaymentsSelectionListener(null, map.get(year).iterator().next()));
						for(Calendar c : map.get(year)) {
							child = new MenuItem(subMenu, SWT.NONE);
							child.setText(new SimpleDateFormat("MMMM").format(c.getTime()));
							child.addSelectionListener(new ExportEditionPaymentsSelectionListener(sh.getEdition(), (Calendar) c.clone()));
						}
					}
				}
				@Override
				public void menuHidden(MenuEvent e) {}
			});
		}

		ColumnGrid cg = this.paymentsGroup.createBody(ColumnGrid.class, SWT.NONE);
		this.paymentsViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
		this.paymentsViewer.setContentProvider(new ListContentProvider());
		// Only positive amounts pass, so this table shows incoming payments; a payment with amount
		// zero appears in neither table.
		this.paymentsViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return ((Payment) element).amount() > 0;
			}
		});
		// The true flag picks the incoming wording for the amount and counterpart column headers.
		createPaymentsViewer(this.paymentsViewer, true);



		this.refundsGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
		this.refundsGroup.setHeaderLabelWidth(250);
		this.refundsGroup.setHeaderText(T.T("Återbetalningar"));

		cg = this.refundsGroup.createBody(ColumnGrid.class, SWT.NONE);
		this.refundsViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
		this.refundsViewer.setContentProvider(new ListContentProvider());
		// Only negative amounts pass; refresh gives both tables the same list, and the two filters
		// split it by sign.
		this.refundsViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return ((Payment) element).amount() < 0;
			}
		});
		createPaymentsViewer(this.refundsViewer, false);



		RowGrid rg = column.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		((GridData) label.getLayoutData()).horizontalIndent = 28;
		label.setText(T.T("Sök bland alla betalningar/återbetalningar:"));

		// This search control filters both payment tables at once through the addViewer calls
		// below.
		this.searchTextPayments = rg.createControl(SearchFilterControl.class, SWT.NONE, false, 350);
		this.searchTextPayments.setSearchFilter(new SearchFilter() {
			@Override
			public String getExtraTags(Object element) {
				return "";
			}
		});
		rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));


		this.searchTextPayments.addViewer(this.paymentsViewer);
		this.searchTextPayments.addViewer(this.refundsViewer);


		// Only the header and search row are built here; the body needs the selection handler and
		// is created in createStripePayoutsThing.
		if(Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
			this.stripeTransferGroup = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, true, 30);
			this.stripeTransferGroup.setHeaderLabelWidth(350);
			this.stripeTransferGroup.setHeaderText(T.T("Utbetalningar från ert Stripe-konto"));

			rg = column.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			label = rg.createControl(CLabel.class, SWT.NONE, false);
			((GridData) label.getLayoutData()).horizontalIndent = 28;
			label.setText(T.T("Sök bland alla utbetalningar från Stripe:"));

			this.searchTextPayments = rg.createControl(SearchFilterControl.class, SWT.NONE, false, 350);
			this.searchTextPayments.setSearchFilter(new SearchFilter() {
				@Override
				public String getExtraTags(Object element) {
					return "";
				}
			});
			rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));

		}
	}

	/**
	 * Adds eight columns whose order must match the eight format strings passed to the label
	 * provider; the in flag switches two header texts between the incoming and outgoing forms.
	 */
	private void createPaymentsViewer(final TableViewer paymentsViewer, final boolean in) {
		paymentsViewer.getTable().setHeaderVisible(true);

		TableColumn column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Datum - Tid"));
		column.setWidth(120);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Betalningsmetod"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(in?T.T("Inbetalt"):T.T("Utbetalt"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Förening"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Anmälningsnr"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Registrerat av"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(in?T.T("Avsändare"):T.T("Mottagare"));
		column.setWidth(150);

		column = new TableColumn(paymentsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Anteckningar"));
		column.setWidth(150);

		// Each template string fills the column at the same index; the fifth, index 4, is the
		// registration number column that refresh later reformats.
		paymentsViewer.setLabelProvider(new NameableTableLabelProvider(paymentsViewer, "<'date' format='date(yyyy-MM-dd HH:mm)'>", "<'method'>", "<'amount'> <'currency.code'>", "<'post.name'>", "<'post.registrationNumber'>", "<'user.cupAdmin.name'>", "<'payerName'>", "<'notes'>") {
			@Override
			protected Object getObject(Object object, int column) {
				// Returns the row itself, so every template is evaluated against the Payment
				// object.
				return object;
			}
		});
		paymentsViewer.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				// Rows are ordered by the payment date wrapped in a Weight.
				return new Weight(((Payment) object).getDate());
			}
		});
	}

	/**
	 * Sets up the transfer table with two columns, date and transferred amount, matching the two
	 * templates passed to its label provider.
	 */
	private void createChargesViewer(final TableViewer stripeTransferViewer) {
		stripeTransferViewer.getTable().setHeaderVisible(true);

		TableColumn column = new TableColumn(stripeTransferViewer.getTable(), SWT.NONE);
		column.setText(T.T("Datum - Tid"));
		column.setWidth(120);

		column = new TableColumn(stripeTransferViewer.getTable(), SWT.NONE);
		column.setText(T.T("Överförd summa"));
		column.setWidth(150);

		stripeTransferViewer.setLabelProvider(new NameableTableLabelProvider(stripeTransferViewer, "<'date' format='date(yyyy-MM-dd HH:mm)'>", "<'amount'> <'currency.code'>") {
			@Override
			protected Object getObject(Object object, int column) {
				return object;
			}
		});
		stripeTransferViewer.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				// The weight is inverted, so transfers sort in the reverse direction from the
				// payment tables' date order.
				return new Weight(((StripeTransfer) object).getDate()).invert();
			}
		});
	}

	/**
	 * Must run before refresh or any edition-based export menu. It builds the Stripe section only
	 * when the constructor created its group.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		if(this.stripeTransferGroup != null)
			createStripePayoutsThing();
	}

	/**
	 * Chooses between a full payouts panel and a tip that points elsewhere, based on the
	 * organizer's Stripe settings for the mode derived from the cup and edition.
	 */
	private void createStripePayoutsThing() {
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(sh.getCup().getOrganizer(), StripeMode.getStripeMode(this.sh.getCup(), this.sh.getEdition()));
		// Because && binds tighter than ||, this reads as (settings exist and are not external) or
		// developer context. Example: settings with isExternal true outside a developer context
		// take the else branch.
		if(oss != null && oss.isExternal()== false || Context.getContext().isDeveloperContext()) {
			// The transfer button is skipped when the current cup's alpha name contains a fixed
			// substring; the export menu and balances are still built.
			if(!Context.getContext().getCup().getAlphaName().contains("ahus")) {
				this.addChargeButton = this.stripeTransferGroup.createHeaderControl(ImageLinkButton.class, SWT.NONE, false);
				this.addChargeButton.setText(T.T("Överför pengar från ert Stripe-konto"));
				this.addChargeButton.setImage("images/silk/creditcards.png");
				this.addChargeButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						CreateStripeTransferDialog cssd = new CreateStripeTransferDialog(PaymentOverviewComposite.this.sh.getCup(), PaymentOverviewComposite.this.sh.getEdition());
						// Only an OK close starts the transfer: the dialog's task runs with a
						// plain ProgressAdapter, the confirmation dialog is shown, and refresh
						// then reloads transfers and balances.
						if(cssd.open()==Window.OK) {
							cssd.getTask().run(new ProgressAdapter());
							ConfirmStripeTransferDialog confirmDialog = new ConfirmStripeTransferDialog(cssd);
							confirmDialog.open();
							PaymentOverviewComposite.this.refresh();
						}
					}
				});
			}

			this.exportChargeData = this.stripeTransferGroup.createHeaderControl(ImageLinkButton.class, SWT.NONE, false);
			this.exportChargeData.setText(T.T("Exportera överföringar (excel)"));
			this.exportChargeData.setImage("images/silk/table.png");
			final Menu menu = this.exportChargeData.createDropDownMenu();
			menu.addMenuListener(new MenuListener() {
				@Override
				public void menuShown(MenuEvent e) {
					// As with the other menus, the items are rebuilt on every opening so that
					// newly made transfers show up.
					for(final MenuItem i : menu.getItems()) i.dispose();
					final List<Calendar> dates = new ArrayList<Calendar>();
					for(StripeTransfer st : StripeTransferImpl.byOrganizer(PaymentOverviewComposite.this.sh.getCup().getOrganizer())) {
						Calendar c = Util.createFromDate(st.getDate());
						Util.cleanSmallTimes(c);
						// With the small time fields cleared and the day set to 1, transfers
						// within one month are meant to give equal Calendars, so the year set
						// keeps one entry per month.
						c.set(Calendar.DAY_OF_MONTH, 1);
						dates.add(c);
					}
					Collections.sort(dates);
					final Map<Integer, Set<Calendar>> map = Util.map(dates, new Mapper<Integer, Calendar>() {
						@Override
						public Integer map(Calendar thing) {
							return thing.get(Calendar.YEAR);
						}
					});
					for(int year : map.keySet()) {
						Menu subMenu = new Menu(menu);
						MenuItem item = new MenuItem(menu, SWT.CASCADE);
						item.setText(""+year);
						item.setMenu(subMenu);
						for(Calendar c : map.get(year)) {
							MenuItem child = new MenuItem(subMenu, SWT.NONE);
							child.setText(new SimpleDateFormat("MMMM").format(c.getTime()));
							// Each month entry gets its own cloned first-of-month Calendar for the
							// monthly transfer export.
							child.addSelectionListener(new ExportMonthlyStripeTransfersSelectionListener((Calendar) c.clone()));
						}
					}
				}
				@Override
				public void menuHidden(MenuEvent e) {}
			});



			ColumnGrid cg = this.stripeTransferGroup.createBody(ColumnGrid.class, SWT.NONE);

			InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);

			// cupsLabel starts empty and is filled by refresh with the names of the organizer's
			// cups.
			RowGrid rg = ig.createInputControl(T.T("Turneringar med samma konto:"), RowGrid.class, SWT.NONE);
			rg.removeMargins();
			rg.removeSpacing();
			this.cupsLabel = rg.createControl(CLabel.class, SWT.NONE, false);

			// This extra row appears only for the top privilege level and reads oss directly,
			// showing the owner and mode from the settings.
			if(HierarchyGuard.isGod()){
				CLabel l = ig.createInputControl(T.T("StripeOwner [GUD]:"), CLabel.class, SWT.NONE);
				l.setText(oss.getStripeOwner()+" "+oss.getStripeMode());
			}

			rg = ig.createInputControl(T.T("Tillgängligt på Stripe-konto:"), RowGrid.class, SWT.NONE);
			rg.removeMargins();
			rg.removeSpacing();
			// The amount label is left blank until refresh; the next label shows the cup's default
			// currency code in upper case beside it.
			this.stripeBalanceLabel = rg.createControl(CLabel.class, SWT.NONE, false);
			rg.createControl(CLabel.class, SWT.NONE, false).setText(Context.getContext().getCup().getDefaultCurrency().getCode().toUpperCase());

			rg = ig.createInputControl(T.T("På väg in till ert Stripe-konto:"), RowGrid.class, SWT.NONE);
			rg.removeMargins();
			rg.removeSpacing();
			this.stripePendingBalanceLabel = rg.createControl(CLabel.class, SWT.NONE, false);
			rg.createControl(CLabel.class, SWT.NONE, false).setText(Context.getContext().getCup().getDefaultCurrency().getCode().toUpperCase());

			// Grey note placed on the pending-balance row, explaining the delay before new
			// payments can be paid out.
			CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
			GUI.setGray(l);
			l.setText(T.T("Det kan ta 2 arbetsdagar innan nya inbetalningar blir tillgängliga för utbetalning till ert eget konto"));

			this.stripeTransferViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
			this.stripeTransferViewer.setContentProvider(new ListContentProvider());
			createChargesViewer(this.stripeTransferViewer);
			// Links the Stripe search control, reassigned in the constructor, to the transfer
			// table.
			this.searchTextPayments.addViewer(this.stripeTransferViewer);
		} else {
			// The else branch builds only a tip in the body, so stripeTransferViewer stays null
			// and refresh skips the Stripe part.
			ColumnGrid cg = this.stripeTransferGroup.createBody(ColumnGrid.class, SWT.NONE);
			TipControl control = cg.createControl(TipControl.class, SWT.BORDER, false, 350);
			control.setHeaderText(T.T("Ekonomi i Superinvite"));
			control.setText(T.T("Den här turneringen sköter sin ekonomi i SuperInvite.\nAlla utbetalningar skall därför göras därifrån"));
		}
	}

	public void setParent(RegistrationsPart registrationsPart) {
	}

	/**
	 * Reloads all shown data from the handler's edition. The payment tables are always refreshed;
	 * the Stripe part runs only when the transfer table was built.
	 */
	public void refresh() {
		final List<Payment> payments = PaymentImpl.byEdition(this.sh.getEdition());
		this.paymentsViewer.setInput(payments);
		// Both tables get the same list; their filters keep positive and negative amounts
		// respectively.
		this.refundsViewer.setInput(payments);
		// With more than one sub-cup, column 4 also shows the sub-cup name in parentheses, for
		// example a registration number followed by the sub-cup name, so numbers from different
		// sub-cups can be told apart.
		if(this.sh.getEdition().getSubCups().size()>1) {
			((NameableTableLabelProvider) this.paymentsViewer.getLabelProvider()).setColumnFormat("<'post.registrationNumber'> (<'post.form.subCup.name'>)", 4);
			((NameableTableLabelProvider) this.refundsViewer.getLabelProvider()).setColumnFormat("<'post.registrationNumber'> (<'post.form.subCup.name'>)", 4);
		} else {
			((NameableTableLabelProvider) this.paymentsViewer.getLabelProvider()).setColumnFormat("<'post.registrationNumber'>", 4);
			((NameableTableLabelProvider) this.refundsViewer.getLabelProvider()).setColumnFormat("<'post.registrationNumber'>", 4);
		}


		if(this.stripeTransferViewer!=null) {
			// Transfers are loaded for the organizer, not the edition, which matches the cup list
			// shown in cupsLabel.
			final List<StripeTransfer> stripeTransfers = StripeTransferImpl.byOrganizer(this.sh.getCup().getOrganizer());
			this.stripeTransferViewer.setInput(stripeTransfers);
			final Cup cup = Context.getContext().getCup();
			// The settings are looked up again on every refresh, with the mode recomputed for the
			// current edition, and the balance is then fetched from Stripe for the settings'
			// managed account.
			OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(cup.getOrganizer(), StripeMode.getStripeMode(cup, this.sh.getEdition()));
			StripeBalance balance = StripeManager.me().getBalance(oss.getManagedAccountId());
			// Joins the organizer's cup names with ", " and a translated " och " before the last
			// name.
			this.cupsLabel.setText(Util.join(cup.getOrganizer().getCups(), "<'name'>", ", ", T.T(" och ")));
			this.stripeBalanceLabel.setText(T.moneyNoSymbol(balance.availableAmount(cup.getDefaultCurrency()), cup.getDefaultCurrency().getJavaCurrency()));
			this.stripePendingBalanceLabel.setText(T.moneyNoSymbol(balance.pendingAmount(cup.getDefaultCurrency()), cup.getDefaultCurrency().getJavaCurrency()));
			// The parents are laid out again because the new label texts can change the width the
			// labels need.
			this.stripeBalanceLabel.getParent().layout();
			this.stripePendingBalanceLabel.getParent().layout();
			this.cupsLabel.getParent().layout();
		}
	}

}
