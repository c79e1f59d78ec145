/*
 * Payment-account page. A checkbox asks for a new managed account, and a search field looks up
 * existing live-mode accounts by name and lists each one's name, id and status. The checkbox and
 * the table selection exclude each other. Ticking the box clears the wizard's account and the
 * table selection, while picking a row stores it on the wizard and unticks the box. The chapter's
 * summary reads whatever account the wizard ends up holding.
 */
package renterio.wizard.newedition.basic;

import common.T;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.CollectionContentProvider;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.CreateBasicEditionWizard;

public class BasicManagedAccountPage extends WizardPage {

  private CreateBasicEditionWizard wizard;

  private Text name;

  private Text searchText;

  private TableViewer accountViewer;

  public BasicManagedAccountPage(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
  }

  @Override
  public void init() {}

  @Override
  public boolean leave() {
    return run();
  }

  @Override
  public boolean run() {
    return true;
  }

  @Override
  public String getTipText() {
    return T.T("");
  }

  @Override
  public String getLabel() {
    return T.T("Sök efter förening");
  }

  @Override
  public Control createControl(Group g) {
    ColumnGrid grid = g.createBody(ColumnGrid.class, SWT.NONE);

    Button b = grid.createControl(Button.class, SWT.CHECK, false);
    b.setText("Skapa nytt managed account");
    b.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only ticking acts. Unticking leaves the wizard unchanged, so no account is set until a
        // row is picked.
        if (b.getSelection()) {
          wizard.setManagedAccount(null);
          // An empty StructuredSelection removes any highlighted row, so the table does not show
          // an account the wizard no longer holds.
          accountViewer.setSelection(new StructuredSelection());
        }
      }
    });

    InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
    searchText = ig.createInputControl(T.T("Sök efter (1h cash):"), Text.class, SWT.SEARCH);
    searchText.setMessage(T.T("Namn"));
    // Both this listener and the checkbox one refer to accountViewer, which is assigned below;
    // they only run once createControl has returned.
    searchText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent arg0) {
        String search = searchText.getText();
        search = search.trim();
        // Only search once more than three characters have been entered
        if (search.length() > 3) {
          String name = search;
          // The search always targets live mode, the same mode the chapter uses for its summary.
          List<StripeManagedAccount> entries = StripeManager.me().searchForManagedAccount(StripeMode.live, name);
          accountViewer.setInput(entries);
        } else {
          accountViewer.setInput(Collections.EMPTY_LIST);
        }
      }
    });

    accountViewer = grid.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 350);
    accountViewer.setContentProvider(new CollectionContentProvider());
    accountViewer.setLabelProvider(new LabelProviderImpl());
    accountViewer.addSelectionChangedListener(new SelectionChangedListener<StripeManagedAccount>() {
      @Override
      public void selectionChanged(StripeManagedAccount object) {
        wizard.setManagedAccount(object);
        // Only a real row choice unticks the box. If a cleared selection, such as the one set by
        // the checkbox handler, arrives here as null, the box stays ticked.
        if (object != null) {
          b.setSelection(false);
        }
      }
    });

    // The three columns are created in the order the label provider indexes them: 0 is the name, 1
    // the id and 2 the status.
    TableColumn col = new TableColumn(accountViewer.getTable(), SWT.LEFT);
    col.setText(T.T("Namn"));
    col.setWidth(150);

    col = new TableColumn(accountViewer.getTable(), SWT.LEFT);
    col.setText(T.T("ID"));
    col.setWidth(150);

    col = new TableColumn(accountViewer.getTable(), SWT.LEFT);
    col.setText(T.T("Status"));
    col.setWidth(150);

    accountViewer.getTable().setHeaderVisible(true);

    return grid;
  }

  private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      StripeManagedAccount oe = (StripeManagedAccount) element;
      if (columnIndex == 0) {
        return oe.name;
      } else if (columnIndex == 1) {
        return oe.id;
      } else if (columnIndex == 2) {
        // Concatenating with an empty string turns any status value into text, giving "null" when
        // status is null.
        return "" + oe.status;
      } else {
        return "";
      }
    }
  }

  @Override
  public boolean isHidden() {
    return false;
  }
}
