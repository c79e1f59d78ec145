/*
 * Shows a dialog in which the user ticks parts of a formatted receipt tree and enters an amount,
 * then creates a discount for the posts behind the ticked leaves. Ticking or unticking a node adds
 * or removes that receipt's money leaves in the shared `money` set. updateCheckState then rebuilds
 * every node's checked and grayed state from that set, and `selected` keeps the checked elements
 * that getSelectedPosts and getBookingCount read. The spinner and the per-booking checkbox feed
 * updateSum. runTask picks a dynamic or a static discount factory from `perBooking` and registers
 * each selected post id. init sets the tree input, so it relies on createDialogArea having built
 * the tree first.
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
import modules.regman.impl.economy.DynamicValuePostDiscountFactory;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PostDiscountFactory;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.economy.StaticValuePostDiscountFactory;
import modules.regman.wrap.club.RegClubPostWrapper;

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

public class CreateStaticPostDiscountDialog extends ActionTitleAreaDialog {

  private RegClubPostWrapper post;
  private Spinner amountSpinner;
  private CheckboxTreeViewer tree;
  private FormattedReceipt receipt;
  /**
   * Chosen money leaves; the whole tree's check state is rebuilt from this set, and a leaf reached
   * twice is stored once.
   */
  private Set<Money> money = new HashSet<Money>();
  /**
   * Guard that keeps the listener body from running again while it is already updating the tree.
   */
  private boolean updatingCheckState = false;
  /**
   * Snapshot of the checked tree elements, taken after each check change; it starts empty, so both
   * counts start at 0.
   */
  private Object[] selected = new Object[0];
  /**
   * Spinner value, read either per post or per booking depending on `perBooking`.
   */
  private double amount;
  private CLabel count;
  private CLabel sum;
  private RowGrid sumRow;
  private Button perBookingCheckbox;
  /**
   * When true, updateSum counts bookings and runTask builds a DynamicValuePostDiscountFactory
   * instead of a static one.
   */
  protected boolean perBooking;

  public CreateStaticPostDiscountDialog(RegClubPostWrapper post, FormattedReceipt receipt) {
    this.post = post;
    this.receipt = receipt;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
    body.setLayoutData(getBodyGridData());

    ExpandableGroup group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
    group.setText(T.T("Rabatterade delar i anmälan"));
    ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);

    tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER, true, 200);
    tree.setContentProvider(new ReceiptProvider(false));
    tree.setLabelProvider(new StandardLabelProvider() {
      @Override
      public String getText(Object object) {
        FormattedReceipt fr = (FormattedReceipt) object;
        return ReceiptUtil.getDescription(fr.getPivotObject());
      }
    });

    // Ticking a node adds all of its receipt's money leaves to the set and unticking removes them,
    // so a parent toggles everything beneath it.
    tree.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
        if (!updatingCheckState) {
          updatingCheckState = true;
          FormattedReceipt r = (FormattedReceipt) event.getElement();
          if (event.getChecked())
            money.addAll(r.getReceipt().getMoneyLeaves());
          else
            money.removeAll(r.getReceipt().getMoneyLeaves());
          // Rebuilds from the root receipt, not from `r`, so ancestors and siblings of the toggled
          // node also pick up the new state.
          updateCheckState(receipt);
          // Read after the rebuild so that nodes which became checked or grayed are included; the
          // count methods keep only leaves.
          selected = tree.getCheckedElements();
          updateSum();
          updatingCheckState = false;
        }
      }
    });

    group = body.createControl(ExpandableGroup.class, SWT.NONE, false);
    group.setText(T.T("Storlek på rabatten"));
    cg = group.createBody(ColumnGrid.class, SWT.NONE);

    RowGrid row = cg.createControl(RowGrid.class, SWT.NONE, false);
    perBookingCheckbox = row.createControl(Button.class, SWT.CHECK, false);
    perBookingCheckbox.setText(T.T("Sätt rabatt per bokning"));
    perBookingCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        perBooking = perBookingCheckbox.getSelection();
        updateSum();
      }
    });

    // The row reads as amount (currency) x count = sum (currency).
    sumRow = cg.createControl(RowGrid.class, SWT.NONE, false);
    amountSpinner = sumRow.createControl(Spinner.class, SWT.BORDER, false);
    amountSpinner.setMinimum(0);
    // The range is 0 to 1000000 in steps of 10; the int selection is stored in the double
    // `amount`.
    amountSpinner.setMaximum(1000000);
    amountSpinner.setIncrement(10);
    amountSpinner.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        amount = amountSpinner.getSelection();
        updateSum();
      }
    });
    sumRow.createControl(CLabel.class, SWT.NONE, false).setText("("
        + post.getForm().getEdition().getCup().getDefaultCurrency().getCode() + ")");

    sumRow.createControl(CLabel.class, SWT.NONE, false).setText("x");

    count = sumRow.createControl(CLabel.class, SWT.NONE, false);
    count.setText("0");

    sumRow.createControl(CLabel.class, SWT.NONE, false).setText("=");

    sum = sumRow.createControl(CLabel.class, SWT.NONE, false);
    sum.setText("0");

    sumRow.createControl(CLabel.class, SWT.NONE, false).setText("("
        + post.getForm().getEdition().getCup().getDefaultCurrency().getCode() + ")");

    return body;
  }

  /**
   * Sets a three-state check from `money`: all leaves present gives checked, some present gives
   * checked and grayed, none gives unchecked; then it recurses into the children. Example: leaves
   * {A, B} with money {A} gives checked and grayed. A receipt with no leaves counts as containing
   * all of them, so it shows checked.
   */
  private void updateCheckState(FormattedReceipt receipt) {
    List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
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
    for (FormattedReceipt fr : receipt.getChildren())
      updateCheckState(fr);
  }

  /**
   * Example: amount 100 with 3 selected posts shows count "3" and sum "300.0"; the product is a
   * double, so the text keeps a decimal part.
   */
  private void updateSum() {
    if (perBooking) {
      count.setText(getBookingCount() + " bokningar");
      sum.setText((amount * getBookingCount()) + "");
    } else {
      count.setText(getSelectedPosts().size() + "");
      sum.setText((amount * getSelectedPosts().size()) + "");
    }
    sumRow.layout();
  }

  /**
   * Only leaf receipts are read, so a checked or grayed parent adds nothing by itself. The set
   * counts a post reached from several leaves only once. Money that is not a MoneyImpl is skipped.
   */
  private List<Post> getSelectedPosts() {
    Set<Post> posts = new HashSet<Post>();
    for (Object o : this.selected) {
      FormattedReceipt fr = (FormattedReceipt) o;
      if (fr.isLeaf()) {
        for (Money m : fr.getReceipt().getMoneyLeaves()) {
          if (m instanceof MoneyImpl) {
            posts.add(((MoneyImpl) m).getPost());
          }
        }
      }
    }
    return new ArrayList<>(posts);
  }

  /**
   * Adds count() of every MoneyImpl on checked leaves; unlike getSelectedPosts, this does not
   * deduplicate.
   */
  private int getBookingCount() {
    int bookings = 0;
    for (Object o : this.selected) {
      FormattedReceipt fr = (FormattedReceipt) o;
      if (fr.isLeaf()) {
        for (Money m : fr.getReceipt().getMoneyLeaves()) {
          if (m instanceof MoneyImpl) {
            bookings += m.count();
          }
        }
      }
    }
    return bookings;
  }

  @Override
  protected boolean doPrepare(int step) {
    // Step 0 is the only prepared action.
    return step == 0;
  }

  @Override
  protected void init() {
    // Set here because init runs after the widgets exist; expandToLevel(2) shows the root and its
    // direct children.
    tree.setInput(receipt);
    tree.refresh();
    tree.expandToLevel(2);

    getShell().setText(T.T("Lägg till rabatt"));
    setTitle(T.T("Lägg till rabatt"));
    setMessage(T
        .T("Lägg till en ny fast rabatt till delar av den valda anmälningen.\n"
            + "Om rabatten överstiger värdet på någon av de valda posterna räknas den automatiskt ner"));
  }

  @Override
  protected void runTask(ProgressListener progressListener, int step) {
    PostDiscountFactory discount;
    if (perBooking) {
      discount = EntityFactory.construct(DynamicValuePostDiscountFactory.class, post);
    } else {
      discount = EntityFactory.construct(StaticValuePostDiscountFactory.class, post);
    }
    // The amount is set before the ids are added; with nothing selected, the discount gets the
    // amount and no entity ids.
    discount.setAmount(amount);
    for (Post p : getSelectedPosts()) {
      discount.addEntityId(p.getId());
    }
  }

}
