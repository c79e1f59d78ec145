/*
 * Builds a dialog that takes a percentage and a scope, then creates percent discounts for a post.
 * createDialogArea wires a spinner into the percent field. It also adds two radio buttons that
 * switch useAll and enable the receipt tree, and a checkbox tree whose check events update the
 * money set. updateCheckState then recomputes every node's checked and grayed state from that set,
 * and the checked elements are kept in selected. init must run after createDialogArea because it
 * fills the tree and sets the radio default; runTask reads percent, useAll and selected to create
 * either one whole-post discount or one single-post discount per distinct post.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PercentPostDiscountFactory;
import modules.regman.impl.economy.PercentSinglePostDiscountFactory;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.wrap.PostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.RowGrid;
import renterio.providers.content.ReceiptProvider;
import renterio.providers.label.StandardLabelProvider;

public class CreatePostDiscountDialog extends ActionTitleAreaDialog
{
    private PostWrapper post;
    private Spinner     percentSpinner;
    private Button      all, some;;
    private CheckboxTreeViewer tree;
    private FormattedReceipt receipt;
    /**
     * Money leaves the user has chosen; the tree's check marks are derived from this set, not the
     * other way round.
     */
    private Set<Money> money = new HashSet<>();
    /**
     * Set only while the check listener rewrites the tree's check and gray state.
     */
    private boolean updatingCheckState = false;
    /**
     * Snapshot of checked tree elements taken after each user check event; it stays null until the
     * first one.
     */
    private Object [] selected;
    /**
     * Starts true to match the all radio button that init selects.
     */
    private boolean useAll = true;
    /**
     * Whole-number percent mirrored from the spinner; runTask divides by 100, so 50 becomes 0.5.
     */
    private int     percent;
    
    public CreatePostDiscountDialog(PostWrapper post, FormattedReceipt receipt)
    {
        this.post = post;
        this.receipt = receipt;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        createTopSeparator(parent);
        
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        body.setLayoutData(getBodyGridData());
        
        ExpandableGroup group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Rabatt"));
        
        RowGrid rg = group.createBody(RowGrid.class, SWT.NONE);
        rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Procentandel:"));
        
        this.percentSpinner = rg.createControl(Spinner.class, SWT.BORDER, false, 36);
        this.percentSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event)
            {
                percent = percentSpinner.getSelection();
            }
        });
        // Default of 50 percent, stepping by 5 so the arrows give 45, 50, 55 and so on.
        this.percentSpinner.setSelection(50);
        percentSpinner.setIncrement(5);
        
        rg.createControl(CLabel.class, SWT.NONE, false).setText("%");
        
        group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Poster"));
        
        ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
        this.all = cg.createControl(Button.class, SWT.RADIO, false);
        this.all.setText(T.T("Rabatten avser hela anmälan (inkl ev framtida poster)"));
        this.all.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (all.getSelection())
                {
                    // The tree is disabled because the whole-post branch of runTask ignores any
                    // per-part selection.
                    tree.getControl().setEnabled(false);
                    useAll = true;
                }
            }
        });
        
        this.some = cg.createControl(Button.class, SWT.RADIO, false);
        this.some.setText(T.T("Rabatten avser del(ar) av anmälan:"));
        this.some.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (some.getSelection())
                {
                    tree.getControl().setEnabled(true);
                    useAll = false;
                }
            }
        });
        
        cg = cg.createControl(ColumnGrid.class, SWT.NONE, true);
        cg.removeMargins();
        cg.removeSpacing();
        cg.createControl(CLabel.class, SWT.CENTER, false).setText(T.T("Delar i anmälan:"));
        this.tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER, true, 200);
        this.tree.setContentProvider(new ReceiptProvider(false));
        this.tree.setLabelProvider(new StandardLabelProvider() {

            @Override
            public String getText(Object object)
            {
                FormattedReceipt fr = (FormattedReceipt) object;
                return ReceiptUtil.getDescription(fr.getPivotObject());
            }
        });
        this.tree.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event)
            {
                // Guard against re-entry while the check states are being rewritten below
                if (!updatingCheckState)
                {
                    updatingCheckState = true;
                    
                    // Checking a parent adds all its leaves, so the recomputation below also marks
                    // its descendants; unchecking removes them all again.
                    FormattedReceipt r = (FormattedReceipt) event.getElement();
                    if (event.getChecked())
                        money.addAll(r.getReceipt().getMoneyLeaves());
                    else
                        money.removeAll(r.getReceipt().getMoneyLeaves());
                    
                    // Recomputes from the root receipt field, not from the clicked element, so
                    // ancestors' gray state follows the change too.
                    updateCheckState(receipt);
                    // Includes grayed, partly selected nodes; runTask later keeps only leaves.
                    selected = tree.getCheckedElements();
                    
                    updatingCheckState = false;
                }
            }
        });
        
        return body;
    }
    
    /**
     * Sets a tri-state mark on each node from the money set, then recurses into the children. All
     * leaves in the set gives checked, some gives checked and grayed, and none gives unchecked.
     * Example: leaves {a, b} with money {a} is grayed, and with money {a, b} it is checked. A node
     * with no leaves counts as fully contained, so it is checked.
     */
    private void updateCheckState(FormattedReceipt receipt)
    {
        List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
        
        if (!money.containsAll(leaves))
        {
            // Linear scan for any one leaf in the set, which decides between partial and none.
            boolean found = false;
            
            for (Money m : leaves)
            {
                if (money.contains(m))
                {
                    found = true;
                    break;
                }
            }
            
            if (found)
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
        
        for (FormattedReceipt fr : receipt.getChildren())
            updateCheckState(fr);
    }

    @Override
    protected boolean doPrepare(int step)
    {
        // Single step: only step 0 is reported as prepared.
        return step == 0;
    }

    @Override
    protected void init()
    {
        // Input is set here rather than in createDialogArea; expanding two levels shows the
        // receipt and its first layer of parts.
        this.tree.setInput(receipt);
        this.tree.refresh();
        this.tree.expandToLevel(2);
        
        tree.getControl().setEnabled(false);
        this.all.setSelection(true);
        
        getShell().setText(T.T("Lägg till rabatt"));
        setTitle(T.T("Lägg till rabatt"));
        setMessage(T.T("Lägg till en ny procentuell rabatt till den valda anmälningen"));
    }

    @Override
    protected void runTask(ProgressListener pl, int step)
    {
        if (useAll)
        {
            // One discount object bound to the whole post; the tree state plays no part in this
            // branch.
            PercentPostDiscountFactory ppdf = EntityFactory.construct(PercentPostDiscountFactory.class, post);
            ppdf.setAmount(percent/100.0);
        }
        else
        {
            // Nothing has been checked in the tree
            if (selected == null)
                return;
            
            // A set, so several checked leaves belonging to the same post yield a single discount.
            Set<Post> posts = new HashSet<>();
            for (Object o : selected)
            {
                FormattedReceipt fr = (FormattedReceipt) o;
                
                // Only leaf nodes contribute posts; checked or grayed parent nodes are skipped
                // here.
                if (fr.isLeaf())
                {
                    // Only MoneyImpl instances expose the post they belong to; other Money types
                    // are passed over.
                    for (Money m : fr.getReceipt().getMoneyLeaves())
                    {
                        if (m instanceof MoneyImpl)
                            posts.add(((MoneyImpl) m).getPost());
                    }
                }
            }
            
            for (Post p : posts)
            {
                PercentSinglePostDiscountFactory pspdf = EntityFactory.construct(PercentSinglePostDiscountFactory.class, p);
                pspdf.setAmount(percent/100.0);
            }
        }
    }

}
