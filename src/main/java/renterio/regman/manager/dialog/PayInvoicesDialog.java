/*
 * A dialog that records one payment against a club's invoices. The user picks a payer (a receiver
 * from a combo or a free-text name and e-mail), a payment date, the invoices (checked rows in a
 * tree), a payment method and an amount. Every change to checked rows or amount goes through
 * updateInvoices. It sums the remaining balances, compares them with the typed amount, and enables
 * the allow-less/allow-more checkboxes and the OK button to match. validate adds checks on an
 * empty selection and zero payments. runTask then builds a Payment from the collected fields and
 * applies it to the selected invoices. init relies on the widgets created in createDialogArea.
 */
package renterio.regman.manager.dialog;

import static common.Util.first;
import static common.Util.isNullOrEmpty;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.util.Receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentContext;
import modules.regman.iface.economy.Payment.PaymentMethod;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.dialog.ReceiverTeamsLabelProvider.ReceiverEntry;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;

/**
 * Presents all the reached costs for a club in a treeView. Selects all by default
 * This table cannot be edited.
 */

public class PayInvoicesDialog extends ActionTitleAreaDialog {

    /**
     * Lists the invoices with checkboxes; its checked elements are the source of truth that the
     * selected list is rebuilt from.
     */
    private CheckboxTreeViewer tree;
    private RegClubPostWrapper cpw;
    private ComboViewer payer;
    private Text totalCost;
    private Text payin;

    /**
     * Turns an Invoice into tree cells: number, date, due date, paid, total and remaining. Money
     * uses the club's currency.
     */
    private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
	    return null;
	}

	@Override
	public String getText(Object object) {
	    return getColumnText(object, 0);
	}

	/**
	 * The element is cast to Invoice, so any other input type lands in the catch block. Column 5
	 * (and any higher index) shows toPay minus payed, e.g. 500 total with 200 paid shows 300.
	 */
	@Override
	public String getColumnText(Object object, int column) {
	    try {
		System.out.println("LABELPROVIDER COLUMN " + column);
		Invoice i = (Invoice) object;

		if (column == 0)
		    return "" + ((Invoice) object).getInvoiceNr();
		if (column == 1)
		    return T.date_12jul2015(i.getDate());
		if (column == 2)
		    return T.date_12jul2015(i.getDueDate());
		if (column == 3)
		    return "" + T.money(i.getPayed(), cpw.getJavaCurrency());
		if (column == 4)
		    return "" + T.money(i.getToPay(), cpw.getJavaCurrency());

		return "" + T.money(i.getToPay() - i.getPayed(), cpw.getJavaCurrency());

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Reached only when formatting threw; the stack trace is printed and this fixed string is
	    // shown in the cell instead.
	    return "krash";
	}

	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
	    return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

    }

    /**
     * Invoices currently counted toward the total; after each check change it is replaced by a
     * fresh list built from the tree's checked elements.
     */
    private List<Invoice> selected = new ArrayList<Invoice>();
    private List<Invoice> invoices = new ArrayList<Invoice>();
    /**
     * Amount parsed from the payin field; 0 when the field is empty or holds only a sign or comma.
     */
    private double payed;
    private Button allowLess;
    private DateSelector dateSelector;
    /**
     * Defaults to the moment the dialog object is constructed until the date selector reports a
     * change.
     */
    private Date date = new Date();
    private ComboViewer methodCombo;
    /**
     * Null when the "not chosen" entry is selected, in which case runTask leaves the payment's
     * method unset.
     */
    private PaymentMethod method;
    private PaymentContext paymentContext;
    /**
     * Filled either from the chosen receiver or from the free-text fields, whichever radio button
     * was used last.
     */
    private String payerName;
    private String payerEmail;
    private Text nameText;
    private Text emailText;
    private Button payerComboButton;
    private Button payerFreeTextButton;
    private Button allowMore;

    public PayInvoicesDialog(List<Invoice> invoices, RegClubPostWrapper cpw) {
	this.invoices = invoices;
	this.cpw = cpw;
    }

    /**
     * Wraps the invoice in an immutable singleton list, so this dialog's invoice list must not be
     * modified.
     */
    public PayInvoicesDialog(Invoice invoice, RegClubPostWrapper cpw) {
	this(Collections.singletonList(invoice), cpw);
    }

    /**
     * Optional; when left null, runTask does not set a context on the payment.
     */
    public void setPaymentContext(PaymentContext context) {
	this.paymentContext = context;
    }

    /**
     * Builds the widgets and wires their listeners. Listeners refer to fields created further
     * down, such as tree, payin and allowMore. They only run after the method returns, so the
     * creation order here is not critical.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Control createDialogArea(Composite parent) {
	createTopSeparator(parent);

	ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
	grid.setLayoutData(getBodyGridData());

	InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);

	ColumnGrid pcg = ig.createInputControl(T.T("Inbetalare:"), ColumnGrid.class, SWT.READ_ONLY);
	pcg.removeMargins();

	// Rad för "Välj"
	RowGrid rg = pcg.createControl(RowGrid.class, SWT.NONE, false);
	rg.removeMargins();
	payerComboButton = rg.createControl(Button.class, SWT.RADIO, false);
	payerComboButton.setSelection(true);
	// The two radio buttons live in separate rows, so each listener clears the other button by
	// hand and swaps which inputs are enabled.
	payerComboButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (payerComboButton.getSelection()) {
		    payerFreeTextButton.setSelection(false);
		    payer.getControl().setEnabled(true);
		    ViewerHandler.select(payer);
		    nameText.setEnabled(false);
		    emailText.setEnabled(false);
		}
	    }
	});

	payer = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
	payer.setContentProvider(new CollectionContentProvider());
	ReceiverTeamsLabelProvider lp = new ReceiverTeamsLabelProvider();
	payer.setLabelProvider(lp);

	// Rad för "Fritext"
	rg = pcg.createControl(RowGrid.class, SWT.NONE, false);
	rg.removeMargins();
	payerFreeTextButton = rg.createControl(Button.class, SWT.RADIO, false);
	payerFreeTextButton.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (payerFreeTextButton.getSelection()) {
		    payerComboButton.setSelection(false);
		    nameText.setEnabled(true);
		    emailText.setEnabled(true);
		    payer.getControl().setEnabled(false);
		    // Copies the current free-text values at once, so the payer no longer reflects the
		    // last combo receiver even before anything is typed.
		    payerName = nameText.getText();
		    payerEmail = emailText.getText();
		    nameText.setFocus();
		}
	    }
	});

	rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Namn:"));
	nameText = rg.createControl(Text.class, SWT.BORDER, true);
	nameText.setEnabled(false);
	nameText.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		payerName = nameText.getText();
	    }
	});

	rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("E-post:"));
	emailText = rg.createControl(Text.class, SWT.BORDER, true);
	emailText.setEnabled(false);
	emailText.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		payerEmail = emailText.getText();
	    }
	});

	// Choosing a payer resets the invoice selection to every invoice, checks all rows, and refills
	// payin with the full remaining sum via updateInvoices(true).
	payer.addSelectionChangedListener(new ISelectionChangedListener() {

	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		ReceiverEntry t = (ReceiverEntry) ((StructuredSelection) payer.getSelection()).getFirstElement();
		Receiver r = t.receiver;
		payerName = r.name;
		payerEmail = r.email;

		selected.clear();
		selected.addAll(invoices);
		tree.setAllChecked(true);
		updateInvoices(true);
		// Rebuilds selected from the tree so it matches exactly the checked rows, without
		// duplicates from the earlier addAll.
		selected = Util.convertList(Arrays.asList(tree.getCheckedElements()));
	    }
	});

	dateSelector = ig.createInputControl(T.T("Betalningsdatum:"), DateSelector.class, SWT.NONE);

	dateSelector.addSWTCalendarListener(new SWTCalendarListener() {

	    @Override
	    public void dateChanged(SWTCalendarEvent event) {
		date = event.getCalendar().getTime();
	    }
	});

	ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
	cg.removeMargins();
	cg.removeSpacing();

	CLabel title = cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false);
	title.setText(T.T("Kostnader"));

	tree = cg.createViewer(CheckboxTreeViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, false, 200);

	tree.setContentProvider(new ListContentProvider());
	tree.setLabelProvider(new LabelProviderImpl());
	// Updates selected incrementally so updateInvoices sees the new row. It then resyncs from the
	// tree and revalidates; the typed amount is overwritten with the new total.
	tree.addCheckStateListener(new ICheckStateListener() {

	    @Override
	    public void checkStateChanged(CheckStateChangedEvent event) {
		Invoice i = (Invoice) event.getElement();
		if (event.getChecked()) {
		    selected.add(i);
		} else {
		    selected.remove(i);
		}
		updateInvoices(true);
		selected = Util.convertList(Arrays.asList(tree.getCheckedElements()));

		validate();
	    }
	});

	TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(200);
	tc.setText(T.T("Fakturanummer"));
	tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(100);
	tc.setText(T.T("Datum"));
	tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(100);
	tc.setText(T.T("Förfallodatum"));
	tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(100);
	tc.setText(T.T("Redan betalt"));
	tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(100);
	tc.setText(T.T("Totalt Pris"));
	tc = new TreeColumn(tree.getTree(), SWT.NONE);
	tc.setWidth(100);
	tc.setText(T.T("Kvar att betala"));

	tree.getTree().setHeaderVisible(true);

	tree.setInput(invoices);

	ig = grid.createControl(InputGrid.class, SWT.NONE, false);
	totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.BORDER | SWT.READ_ONLY);

	methodCombo = ig.createInputViewer(T.T("Betalningssätt:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);

	// Adds a plain string "not chosen" entry before the enum values, which is why the label
	// provider and the selection listener test for PaymentMethod.
	methodCombo.setContentProvider(new ExtraItemProvider(new ArrayContentProvider()) {
	    @Override
	    public Object[] getFirst() {
		return new Object[] { T.T("Inte valt") };
	    }
	});

	methodCombo.setLabelProvider(new StandardLabelProvider() {

	    @Override
	    public String getText(Object object) {
		if (object instanceof PaymentMethod)
		    return getMethodName((PaymentMethod) object);
		else
		    return object.toString();
	    }

	});

	methodCombo.setInput(PaymentMethod.ordinary());

	methodCombo.addSelectionChangedListener(new ISelectionChangedListener() {

	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		Object selection = GUI.getSelection(methodCombo);
		if (selection instanceof PaymentMethod)
		    method = (PaymentMethod) selection;
		else
		    method = null;
	    }
	});

	// Preselects BG or PG when exactly one of the two giro accounts is configured. With both or
	// neither configured, the combo gets its default selection.
	CupInvoiceSettings settings = CupInvoiceSettingsImpl.byContext();
	if (!isNullOrEmpty(settings.getOrgBankgiro()) && !isNullOrEmpty(settings.getOrgPostgiro())) {
	    // both giro accounts configured: default selection
	    ViewerHandler.select(methodCombo);
	} else if (!isNullOrEmpty(settings.getOrgBankgiro())) {
	    // preselect bg
	    methodCombo.setSelection(new StructuredSelection(PaymentMethod.BG));
	    method = PaymentMethod.BG;
	} else if (!isNullOrEmpty(settings.getOrgPostgiro())) {
	    // preselect pg
	    methodCombo.setSelection(new StructuredSelection(PaymentMethod.PG));
	    method = PaymentMethod.PG;
	} else {
	    // no giro account configured: default selection
	    ViewerHandler.select(methodCombo);
	}

	payin = ig.createInputControl(T.T("Storlek på inbetalning:"), Text.class, SWT.BORDER);
	// Accepts an optional minus, digits and a comma with at most two decimals, e.g. "-12,50"; a
	// dot is not part of the pattern.
	payin.addVerifyListener(new VerifyRegexListener("-?\\d*,?\\d?\\d?"));
	payin.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent event) {
		// An empty field, a bare comma or a bare minus sign counts as zero. Otherwise the comma
		// becomes a dot before parsing.
		if (payin.getText().equals("") || payin.getText().equals(",") || payin.getText().equals("-") || payin.getText().equals("-,")) {
		    payed = 0;
		} else {
		    payed = Util.toDouble(payin.getText().replace(',', '.'));
		}
		updateInvoices(false);
	    }
	});

	allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
	allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
	allowLess.setEnabled(false);
	// Both checkboxes start disabled and restore the user's saved choice; updateInvoices enables
	// only the one relevant to the current over- or under-payment, and toggling saves the choice
	// back.
	allowLess.setSelection(Context.getContext().getUser().getSetting("Payments.AllowUnfinished").isTrue());

	// If allow button pressed, update the grid
	allowLess.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		updateInvoices(false);
		Context.getContext().getUser().getSetting("Payments.AllowUnfinished").set(allowLess.getSelection());
	    }
	});

	allowMore = ig.createInputControl("", Button.class, SWT.CHECK);
	allowMore.setText(T.T("Tillåt att inbetalningen är för stor"));
	allowMore.setEnabled(false);
	allowMore.setSelection(Context.getContext().getUser().getSetting("Payments.AllowExcess").isTrue());
	allowMore.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		updateInvoices(false);
		Context.getContext().getUser().getSetting("Payments.AllowExcess").set(allowMore.getSelection());
	    }
	});

	getShell().setText(T.T("Ny betalning"));
	setTitle(T.T("Ny betalning"));
	setMessage(T.T("Välj vad du vill betala för i listan nedanför. Välj sedan vem som ligger bakom inbetalningen."));
	return null;
    }

    /**
     * Returns true only for step 0; every other step returns false.
     */
    @Override
    protected boolean doPrepare(int step) {
	if (step == 0)
	    return true;
	return false;
    }

    /**
     * Button id 0 is the JFace OK id. The button is disabled with no invoice selected, or when the
     * amount is 0 and every selected invoice is already fully paid.
     */
    public void validate() {
	if (selected.isEmpty()) {
	    getButton(0).setEnabled(false);
	    setErrorMessage(T.T("Du måste välja minst en faktura att betala för!"));
	} else {
	    boolean found = false;

	    for (Invoice i : selected) {
		// An invoice counts as payable if its paid amount differs from its total, or its total is
		// 0. So a 200/200 invoice with a 0 payment is rejected, while a 0/0 invoice is allowed.
		if (i.getPayed() != i.getToPay() || i.getToPay() == 0)
		    found = true;
	    }

	    if (!found && payed == 0) {
		getButton(0).setEnabled(false);
		setErrorMessage(T.T("Det går inte att lägga till en betalning på 0 på fakturor som redan är betalda!"));
	    } else {
		getButton(0).setEnabled(true);
		setErrorMessage(null);
	    }
	}
    }

    @Override
    protected void init() {
	// Selecting the first receiver fires the payer listener, which checks every invoice and fills
	// payin before validate runs.
	Collection<ReceiverEntry> recvs = ReceiverTeamsLabelProvider.getReceivers(cpw);
	payer.setInput(recvs);
	payer.setSelection(new StructuredSelection((Object) first(recvs)));

	validate();
    }

    @Override
    protected void runTask(ProgressListener progressListener, int taskIndex) {
	// The amount is passed twice; the last argument is true exactly when a nonzero amount was
	// entered.
	Payment payment = PaymentImpl.construct(payerName, payerEmail, cpw, payed, payed != 0);
	if (paymentContext != null)
	    payment.setPaymentContext(paymentContext);
	payment.setCurrency(cpw.getCurrency());
	payment.setRegistratorUser(Context.getContext().getUser());
	payment.setDate(date);
	if (method != null)
	    payment.setPaymentMethod(method);

	// Applies the payment to the invoices checked at the time OK was pressed.
	payment.pay(selected);
    }

    /**
     * Recomputes the remaining total of the selected invoices and sets the error message, checkbox
     * and OK-button states. When updatePayed is true it also overwrites payin with that total.
     */
    private void updateInvoices(boolean updatePayed) {
	double amount = 0;
	for (Invoice i : selected) {
	    amount += (i.getToPay() - i.getPayed());
	}

	// Rounding to two decimals lets sums such as 0.1 + 0.2 (0.30000000000000004) compare equal to
	// a typed "0,30".
	amount = Util.round(amount, 2);

	// String.format uses the default locale, so the decimal separator follows the platform
	// settings.
	totalCost.setText(String.format("%.2f", amount));

	// Setting the text fires payin's modify listener synchronously, which reparses payed and runs
	// this method again with false before the comparisons below.
	if (updatePayed)
	    payin.setText(String.format("%.2f", amount));

	// Over-payment case: for example, with 150.50 remaining and 200 typed, OK stays disabled until
	// 'allow excess' is checked.
	if (payed > amount && !allowMore.getSelection()) {
	    setErrorMessage(T.T("Din inbetalning är större än summan för alla fakturor du valt. \n"
		+ "Vill du registrera en för stor inbetalning måste du klicka i 'Tillåt att inbetalningen är för stor'"));
	    allowMore.setEnabled(true);
	    allowLess.setEnabled(false);
	    getButton(0).setEnabled(false);
	} else if (payed > amount && allowMore.getSelection()) {
	    setErrorMessage(null);
	    allowLess.setEnabled(false);
	    allowMore.setEnabled(true);
	    getButton(0).setEnabled(true);
	} else if (amount > payed && !allowLess.getSelection()) {
	    setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla fakturor du valt.\n"
		+ "Om du nu vill registrera betalningen på valda fakturor, klicka i 'Tillåt ofärdiga betalningar'"));
	    allowLess.setEnabled(true);
	    allowMore.setEnabled(false);
	    getButton(0).setEnabled(false);
	} else if (amount > payed && allowLess.getSelection()) {
	    allowMore.setEnabled(false);
	    allowLess.setEnabled(true);
	    setErrorMessage(T.T("Du kan betala in den kvarstående delen av betalningarna vid ett senare tillfälle!"));
	    getButton(0).setEnabled(true);
	} else {
	    setErrorMessage(null);
	    allowLess.setEnabled(false);
	    allowMore.setEnabled(false);
	    getButton(0).setEnabled(true);
	    // Reaching here means the amount equals the total. A zero therefore means a zero total,
	    // and validate decides whether paying 0 on already-paid invoices is allowed.
	    if (payed == 0) {
		validate();
	    }
	}
    }

    /**
     * The combo text comes from the enum's own human-readable name.
     */
    private String getMethodName(PaymentMethod p) {
	return p.human();
    }
}
