/*
 * A dialog that lets the user check entries of a receipt in a checkbox tree and choose how many
 * bookings should be free, then builds a count-based post discount for the wrapped club post. Each
 * check event refills the shared money set from the clicked entry and then repaints the checked
 * and grayed states of the whole tree from that set. The checked elements are stored in the
 * selected array, which drives the booking count label, the error message and the post ids given
 * to the discount. init uses the tree, so it depends on createDialogArea having run first.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.CountPostDiscountFactory;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PostDiscountFactory;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.RowGrid;
import renterio.providers.content.ReceiptProvider;
import renterio.providers.label.StandardLabelProvider;

/**
 * The fields post, receipt, money, selected and count are shared between the tree and spinner
 * listeners and runTask; count starts at 1 to match the spinner minimum.
 */
public class CreateCountPostDiscountDialog extends ActionTitleAreaDialog {
    /** The wrapped post */
    private RegClubPostWrapper post;

    /** The discount count spinner */
    private Spinner countSpinner;

    /** The tree viewer */
    private CheckboxTreeViewer tree;

    /** The receipt */
    private FormattedReceipt receipt;

    /** The money */
    private Set<Money> money = new HashSet<Money>();

    /** Update checkstate */
    private boolean updatingCheckState = false;

    /** The latest selection */
    private Object[] selected = new Object[0];

    /** Count */
    private int count = 1;

    /** Label with total count */
    private CLabel totalCountLabel;

    /**
     * Create a new add discount dialog
     * 
     * @param post
     *            the club post wrapper
     * @param receipt
     *            the receipt to choose posts from
     */
    public CreateCountPostDiscountDialog(RegClubPostWrapper post, FormattedReceipt receipt) {
        // The receipt is only stored here and becomes the tree input in init.
        this.post = post;
        this.receipt = receipt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        /* Body */
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        body.setLayoutData(getBodyGridData());

        ExpandableGroup group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Gratis del i anmälan"));

        ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
        // The trailing arguments are passed straight to createViewer; the tree is created before
        // any listener so they can refer to it.
        tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER, true, 200);
        tree.setContentProvider(new ReceiptProvider(false));
        tree.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object object) {
                FormattedReceipt fr = (FormattedReceipt) object;
                // Every tree element is cast to FormattedReceipt, so the content provider must
                // yield only such nodes.
                return ReceiptUtil.getDescription(fr.getPivotObject());
            }
        });

        // Create filter
        tree.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                FormattedReceipt fr = (FormattedReceipt) element;
                // Entries whose pivot is a team sub-form are hidden along with their whole
                // subtree.
                return !(fr.getPivotObject() instanceof TeamSubFormImpl);
            }
        });

        tree.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Guards against nested handling while the states of the whole tree are being
                // rewritten below.
                if (!updatingCheckState) {
                    updatingCheckState = true;
                    // The set is cleared on every event, so only the money from the clicked entry
                    // survives: checking one entry replaces the earlier choice, and unchecking
                    // leaves the set empty.
                    money.clear();

                    FormattedReceipt r = (FormattedReceipt) event.getElement();
                    handleCheckstateChange(r, event.getChecked());
                    // Starts from the root receipt so that states are recomputed for every node,
                    // not just the clicked one.
                    updateCheckState(receipt);
                    // The snapshot is taken after the states are rewritten; grayed nodes also
                    // count as checked here, but only leaves are used later.
                    selected = tree.getCheckedElements();
                    updateSum();

                    updatingCheckState = false;
                }
            }
        });

        /* Count group */
        group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Antal bokningar som ska vara gratis"));
        cg = group.createBody(ColumnGrid.class, SWT.NONE);
        RowGrid row = cg.createControl(RowGrid.class, SWT.NONE, false);
        countSpinner = row.createControl(Spinner.class, SWT.BORDER, false);
        // A minimum of 1 keeps count positive, so the error check in updateSum always compares at
        // least one booking.
        countSpinner.setMinimum(1);
        countSpinner.setMaximum(1000000);
        countSpinner.setIncrement(1);
        countSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Every spinner change rewrites count and re-runs the same label and error update
                // as a check event.
                count = countSpinner.getSelection();
                updateSum();
            }
        });

        totalCountLabel = row.createControl(CLabel.class, SWT.NONE, false);
        // Starts at zero because nothing is selected until the first check event.
        totalCountLabel.setText(T.T("av totalt X valda bokningar", 0));

        return body;
    }

    /**
     * Add or remove the money of the changed receipt, descending to the first
     * child until a leaf is reached.
     * 
     * @param r
     *            the receipt whose check state changed
     * @param checked
     *            the new check state
     */
    private void handleCheckstateChange(FormattedReceipt r, boolean checked) {
        // The provider set in createDialogArea is a ReceiptProvider, used here to reach visible
        // children.
        ITreeContentProvider cp = (ITreeContentProvider) tree.getContentProvider();

        if (r.isLeaf()) {
            if (checked) {
                // For a leaf, its money leaves go into or out of the shared set according to the
                // new state.
                money.addAll(r.getReceipt().getMoneyLeaves());
            } else {
                money.removeAll(r.getReceipt().getMoneyLeaves());
            }
        } else {
            if (cp.hasChildren(r)) {
                // A non-leaf only passes the state down to its first child, recursing until a leaf
                // is hit; with no children nothing changes.
                handleCheckstateChange((FormattedReceipt) cp.getChildren(r)[0], checked);
            }
        }
    }

    /**
     * Update the checked and grayed state of the receipt and its children.
     * 
     * @param receipt
     *            the receipt to update
     */
    private void updateCheckState(FormattedReceipt receipt) {
        // A node is fully checked when all its money leaves are in the set, grayed and checked
        // when only some are, and unchecked when none are. Example: parent leaves {a,b,c} with set
        // {a,b} gives checked and grayed.
        List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
        if (!money.containsAll(leaves)) {
            boolean found = false;
            for (Money m : leaves) {
                if (money.contains(m)) {
                    found = true;
                    break;
                }
            }

            // found is true only when the set holds at least one but not all of this node's
            // leaves.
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

        // Process children
        for (FormattedReceipt fr : receipt.getChildren()) {
            // Recursion walks the receipt's own children, including nodes hidden by the filter.
            updateCheckState(fr);
        }
    }

    /**
     * Update the booking count label and the error message
     */
    private void updateSum() {
        totalCountLabel.setText(T.T("av totalt X valda bokningar", getBookingCount()));
        // The label text length changes with the count, so the row is laid out again.
        totalCountLabel.getParent().layout();

        // Check if the count exceeds the booking count
        if (count > getBookingCount()) {
            // Example: selected leaves with counts 2 and 3 give 5 bookings; a spinner value of 6
            // shows this message, while 5 or less clears it.
            setErrorMessage(T
                    .T("Du har valt att ge rabatt på fler bokningar än vad som hittintills finns.\nOm laget i framtiden ökar antalet bokningar kommer de få rabatt på dessa."));
        } else {
            setErrorMessage(null);
        }
    }

    /**
     * @return the posts that has been selected in the tree, can be empty
     */
    private List<Post> getSelectedPosts() {
        // A set removes duplicate posts when several money leaves share one post.
        Set<Post> posts = new HashSet<Post>();
        for (Object o : selected) {
            FormattedReceipt fr = (FormattedReceipt) o;
            if (fr.isLeaf()) {
                for (Money m : fr.getReceipt().getMoneyLeaves()) {
                    // Only MoneyImpl leaves carry a post; other money kinds are skipped.
                    if (m instanceof MoneyImpl) {
                        posts.add(((MoneyImpl) m).getPost());
                    }
                }
            }
        }

        return new ArrayList<Post>(posts);
    }

    /**
     * @return the number of selected bookings
     */
    private int getBookingCount() {
        int bookings = 0;
        for (Object o : selected) {
            FormattedReceipt fr = (FormattedReceipt) o;
            if (fr.isLeaf()) {
                for (Money m : fr.getReceipt().getMoneyLeaves()) {
                    if (m instanceof MoneyImpl) {
                        // Bookings are the sum of count() over MoneyImpl leaves of checked leaf
                        // entries, matching the entries used by getSelectedPosts.
                        bookings += m.count();
                    }
                }
            }
        }

        return bookings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean doPrepare(int step) {
        // Only step 0 is prepared, so the dialog runs a single task step.
        return step == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init() {
        // Setting the input here fills the tree; expanding to level 3 shows nested entries without
        // user clicks.
        tree.setInput(receipt);
        tree.refresh();
        tree.expandToLevel(3);

        // Set text
        getShell().setText(T.T("Lägg till rabatt"));
        setTitle(T.T("Lägg till rabatt"));
        setMessage(T.T("Lägg till en ny 100% rabatt på ett fast antal bokningar i en post i anmälan. Välj först en post och därefter antalet bokningar som skall rabatteras"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runTask(ProgressListener pl, int step) {
        // Create a new count discount
        PostDiscountFactory discount = EntityFactory.construct(CountPostDiscountFactory.class, post);
        // An amount of 1.0 together with the count matches the free-of-charge discount the dialog
        // message describes.
        discount.setAmount(1.0);
        discount.setCount(count);

        // Add the ids
        for (Post p : getSelectedPosts()) {
            // Each distinct post behind the checked leaves adds its id; with nothing checked, no
            // ids are added.
            discount.addEntityId(p.getId());
        }
    }
}
