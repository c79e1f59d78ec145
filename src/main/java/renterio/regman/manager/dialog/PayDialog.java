/*
 * Records a payment against a club's outstanding costs. A checkbox tree shows the receipt
 * hierarchy with cost, discount, already-paid and remaining columns. Checking a row adds all Money
 * leaves under it to the money set; the check and gray marks of the whole tree are then recomputed
 * from that set, and the total is refreshed. The payment field is parsed into payed, and OK is
 * enabled only while payed covers the set's outstanding total. On OK, runTask builds a Payment for
 * the chosen receiver and has each checked leaf row's receipt pay from it, aborting with an
 * exception if any pay call refuses.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.util.Receiver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ReceiptProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.verifiers.VerifyRegexListener;

public class PayDialog extends ActionTitleAreaDialog {
 
    /**
     * Money leaves currently selected; both the tree marks and the total are derived from this set
     * rather than from the tree's own check state.
     */
    private Set<Money> money = new HashSet<Money>();
    /**
     * Re-entry guard for the check listener, held true while it updates the tree.
     */
    private boolean updatingCheckState = false;
    private CheckboxTreeViewer tree;
    private FormattedReceipt receipt;
    private RegClubPostWrapper cpw;
    private ComboViewer payer;
    private Receiver selectedPayer;
    private Text totalCost;
    private Text payin;
    /**
     * Checked tree rows as of the last check change, read by runTask; the array is empty until the
     * user checks something.
     */
    private Object[] selected = new Object[0];
    /**
     * Amount entered in the payment field; it is 0 when the field is empty or holds only a comma.
     */
    private double payed;
    
    /**
     * Table label provider for the receipt tree, where each row is a FormattedReceipt and the
     * columns are name, cost, discount, already paid and remaining.
     */
    private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

        @Override
        public String getText(Object object) {
            FormattedReceipt fr = (FormattedReceipt) object;
            return ReceiptUtil.getDescription(fr.getPivotObject());
        }
        
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(Object object, int column) {
            FormattedReceipt fr = (FormattedReceipt) object;
            // Grouping is done on a clone so the row shown in the tree is not regrouped; the Money
            // and Discount children of the clone then give the cost and discount totals.
            FormattedReceipt clone = fr.clone();
            clone.groupBy(Money.MoneyType.class);
            FormattedReceipt costs = clone.getChild(Money.MoneyType.Money);
            FormattedReceipt discounts = clone.getChild(Money.MoneyType.Discount);
            
            if (column == 0) return ReceiptUtil.getDescription(fr.getPivotObject());
            else if (column == 1) {
                // A row with no cost group shows "0", while a row with no discount group shows an
                // empty cell.
                if (costs == null) return "0";
                return costs.getReceipt().amount() + "";
            } else if (column == 2) {
                if (discounts == null) return "";
                return discounts.getReceipt().amount() + "";
            } else if (column == 3) {
                // Column 3 is the amount already paid; any higher column shows amount minus paid,
                // so 300 with 100 paid shows 200.
                return fr.getReceipt().payed() + "";
            } else return (fr.getReceipt().amount() - fr.getReceipt().payed()) + "";
        }

        @Override public void addListener(ILabelProviderListener listener) {}
        @Override public void dispose() {}
        @Override public boolean isLabelProperty(Object element, String property) {
            return false;
        }
        @Override public void removeListener(ILabelProviderListener listener) {}
        
    };
    
    public PayDialog(FormattedReceipt receipt, RegClubPostWrapper cpw) {
        this.receipt = receipt;
        this.cpw = cpw;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);
        
        ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
        grid.setLayoutData(getBodyGridData());
        {
            ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
            cg.removeMargins();
            cg.removeSpacing();
            
            cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER,
                             false).setText(T.T("Kostnader"));
            tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER | SWT.V_SCROLL, false, 200);
            tree.setContentProvider(new ReceiptProvider(false));
            tree.setLabelProvider(new LabelProviderImpl());
            tree.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    // Skips nested events while the tree is being updated.
                    if (!updatingCheckState) {
                        updatingCheckState = true;
                        FormattedReceipt r = (FormattedReceipt) event.getElement();
                        if (event.getChecked()) {
                            // Checking a parent adds every leaf below it, so a partly selected
                            // parent becomes fully selected; unchecking removes all of them.
                            money.addAll(r.getReceipt().getMoneyLeaves());
                        } else money.removeAll(r.getReceipt().getMoneyLeaves());
                        // Marks are recomputed from the root rather than only the clicked row,
                        // because one change affects that row's ancestors and descendants.
                        updateCheckState(receipt);
                        // Passing true also overwrites the payment field with the new total, so
                        // the amount entered follows the selection.
                        updateMoney(true);
                        // Read after updateCheckState so that grayed parents, which are set
                        // checked, are included.
                        selected = tree.getCheckedElements();
                        updatingCheckState = false;
                    }
                }
            });
            tree.setInput(receipt);
            TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
            tc.setWidth(200); tc.setText(T.T("Namn"));
            tc = new TreeColumn(tree.getTree(), SWT.NONE);
            tc.setWidth(100); tc.setText(T.T("Kostnad"));
            tc = new TreeColumn(tree.getTree(), SWT.NONE);
            tc.setWidth(100); tc.setText(T.T("Rabatt"));
            tc = new TreeColumn(tree.getTree(), SWT.NONE);
            tc.setWidth(100); tc.setText(T.T("Redan betalt"));
            tc = new TreeColumn(tree.getTree(), SWT.NONE);
            tc.setWidth(100); tc.setText(T.T("Summa"));
            tree.getTree().setHeaderVisible(true);
        }
        
        InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
        totalCost = ig.createInputControl(T.T("Total kostnad:"),
                Text.class, SWT.BORDER | SWT.READ_ONLY);
        
        payin = ig.createInputControl(T.T("Storlek p\u00e5 inbetalning:"),
                Text.class, SWT.BORDER);
        // The pattern allows digits, an optional comma and up to two more digits, such as 150,50.
        payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));
        payin.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // An empty field or a bare comma would fail parsing, so both count as zero.
                // Otherwise the comma is turned into a dot before parsing, so 150,5 becomes 150.5.
                if (payin.getText().equals("") || payin.getText().equals(",")) {
                    payed = 0.0;
                } else payed = Double.parseDouble(payin.getText()
                                        .replace(',', '.'));
                // Passing false leaves the field alone, so the text the user is typing is not
                // replaced.
                updateMoney(false); 
            }
        });
        
        payer = ig.createInputViewer(T.T("Inbetalare:"),
                ComboViewer.class, SWT.READ_ONLY);
        payer.setContentProvider(new ListContentProvider());
        payer.setLabelProvider(new NameableLabelProvider("<'name'>", payer));
        payer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Stores the first selected receiver for runTask.
                selectedPayer = (Receiver) ((StructuredSelection) payer
                          .getSelection()).getFirstElement();
            }
        });
        
        getShell().setText(T.T("Ny betalning"));
        setTitle(T.T("Ny betalning"));
        setMessage(T.T("V\u00e4lj vad du vill betala f\u00f6r i " +
                       "listan nedanf\u00f6r. V\u00e4lj sedan vem som ligger " +
                       "bakom inbetalningen.\n" +
                       "Du kan v\u00e4lja mellan dig och alla klubbens kontaktpersoner"));
        return null;
    }

    @Override
    protected boolean doPrepare(int i) {
        if (i == 0) return true;
        return false;
    }

    @Override
    protected void init() {
        Set<Receiver> recvs = cpw.getReceivers();
        payer.setInput(recvs);
        // The first receiver in the set is preselected, so a payer is set before the user touches
        // the combo.
        payer.setSelection(new StructuredSelection(Util.first(recvs)));
        // Expands the tree two levels deep.
        tree.expandToLevel(2);
    }

    @Override
    protected void runTask(ProgressListener pl, int i) {
        // The payment carries the payer's name and e-mail, the club and the entered amount; the
        // registering user comes from the current context and the currency from the club.
        Payment payment = PaymentImpl.construct(selectedPayer.name,
                                                selectedPayer.email, cpw,
                                                payed);
        payment.setRegistratorUser(Context.getContext().getUser());
        payment.setCurrency(cpw.getCurrency());
        for (Object o : selected) {            
            FormattedReceipt fr = (FormattedReceipt) o;
            // Only leaf rows call pay; checked or grayed parent rows in selected are skipped.
            if (fr.isLeaf()) {
                // A refused payment throws, which stops the loop at that row.
                if (!fr.getReceipt().pay(payment))
                    throw new RuntimeException(
                            T.T("Fel i betalning avbryter!"));
            }
        }
    }
    
    /**
     * Sums amount minus paid over every Money in the set, shows the result as the total and, when
     * updatePayed is true, copies it into the payment field. OK stays disabled while the total
     * exceeds the entered amount.
     */
    private void updateMoney(boolean updatePayed) {
        double amount = 0.0;
        for (Money m : money) {
            amount += m.amount() - m.payed();
        }
        totalCost.setText(String.format("%.2f", amount));
        if (updatePayed)
            payin.setText(String.format("%.2f", amount));
        
        // The comparison is in whole cents, so floating-point noise cannot block an exact payment.
        // With outstanding items of 250.10 and 149.90, the total rounds to 40000 cents, and 400,00
        // entered also gives 40000, so OK is enabled.
        if (Math.round(amount * 100) > Math.round(payed * 100)) {
            setErrorMessage(T.T("Du m\u00e5ste betala in mer pengar " +
                    "f\u00f6r att ha r\u00e5d med alla poster du valt"));
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
            setErrorMessage(null);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }
    
    /**
     * Recursively sets each node's marks from the money set. A node is checked when all its leaves
     * are in the set, checked and grayed when only some are, and unchecked when none are. For
     * example, a parent with leaves A and B where only A is selected is shown checked and grayed.
     */
    private void updateCheckState(FormattedReceipt receipt) {
        List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
        // containsAll is true for an empty leaf list, so a node with no Money below it is shown
        // checked and not grayed.
        if (!money.containsAll(leaves)) {
            boolean found = false;
            for (Money m : leaves) {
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
        
        // Children are visited after the node itself, which covers the whole subtree.
        for (FormattedReceipt fr : receipt.getChildren()) {
            updateCheckState(fr);
        }
    }
}
