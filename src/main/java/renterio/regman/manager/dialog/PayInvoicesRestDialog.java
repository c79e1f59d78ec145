/*
 * Lets the user spread the unspent rest of a set of payments over a chosen group of invoices. The
 * constructor stores the invoices, payments and club wrapper. createDialogArea builds a checkbox
 * table of invoices with read-only totals, and init sums every payment's rest() into payed and
 * shows it. Each check change recomputes the outstanding total of the checked invoices through
 * updateInvoices, which sets the message and enables or disables button 0. runTask then passes the
 * checked invoice list to each payment's pay method.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;

/**
 * Dialog in order to let the administrator pay off several invoices when there's too much/not enough
 * money.
 *
 * He needs to decide on his own what invoices to pay and how much.
 */
public class PayInvoicesRestDialog  extends ActionTitleAreaDialog
{
	/**
	 * Flat table of the invoices list, fed by ListContentProvider; its checked rows are the source
	 * of the selected list.
	 */
	private CheckboxTreeViewer tree;
	private RegClubPostWrapper cpw;

	private Text totalCost;
	private Text payin;
	
	/**
	 * Renders one invoice per row, with the column index choosing the field. Money columns are
	 * formatted in the currency of cpw. Any exception is printed and the cell shows "krash"
	 * instead of breaking the table.
	 */
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider
	{
		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
		
		@Override
		public String getText(Object object)
		{
			return getColumnText(object, 0);
		}

		@Override
		public String getColumnText(Object object, int column)
		{
			try{
				System.out.println("LABELPROVIDER COLUMN " + column);
			Invoice i = (Invoice)object;
			if(column == 0)
				return "" + (((Invoice)object).getInvoiceNr());
			if(column == 1)
			{
				return T.date_12jul2015(i.getDate());
			}
			if(column == 2)
				return T.date_12jul2015(i.getDueDate());
			if(column == 3)
				return "" + T.money(i.getPayed(), cpw.getJavaCurrency());
			if(column == 4)
				return "" + T.money(i.getToPay(), cpw.getJavaCurrency());
			// Column 5, and any higher index, shows what is still owed: getToPay minus getPayed,
			// so 500 to pay with 200 paid shows 300.
			return "" + T.money(i.getToPay() - i.getPayed(), cpw.getJavaCurrency());
			}catch(Exception e){e.printStackTrace();return "krash";}
			
		}

		@Override
		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}


		@Override
		public void addListener(ILabelProviderListener listener) {}

		@Override
		public void dispose() {}

		@Override
		public void removeListener(ILabelProviderListener listener) {}
	};
	
	/**
	 * Invoices currently checked; after every check change this list is rebuilt from the viewer so
	 * it matches what is on screen.
	 */
	private List<Invoice> selected = new ArrayList<Invoice>();
	private List<Invoice> invoices = new ArrayList<Invoice>();
	/**
	 * Budget for the selection: the summed rest of all payments, filled in init and compared
	 * against the selected invoices' outstanding total.
	 */
	private double payed;
	/**
	 * Lets the user accept a selection costing more than payed. Its start value comes from the
	 * user setting Payments.AllowUnfinished, and each toggle is written back to that setting.
	 */
	private Button allowLess;
	private List<Payment> payments;
	
	public PayInvoicesRestDialog(List<Invoice> invoices, List<Payment> payments, RegClubPostWrapper cpw)
	{
		this.invoices = invoices;
		this.payments = payments;
		this.cpw = cpw;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false);
		cg.removeMargins();
		cg.removeSpacing();
		cg.<CLabel>createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Kostnader"));
		
		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER, false, 200);
		tree.setContentProvider(new ListContentProvider());
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener(){

			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// The element is added or removed first so updateInvoices sees the new state. The
				// list is then replaced with the tree's own checked elements.
				Invoice i = (Invoice)event.getElement();
				if(event.getChecked())
					selected.add(i);
				else
				{
					
					selected.remove(i);
				}

				updateInvoices();

				selected = Util.convertList(Arrays.asList(tree.getCheckedElements()));
			}});
		
		TreeColumn tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(200);
		tc.setText(T.T("Fakturanummer"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Datum"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Förfallodatum"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Redan betalt"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Totalt Pris"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Kvar att betala"));
		
		tree.getTree().setHeaderVisible(true);
		tree.setInput(invoices);
		
		InputGrid ig = grid.createControl(InputGrid.class, 0, false);
		totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		
		payin = ig.createInputControl(T.T("Storlek på inbetalning:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		
		// Starts disabled; only updateInvoices enables it, and only when the selection costs more
		// than payed.
		allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
		allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
		allowLess.setEnabled(false);
		allowLess.setSelection(Context.getContext().getUser().getSetting("Payments.AllowUnfinished").isTrue());
		allowLess.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateInvoices();
				Context.getContext().getUser().getSetting("Payments.AllowUnfinished").set(allowLess.getSelection());
			}
		});

		getShell().setText(T.T("Använd överskott"));
		setTitle(T.T("Använd överskott"));
		setMessage(T.T("Använd överskott för att betala av på andra fakturor"));
		return null;
	}

	@Override
	protected boolean doPrepare(int step)
	{
		if(step == 0)
			return true;
		return false;
	}

	@Override
	protected void init()
	{
		// Adds up what each payment has left over, e.g. rests of 100 and 250 give payed 350, which
		// is shown in payin.
		for(Payment p : payments)
			payed += p.rest();
		payin.setText(T.money(payed, cpw.getJavaCurrency()));
	}

	@Override
	protected void runTask(ProgressListener progress, int step)
	{
		// Every payment receives the same selected list; how much each one puts on which invoice
		// is decided inside Payment.pay.
		for(Payment payment : payments)
			payment.pay(selected);
	}
	
	/**
	 * Sums getToPay minus getPayed over the selected invoices and compares that with payed. For
	 * example, outstanding amounts of 300 and 150 give 450 against a payed of 400. With allowLess
	 * unchecked this shows an error, enables allowLess and disables button 0. With allowLess
	 * checked it shows only a note and keeps button 0 enabled. A total at or below payed clears
	 * the message and disables allowLess again.
	 */
	private void updateInvoices()
	{

		double amount = 0;
		for(Invoice i : selected)
			amount += i.getToPay()-i.getPayed();

		totalCost.setText(String.format("%.2f",amount));

		if(amount > payed && !allowLess.getSelection())
		{
			setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla fakturor du valt.\n" +
			"Om du nu vill registrera betalningen på valda fakturor, klicka i 'Tillåt ofärdiga betalningar'"));
			allowLess.setEnabled(true);
			getButton(0).setEnabled(false);
		}
		else if(amount > payed && allowLess.getSelection())
		{
			setErrorMessage(T.T("Du kan betala in den kvarstående delen av betalningarna vid ett senare tillfälle!"));
			allowLess.setEnabled(true);
			getButton(0).setEnabled(true);
		}
		else
		{
			setErrorMessage(null);
			allowLess.setEnabled(false);
			getButton(0).setEnabled(true);
		}
	}

	private String getMethodName(Payment.PaymentMethod method)
	{
		return method.human();
	}
}
