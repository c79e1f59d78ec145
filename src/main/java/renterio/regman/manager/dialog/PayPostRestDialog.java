/*
 * Shows a receipt as a tree of check boxes and pays the checked posts from a list of payments.
 * Checking or unchecking a node adds or removes all Money leaves under it in the shared `money`
 * set. Each change then recomputes check and gray marks from the root. It also compares the unpaid
 * sum of `money` with the unused payment total found in `init`, and that comparison decides
 * whether OK is enabled. At step 0, `runTask` walks the snapshot in `selected` and pays each
 * checked leaf. It moves to the next payment whenever a payment refuses.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import renterio.providers.content.ReceiptProvider;

/**
 * Dialog where you choose which receipt posts to pay with the available payments.
 */
public class PayPostRestDialog extends ActionTitleAreaDialog {
	/**
	 * Money leaves currently chosen; being a set, a leaf reached through both a parent and a child
	 * is counted once in the total.
	 */
	private Set<Money> money = new HashSet<Money>();
	/**
	 * Set while the check listener runs, so a nested call of the listener returns at once instead
	 * of changing `money` again.
	 */
	private boolean updatingCheckState = false;
	
	private CheckboxTreeViewer tree;
	
	private FormattedReceipt receipt;
	private Text totalCost;
	private Text payin;
	private Text id;
	
	private RegClubPostWrapper cpw;
	
	/**
	 * Column 0 is the description, 1 the Money-type cost, 2 the Discount-type amount, 3 what is
	 * already paid, and 4 what remains.
	 */
	private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getText(Object element) {
			FormattedReceipt fr = (FormattedReceipt)element;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int column) {
			FormattedReceipt fr = (FormattedReceipt)element;
			
			// `groupBy` runs on a clone rather than on `fr`, which is the element held by the
			// tree.
			FormattedReceipt _clone = fr.clone();
			_clone.groupBy(Money.MoneyType.class); 
			
			FormattedReceipt costs = _clone.getChild(Money.MoneyType.Money);
			FormattedReceipt discounts = _clone.getChild(Money.MoneyType.Discount);
			Context.getContext().getCup();
			
			if (column == 0) {
				return ReceiptUtil.getDescription(fr.getPivotObject());
			} else if (column == 1) {
				// With no Money-type child the cost shows "0", while a missing discount child
				// shows an empty cell.
				if (costs == null)
					return "0";
				else
					return costs.getReceipt().amount() + "";
			} else if (column == 2) {
				if (discounts == null)
					return "";
				else
					return discounts.getReceipt().amount() + "";
			} else if (column == 3) {
				return fr.getReceipt().payed() + "";
			} else {
				// Remaining is amount minus paid, e.g. amount 500 with 200 paid shows 300.
				return (fr.getReceipt().amount() - fr.getReceipt().payed())+"";
			}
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
	 * Snapshot of the checked tree elements, refreshed after each check change; `runTask` pays
	 * only these, so nothing is paid when nothing was checked.
	 */
	private Object[] selected = new Object[0];
	/**
	 * Sum of the unused parts of all payments, set once in `init`.
	 */
	private double payed;
	private Button allowLess;
	private List<Payment> payments;
	public PayPostRestDialog(FormattedReceipt receipt, RegClubPostWrapper cpw, List<Payment> payments) {
		this.receipt = receipt;
		this.cpw = cpw;
		this.payments = payments;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();
		
		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false)
				.setText(T.T("Kostnader"));

		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER | SWT.V_SCROLL, false, 200);
		
		tree.setContentProvider(new ReceiptProvider(false));
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				if (updatingCheckState == true) return;
				updatingCheckState = true;
				FormattedReceipt r = (FormattedReceipt)event.getElement();
				if (event.getChecked()) {
					// Unchecking removes every leaf under the node, including leaves of children
					// that were checked on their own.
					money.addAll(r.getReceipt().getMoneyLeaves());
				} else {
					money.removeAll(r.getReceipt().getMoneyLeaves());
				}
				// Starts from the root because one change alters the marks of ancestors as well as
				// descendants.
				updateCheckState(receipt);
				updateMoney(true);
				selected = tree.getCheckedElements();
				updatingCheckState = false;
			}
		});
		tree.setInput(receipt);

		TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE); 
		tc.setWidth(200);
		tc.setText(T.T("Namn"));
		tc = new  TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Kostnad"));
		tc = new  TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Rabatt"));
		tc = new  TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Redan betalt"));
		tc = new  TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Summa"));
		
		tree.getTree().setHeaderVisible(true);
		
		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		payin = ig.createInputControl(T.T("Storlek på inbetalning:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
		allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
		// Stays disabled until `updateMoney` finds the chosen total larger than the available
		// money.
		allowLess.setEnabled(false);
		// The user setting gives the starting state, and the selection listener below writes each
		// change back to it.
		allowLess.setSelection(Context.getContext().getUser().getSetting("Payments.AllowUnfinished").isTrue());
		
		allowLess.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-evaluates the message and OK button with the new check box state.
				updateMoney(false);
				Context.getContext().getUser().getSetting("Payments.AllowUnfinished").set(allowLess.getSelection()); 
			}
		});
		
		
		getShell().setText(T.T("Betala med rest"));
		setTitle(T.T("Betala med rest"));
		setMessage(T.T("Välj vad du vill betala för i listan nedanför."));
		return null;
	}
	
	/**
	 * Only step 0 is prepared, matching `runTask`, which acts only on step 0.
	 */
	@Override
	protected boolean doPrepare(int step) {
		if (step == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void init() {
		tree.expandToLevel(2);
		
		double amount = 0;
		for (Payment p: payments) {
			// Only the unused part of each payment counts, e.g. 1000 with 400 used plus 200 with
			// none used gives 800.
			amount += p.amount()-p.used();
		}
		
		payin.setText(amount+"");
		payed = amount;
	}

	@Override
	protected void runTask(ProgressListener pl, final int step) {
		if (step != 0) return;
		
		Iterator<Payment> pi = payments.iterator();
		// `payments` must hold at least one element, since `next()` on an empty iterator throws
		// `NoSuchElementException`.
		Payment current = pi.next();
		for (Object o: selected ) {
			FormattedReceipt fr = (FormattedReceipt)o;
			// Only leaves are paid; a parent's mark only mirrors its children.
			if (fr.isLeaf()) {
				// When `pay` returns false, the same leaf is retried with the next payment; once
				// payments run out, the method returns and the remaining selected leaves are left
				// unpaid.
				while (fr.getReceipt().pay(current) == false) {
					if (pi.hasNext()) {
						current = pi.next();
					} else {
						return;
					}
				}
			}

		}
		
	}

	/**
	 * Sums amount minus paid over `money` and picks one of three states. If it exceeds the
	 * available money and unfinished payments are not allowed, OK is disabled. If it exceeds the
	 * money and they are allowed, OK stays enabled with a notice. Otherwise the message is
	 * cleared. E.g. 900 chosen against 800 available with the box off disables OK and enables the
	 * box.
	 */
	private void updateMoney(boolean updatePayed) {
		double amount = 0;
		for (Money m : money) {
			amount += m.amount()-m.payed();
		}
		totalCost.setText(String.format("%.2f", amount));
		
		if (amount > payed && !allowLess.getSelection()) {
			setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla poster du valt"));
			allowLess.setEnabled(true);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else if (amount > payed && allowLess.getSelection()) {
			setErrorMessage(T.T("Du kan betala in resten på betalningarna senare"));
			allowLess.setEnabled(true);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		} else {
			setErrorMessage(null);
			allowLess.setEnabled(false);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}
	
	/**
	 * A node is checked when all its leaves are in `money`, checked and grayed when only some are,
	 * and unchecked when none are. A node with no leaves counts as fully covered, since
	 * `containsAll` of an empty list is true. The method then recurses into each child.
	 */
	private void updateCheckState(FormattedReceipt receipt) {
		List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
		if (money.containsAll(leaves) == false) {
			boolean found = false;
			for (Money m: leaves) {
				if (money.contains(m)) {
					found = true;
					break;
				}
			}
			if (found) {
				tree.setChecked(receipt, true);
				tree.setGrayed(receipt, true);
			} else {
				tree.setChecked(receipt, false);
				tree.setGrayed(receipt, false);
			} 
		} else {
			tree.setChecked(receipt, true);
			tree.setGrayed(receipt, false);
		}
		
		for (FormattedReceipt fr : receipt.getChildren()) {
			updateCheckState(fr);
		}
	}

}
