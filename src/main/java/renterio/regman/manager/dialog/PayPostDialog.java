/*
 * Registers a new payment against chosen items of a receipt tree. Checking or unchecking a tree
 * node adds or removes all its money leaves in the shared money set. updateCheckState then derives
 * the checked and grayed state of every node from that set, and updateMoney compares the unpaid
 * total of the set with the entered amount to enable or disable button 0. init fills the payer
 * combo and selects the first receiver, whose listener checks every item and prefills the amount.
 * runTask builds one PaymentImpl from the dialog fields and pays each checked leaf with it.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.util.Receiver;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.ReceiptUtil;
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
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ReceiptProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyRegexListener;

public class PayPostDialog extends ActionTitleAreaDialog
{
	/**
	 * The money leaves currently chosen, and the single source for both check states and totals.
	 * Being a set, a leaf added through both a parent and a child is held once.
	 */
	private Set<Money> money = new HashSet<Money>();

	/**
	 * True while money and the tree's check states are being recomputed. The check listener
	 * returns at once during that time, so it cannot change money in the middle of an update.
	 */
	private boolean updatingCheckState = false;
	private CheckboxTreeViewer tree;
	private FormattedReceipt receipt;
	private RegClubPostWrapper cpw;

	private ComboViewer payer;

	private Text totalCost;
	private Text payin;
	
	/**
	 * Column 0 is the description, 1 the cost, 2 the discount, 3 what is already paid, and 4 or
	 * higher the remainder. Cost and discount come from a clone grouped by MoneyType, so the row's
	 * own node is never regrouped.
	 */
	private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider
	{
		@Override
		public String getText(Object object)
		{
			FormattedReceipt fr = (FormattedReceipt)object;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}
		
		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		@Override
		public String getColumnText(Object object, int column)
		{
			FormattedReceipt fr = (FormattedReceipt)object;
			FormattedReceipt clone = fr.clone();
			clone.groupBy(Money.MoneyType.class);
			
			FormattedReceipt costs = clone.getChild(Money.MoneyType.Money);
			FormattedReceipt discounts = clone.getChild(Money.MoneyType.Discount);
			
			if(column == 0)
				return ReceiptUtil.getDescription(fr.getPivotObject());
			if(column == 1)
			{
				// A node with no Money-type child shows 0 cost. A node with no discount child
				// shows an empty cell.
				if(costs == null)
					return "" + 0;
				return "" + costs.getReceipt().amount();
			}
			if(column == 2)
			{
				if(discounts == null)
					return "";
				return "" + discounts.getReceipt().amount();
			}
			if(column == 3)
				return "" + fr.getReceipt().payed();
			// Remainder is amount minus payed, e.g. 1000 with 400 paid shows 600.
			return "" + (fr.getReceipt().amount() - fr.getReceipt().payed());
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
	 * Snapshot of the checked tree elements, which includes parents and grayed nodes; runTask
	 * skips anything that is not a leaf.
	 */
	private Object[] selected = new Object[0];
	/**
	 * Amount of the new payment as parsed from payin; updateMoney compares the chosen total
	 * against it.
	 */
	private double payed;
	private Button allowLess;
	private DateSelector dateSelector;
	
	/**
	 * Payment date; it is now until the date selector reports a change.
	 */
	private Date date = new Date();
	private ComboViewer methodCombo;

	/**
	 * Stays null while the placeholder entry is selected, and then runTask leaves the payment's
	 * method unset.
	 */
	private Payment.PaymentMethod method;

	/**
	 * Optional; it is applied to the payment only when setPaymentContext was called before
	 * runTask.
	 */
	private Payment.PaymentContext paymentContext;

	private String payerName;

	private String payerEmail;
	
	public PayPostDialog(FormattedReceipt receipt, RegClubPostWrapper cpw)
	{
		this.receipt = receipt;
		this.cpw = cpw;
	}

	public void setPaymentContext(Payment.PaymentContext context)
	{
		this.paymentContext = context;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, 0, false);
		
		payer = ig.createInputViewer(T.T("Inbetalare:"), ComboViewer.class, SWT.READ_ONLY);
		payer.setContentProvider(new CollectionContentProvider());
		
		ReceiverTeamsLabelProvider lp = new ReceiverTeamsLabelProvider();
		payer.setLabelProvider(lp);
		payer.addSelectionChangedListener(new ISelectionChangedListener(){

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Choosing a payer records the name and e-mail, then resets money to every leaf of
				// the receipt. This rechecks the whole tree and writes the full outstanding amount
				// into payin.
				ReceiverTeamsLabelProvider.ReceiverEntry t = (ReceiverTeamsLabelProvider.ReceiverEntry)((StructuredSelection)payer.getSelection()).getFirstElement();
				Receiver r = t.receiver;
				payerName = r.name;
				payerEmail = r.email;
				
				updatingCheckState = true;
				money.clear();
				money.addAll(receipt.getReceipt().getMoneyLeaves());
				updateCheckState(receipt);
				updateMoney(true);
				selected = tree.getCheckedElements();
				updatingCheckState = false;
			}
		});
		
		dateSelector = ig.createInputControl(T.T("Betalningsdatum:"), DateSelector.class, 0);
		dateSelector.addSWTCalendarListener(new SWTCalendarListener(){

			@Override
			public void dateChanged(SWTCalendarEvent event)
			{
				date = event.getCalendar().getTime();
			}});
		
		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false);
		cg.removeMargins();
		cg.removeSpacing();
		cg.<CLabel>createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Kostnader"));
		
		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.V_SCROLL | SWT.BORDER, false, 200);
		tree.setContentProvider(new ReceiptProvider(false));
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener(){

			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				if(updatingCheckState)
					return;
				
				updatingCheckState = true;
				FormattedReceipt r = (FormattedReceipt)event.getElement();
				
				// Checking a node adds all leaves beneath it, and unchecking removes them. Parent
				// states are then derived, so unchecking one of two children leaves the parent
				// grayed.
				if(event.getChecked())
				{
					money.addAll(r.getReceipt().getMoneyLeaves());
				}
				else
				{
					money.removeAll(r.getReceipt().getMoneyLeaves());
				}
				
				updateCheckState(receipt);
				updateMoney(true);
				selected = tree.getCheckedElements();
				updatingCheckState = false;
			}});
		
		tree.setInput(receipt);
		
		TreeColumn tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(200);
		tc.setText(T.T("Namn"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Kostnad"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Rabatt"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Redan betalt"));
		
		tc = new TreeColumn(tree.getTree(), 0);
		tc.setWidth(100);
		tc.setText(T.T("Summa"));
		
		tree.getTree().setHeaderVisible(true);
		
		ig = grid.createControl(InputGrid.class, 0, false);
		totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		
		// ExtraItemProvider puts the "Inte valt" placeholder before the ordinary payment methods.
		// The label provider names methods through getMethodName and shows the placeholder via
		// toString.
		methodCombo = ig.<ComboViewer>createInputViewer(T.T("Betalningssätt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		methodCombo.setContentProvider(new ExtraItemProvider(new ArrayContentProvider())
		{
			@Override
			public Object[] getFirst()
			{
				return new Object[]{T.T("Inte valt")};
			}
		});
		methodCombo.setLabelProvider(new StandardLabelProvider()
		{
			@Override
			public String getText(Object object)
			{
				if(object instanceof Payment.PaymentMethod)
					return getMethodName((Payment.PaymentMethod)object);
				return object.toString();
			}
		});
		
		methodCombo.setInput(Payment.PaymentMethod.ordinary());
		methodCombo.addSelectionChangedListener(new ISelectionChangedListener(){

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				Object selection = GUI.getSelection(methodCombo);
				if(selection instanceof Payment.PaymentMethod)
					method = (Payment.PaymentMethod)selection;
				else
					method = null;
			}});
		
		ViewerHandler.select(methodCombo);

		payin = ig.createInputControl(T.T("Storlek på inbetalning:"), Text.class, SWT.BORDER);
		// Accepts digits with an optional comma and at most two decimals, e.g. "12,5".
		payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));
		payin.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent arg0)
			{
				// An empty field or a lone comma counts as 0. Otherwise the comma becomes a dot
				// before parsing, so "12,5" gives 12.5.
				if(payin.getText().equals("") || payin.getText().equals(","))
					payed = 0;
				else
					payed = Double.parseDouble(payin.getText().replace(',', '.'));
				
				// Passes false so that recalculating does not overwrite the amount being typed.
				updateMoney(false);
			}});
		
		allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
		allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
		allowLess.setEnabled(false);
		// Start value comes from the user setting Payments.AllowUnfinished, and each toggle is
		// saved back to it.
		allowLess.setSelection(Context.getContext().getUser().getSetting("Payments.AllowUnfinished").isTrue());
		allowLess.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateMoney(false);
				Context.getContext().getUser().getSetting("Payments.AllowUnfinished").set(allowLess.getSelection());
			}
		});

		getShell().setText(T.T("Ny betalning"));
		setTitle(T.T("Ny betalning"));
		setMessage(T.T("Välj vad du vill betala för i listan nedanför. Välj sedan vem som ligger bakom inbetalningen."));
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
		// Selecting the first receiver fires the payer listener, which checks all items and fills
		// in the amount.
		Collection<ReceiverTeamsLabelProvider.ReceiverEntry> recvs = ReceiverTeamsLabelProvider.getReceivers(cpw);
		payer.setInput(recvs);
		payer.setSelection(new StructuredSelection((Object)Util.first(recvs)));
		
		tree.expandToLevel(2);
	}

	@Override
	protected void runTask(ProgressListener progress, int step)
	{
		Payment payment = PaymentImpl.construct(payerName, payerEmail, cpw, payed);
		if(paymentContext != null)
			payment.setPaymentContext(paymentContext);
		
		payment.setRegistratorUser(Context.getContext().getUser());
		payment.setDate(date);
		payment.setCurrency(cpw.getCurrency());
		
		if(method != null)
			payment.setPaymentMethod(method);
		
		// Only leaves are paid, since checked parents are just groupings. The loop stops at the
		// first leaf whose pay returns false, and later leaves stay unpaid.
		for(Object o : selected)
		{
			FormattedReceipt fr = (FormattedReceipt)o;
			if(!fr.isLeaf())
				continue;
			if(!fr.getReceipt().pay(payment))
				return;
		}
	}
	
	/**
	 * Sums amount minus payed over the chosen leaves and rounds to two decimals. For example,
	 * leaves of 100 with 30 paid and 50 with none paid give 120.00. When updatePayed is true, that
	 * total is also written into payin. The same three-way rule as the invoice dialog then decides
	 * the message, allowLess and button 0.
	 */
	private void updateMoney(boolean updatePayed)
	{
		double amount = 0;
		for(Money m : money)
			amount += m.amount()-m.payed();
		amount = Util.round(amount, 2);

		totalCost.setText(String.format("%.2f",amount));
		if(updatePayed)
			payin.setText(String.format("%.2f", amount));

		if(amount > payed && !allowLess.getSelection())
		{
			setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla poster du valt.\n" +
			"Om du nu vill registrera betalningen på valda poster, klicka i 'Tillåt ofärdiga betalningar'"));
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
	
	/**
	 * Recursive. A node is checked when all its leaves are in money, checked and grayed when only
	 * some are, and unchecked when none are. A node without leaves passes containsAll and is shown
	 * checked and not grayed.
	 */
	private void updateCheckState(FormattedReceipt receipt)
	{
		List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
		if(!money.containsAll(leaves))
		{
			boolean found = false;
			for(Money m : leaves)
			{
				if(money.contains(m))
				{
					found = true;
					break;
				}
			}
			
			if(found)
			{
				tree.setChecked(receipt, true);
				tree.setGrayed(receipt, true);
			}
			else
			{
				tree.setChecked(receipt, false);
				tree.setGrayed(receipt, false);
			}
		}
		else
		{
			tree.setChecked(receipt, true);
			tree.setGrayed(receipt, false);
		}
		
		for(FormattedReceipt fr : receipt.getChildren())
			updateCheckState(fr);
	}
	

	/**
	 * Used by the method combo's label provider to display each payment method.
	 */
	private String getMethodName(Payment.PaymentMethod method)
	{
		return method.human();
	}
}
