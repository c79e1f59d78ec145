/*
 * A dialog where the user checks invoices in a tree, picks a write-off payment method and enters
 * an amount, then records one payment against the checked invoices. Checking or unchecking an
 * invoice updates the shared `selected` list and recomputes the outstanding total, which is copied
 * into the amount field. The field's modify listener parses the text into `payed`.
 * `updateInvoices` and `validate` then enable or disable button 0 and set the dialog message.
 * `runTask` builds a Payment from `payed`, the chosen method, the optional context and the
 * construction-time date, and applies it to `selected`; the widgets must exist before
 * `updateInvoices` or `validate` run.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentContext;
import modules.regman.iface.economy.Payment.PaymentMethod;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;

public class WriteOffInvoicesDialog extends ActionTitleAreaDialog {
	/**
	 * Maps columns to text: 0 invoice number, 1 date, 2 due date, 3 already paid, 4 total price,
	 * and any other column the remaining amount. Money is formatted in the club's currency, and
	 * any exception yields a fixed placeholder string instead of propagating.
	 */
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object object, int arg1) {
			return null;
		}

		@Override
		public String getText(Object object) {
			// Single-text requests fall back to column 0, so they show the invoice number.
			return getColumnText(object, 0);
		}

		@Override
		public String getColumnText(Object object, int column) {
			try {
				System.out.println("LABELPROVIDER COLUMN "+column);
				Invoice i = (Invoice) object;

				if (column == 0)
					return ""+((Invoice)object).getInvoiceNr();

				if (column == 1)
					return T.date_12jul2015(i.getDate());
				if (column == 2)
					return T.date_12jul2015(i.getDueDate());
				if (column == 3)
					return ""+T.money(i.getPayed(), cpw.getJavaCurrency());
				if (column == 4)
					return ""+T.money(i.getToPay(), cpw.getJavaCurrency());
				// Remaining amount is toPay minus payed, e.g. 500 total with 200 paid shows 300.
				return ""+T.money(i.getToPay()-i.getPayed(), cpw.getJavaCurrency());

			}
			catch (Exception e) {
				e.printStackTrace();
				return "krash";
			}
		}

		@Override
		public void addListener(ILabelProviderListener arg0) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object arg0, String arg1) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener arg0) {
		}

	}

	private CheckboxTreeViewer tree;
	private RegClubPostWrapper cpw;

	private Text totalCost;
	private Text payin;

	/**
	 * Holds the checked invoices; after each check change it is rebuilt from the tree's checked
	 * elements, and both validation and the final payment read it.
	 */
	private List<Invoice> selected = new ArrayList<>();
	private List<Invoice> invoices = new ArrayList<>();
	/**
	 * Write-off amount parsed from the amount field; it stays 0 while the field is empty or holds
	 * only a sign or comma.
	 */
	private double payed;
	/**
	 * Taken when the dialog is constructed and used as the payment date in runTask.
	 */
	private Date date = new Date();

	private ComboViewer methodCombo;

	private PaymentMethod method;

	private PaymentContext paymentContext;

	private String getMethodName(PaymentMethod p) {
		return p.human();
	}

	public WriteOffInvoicesDialog(List<Invoice> invoices, RegClubPostWrapper cpw) {
		this.invoices = invoices;
		this.cpw = cpw;
	}

	public WriteOffInvoicesDialog(Invoice invoice, RegClubPostWrapper cpw) {
		// Wraps the single invoice in an immutable one-element list so both constructors share one
		// path.
		this(Collections.singletonList(invoice), cpw);
	}

	/**
	 * Optional; runTask applies it only when it is non-null, so it must be set before the task
	 * runs to have effect.
	 */
	public void setPaymentContext(PaymentContext context) {
		this.paymentContext = context;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();

		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Kostnader"));

		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL, false, 200);
		tree.setContentProvider(new ListContentProvider());
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Invoice i = (Invoice) event.getElement();
				if (event.getChecked())
					selected.add(i);
				else
					selected.remove(i);
				// Passing true overwrites the amount field with the full outstanding total, and
				// the field's modify listener then re-parses it into payed.
				updateInvoices(true);
				
				// Resyncs with the viewer's actual checked state, so repeated add events cannot
				// leave duplicates in the list.
				selected = Util.convertList(Arrays.asList(tree.getCheckedElements()));
				validate();
			}
		});
		TreeColumn tc;
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(200);tc.setText(T.T("Fakturanummer"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(100);tc.setText(T.T("Datum"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(100);tc.setText(T.T("Förfallodatum"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(100);tc.setText(T.T("Redan betalt"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(100);tc.setText(T.T("Totalt Pris"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);tc.setWidth(100);tc.setText(T.T("Kvar att betala"));

		tree.getTree().setHeaderVisible(true);

		tree.setInput(invoices);

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.BORDER|SWT.READ_ONLY);

		methodCombo = ig.createInputViewer(T.T("Betalningssätt:"), ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY);
		methodCombo.setContentProvider(new ArrayContentProvider());
		methodCombo.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				if (object instanceof PaymentMethod) {
					return getMethodName((PaymentMethod)object);
				}
				return object.toString();
			}
		});
		// Only write-off methods are offered; WriteOffManual is preselected below.
		methodCombo.setInput(PaymentMethod.writeOffs());
		methodCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				Object selection = GUI.getSelection(methodCombo);
				if (selection instanceof PaymentMethod)
					method = (PaymentMethod)selection;
				else method = null;
			}
		});
		methodCombo.setSelection(new StructuredSelection(PaymentMethod.WriteOffManual));
		// Sets the field directly, so a method is chosen even if the preceding selection call does
		// not reach the listener.
		method = PaymentMethod.WriteOffManual; 

		payin = ig.createInputControl(T.T("Storlek på avskrivning:"), Text.class, SWT.BORDER);
		// The pattern allows an optional minus, digits, an optional comma and at most two
		// decimals, as in -12,50.
		payin.addVerifyListener(new VerifyRegexListener ("-?\\d*,?\\d?\\d?"));
		payin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Empty text, a lone comma or a lone minus sign counts as 0. The comma becomes a dot
				// before parsing, so "12,5" gives 12.5.
				if ((payin.getText().equals("")) || (payin.getText().equals(",")) || (payin.getText().equals("-")) || (payin.getText().equals("-,")))
					payed = 0;
				else {
					payed = Double.parseDouble(payin.getText().replace(',', '.'));
				}
				// False here so that typing an amount never overwrites what the user is typing.
				updateInvoices(false);
			}
		});

		getShell().setText(T.T("Ny avskrivning"));
		setTitle(T.T("Ny avskrivning"));
		setMessage(T.T("Välj vad du vill skriva av för i listan nedanför."));

		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		// Only button 0, the one the validation logic enables and disables, proceeds to the task.
		if (buttonId == 0)
			return true;
		return false;
	}

	public void validate() {
		if (selected.isEmpty()) {
			getButton(0).setEnabled(false);
			setErrorMessage(T.T("Du måste välja minst en faktura att skriva av!"));
		}
		else {
			// found becomes true if any selected invoice is not fully paid; fully paid means payed
			// equals toPay and toPay is non-zero. A zero write-off is therefore blocked only when
			// every selected invoice is fully paid, e.g. a single invoice with 100 due and 100
			// paid. An invoice with 0 due and 0 paid still counts as unpaid.
			boolean found = false;
			for (Invoice i : selected)
				if (!(i.getPayed() == i.getToPay() && i.getToPay() != 0))
					found = true;
			if (!found && payed == 0) {
				getButton(0).setEnabled(false);
				setErrorMessage(T.T("Det går inte att lägga till en avskrivning på 0 på fakturor som redan är betalda!"));
			}
			else {
				getButton(0).setEnabled(true);
				this.setErrorMessage(null);
			}
		}
	}

	@Override
	protected void init() {
		// Runs once at open, so with nothing checked button 0 starts disabled with the error
		// message shown.
		validate();
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		Payment payment = PaymentImpl.construct("", "", cpw, payed);
		if (paymentContext != null)
			payment.setPaymentContext(paymentContext);
		payment.setRegistratorUser(Context.getContext().getUser());
		payment.setDate(date);
		payment.setCurrency(cpw.getCurrency());
		if (method != null)
			payment.setPaymentMethod(method);
		// The single payment of payed is applied to all checked invoices together.
		payment.pay(selected);
	}

	/**
	 * Sums toPay minus payed over the selected invoices, rounds to two decimals and shows the
	 * result in the total field. It then compares the entered amount with that total. For
	 * remaining amounts of 300 and 150.5 the total is 450.50: entering 500 disables button 0,
	 * entering 200 keeps it enabled with a partial-payment note, and an exact match clears the
	 * message. When the exact match is 0, validate runs to catch an empty selection or fully paid
	 * invoices.
	 */
	private void updateInvoices(boolean updatePayed) {
		double amount = 0;
		for (Invoice i : selected)
			amount+= i.getToPay()-i.getPayed();
		amount = Util.round(amount, 2);

		totalCost.setText(String.format("%.2f", amount));

		if (updatePayed)
			payin.setText(String.format("%.2f", amount));

		if (payed > amount) {
			setErrorMessage(T.T("Din avskrivning är större än summan för alla fakturor du valt."));
			getButton(0).setEnabled(false);
		}
		else if (amount > payed) {
			setErrorMessage(T.T("Du kan betala in den kvarstående delen av fakturorna vid ett senare tillfälle!"));
			getButton(0).setEnabled(!selected.isEmpty());
		}
		else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
			if (payed == 0)
				validate();
		}
	}
}
