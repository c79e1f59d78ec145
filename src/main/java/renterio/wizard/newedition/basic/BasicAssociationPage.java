/*
 * Association search page. Typing in the search field queries the internal association register
 * for the wizard's sport and the cup's nation, and the matches fill a two-column table. Picking a
 * row stores that entry on the shared wizard, where the association chapter reads it for its
 * summary. Beyond its widgets the page keeps no state of its own, and init, leave and run never
 * block moving on.
 */
package renterio.wizard.newedition.basic;

import common.T;

import java.util.Collections;
import java.util.List;

import modules.common.InternalAssociationRegister;
import modules.common.InternalAssociationRegister.InternalAssociationEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

public class BasicAssociationPage extends WizardPage {

  private CreateBasicEditionWizard wizard;

  private Button newEdition;

  private Button oldEdition;

  private Text name;

  private Text searchText;

  private TableViewer postViewer;

  public BasicAssociationPage(CreateBasicEditionWizard wizard) {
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

    InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
    searchText = ig.createInputControl(T.T("Sök efter:"), Text.class, SWT.SEARCH);
    searchText.setMessage(T.T("Namn"));
    // This listener uses postViewer, which is only assigned further down; that works because
    // modify events fire after createControl has returned.
    searchText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent arg0) {
        String search = searchText.getText();
        // Trimming first means surrounding spaces do not count. So "  abc  " stays at three
        // characters and empties the table, while "Kalm" at four characters runs a search.
        search = search.trim();
        // Only search once more than three characters have been entered
        if (search.length() > 3) {
          String name = search;
          List<InternalAssociationEntry> entries = InternalAssociationRegister
              .search(wizard.getSport(), wizard.getCup().getNation(), name);
          postViewer.setInput(entries);
        } else {
          // Short input clears earlier results instead of leaving stale matches in the table.
          postViewer.setInput(Collections.EMPTY_LIST);

        }
      }
    });

    postViewer = grid.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
    postViewer.setContentProvider(new CollectionContentProvider());
    postViewer.setLabelProvider(new LabelProviderImpl());
    // Each selection change goes straight to the wizard with no confirm step, so the last row
    // picked is what the chapter summary shows.
    postViewer.addSelectionChangedListener(new SelectionChangedListener<InternalAssociationEntry>() {
      @Override
      public void selectionChanged(InternalAssociationEntry object) {
        wizard.setAssociation(object);
      }
    });

    // Columns are added in the order the label provider indexes them: 0 is the name and 1 is the
    // city.
    TableColumn col = new TableColumn(postViewer.getTable(), SWT.LEFT);
    col.setText(T.T("Namn"));
    col.setWidth(150);

    col = new TableColumn(postViewer.getTable(), SWT.LEFT);
    col.setText(T.T("Stad"));
    col.setWidth(150);

    postViewer.getTable().setHeaderVisible(true);

    return grid;
  }

  private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      InternalAssociationEntry oe = (InternalAssociationEntry) element;
      // Any index beyond the two defined columns gets an empty string instead of an exception.
      if (columnIndex == 0) {
        return oe.name;
      } else if (columnIndex == 1) {
        return oe.city;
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
