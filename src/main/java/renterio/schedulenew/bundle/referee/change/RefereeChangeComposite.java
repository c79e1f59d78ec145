/*
 * Shows the referee changes of one edition in a checkable table, with a search box, a checkbox
 * that hides approved changes, a button that approves the checked changes, and a refresh button.
 * The data comes from RefereeChangeImpl.byEdition using the edition of the SelectionHandler, so
 * setSelectionhandler must be called before show() or either button is used. Approving or
 * refreshing reloads the whole list, and the checkbox only re-runs the viewer filters.
 */
package renterio.schedulenew.bundle.referee.change;

import common.T;

import modules.referee.iface.RefereeChange;
import modules.referee.iface.RefereeReview;
import modules.referee.impl.RefereeChangeImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.regman.manager.filters.SearchFilter;

public class RefereeChangeComposite extends ColumnGrid {

  /**
   * Assigned near the end of the constructor, so the listeners created before that point read it
   * only when they fire, which is after construction.
   */
  private RefereeChangeTable    changeViewer;
  /**
   * Field initializers run after the ColumnGrid constructor and before the constructor body, so
   * the header row already exists when the body adds the search control to it.
   */
  private RowGrid               header = createControl(RowGrid.class, SWT.NONE, false);
  private ButtonGrid            buttonHeader;
  private Button                showUnapproved;
  /**
   * Set only through setSelectionhandler and read for its edition on every reload, so it must be
   * set first.
   */
  private SelectionHandler      sh;
  private ImageLinkButton       approveButton;

  public RefereeChangeComposite(Composite parent, int type) {
    super(parent, type);

    SearchFilterControl search = header.createControl(SearchFilterControl.class,
                                                      SWT.NONE,
                                                      false,
                                                      200);

    buttonHeader = header.createControl(ButtonGrid.class, SWT.NONE, true);
    ((GridData) buttonHeader.getLayoutData()).verticalIndent = 6;
    showUnapproved = buttonHeader.createControl(Button.class, SWT.CHECK, false);
    showUnapproved.setText("Visa bara icke godkända");
    // Starts checked, so at first only unapproved changes are listed.
    showUnapproved.setSelection(true);
    showUnapproved.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Refreshing re-runs the approval filter added below, which reads the new checkbox state.
        changeViewer.refresh();
      }
    });
    buttonHeader.createSeparator();
    approveButton = buttonHeader.createControl(ImageLinkButton.class, SWT.NONE, false);
    approveButton.setText(T.T("Godkänn valda byten"));
    // Kept disabled until the check-state listener sees at least one checked row.
    approveButton.setEnabled(false);
    approveButton.setImage("images/silk/accepts.png");
    approveButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        for (Object o : changeViewer.getCheckedElements()) {
          RefereeChange change = (RefereeChange) o;
          // Only unapproved changes are set, so changes that are already approved are not written
          // again.
          if (!change.isApproved()) {
            change.setApproved(true);
          }
        }
        // refresh view
        changeViewer.setInput(RefereeChangeImpl.byEdition(sh.getEdition()));
      }
    });
    buttonHeader.createSeparator();
    ImageLinkButton refreshButton = buttonHeader.createControl(ImageLinkButton.class,
                                                               SWT.NONE,
                                                               false);
    refreshButton.setText(T.T("Uppdatera lista"));
    refreshButton.setImage("images/silk/refresh.png");
    refreshButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // refresh view
        changeViewer.setInput(RefereeChangeImpl.byEdition(sh.getEdition()));
      }
    });

    changeViewer = createViewer(RefereeChangeTable.class, SWT.BORDER | SWT.FULL_SELECTION, true);
    changeViewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {

        // Recomputes from all checked elements on every change, so unchecking the last row
        // disables the button again.
        if (changeViewer.getCheckedElements().length > 0) {
          approveButton.setEnabled(true);
        } else {
          approveButton.setEnabled(false);
        }
      }
    });

    // One filter instance is shared, so search text set on the control applies to this viewer.
    SearchFilter filter = new SearchFilter();
    search.setSearchFilter(filter);
    changeViewer.addFilter(filter);
    search.addViewer(changeViewer);
    changeViewer.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element) {

        RefereeChange rr = (RefereeChange) element;
        // Keeps a row when it is unapproved or when the checkbox is cleared, so checked means only
        // unapproved and unchecked means all rows.
        return !rr.isApproved() || !showUnapproved.getSelection();
      }
    });
    changeViewer.addSelectionChangedListener(new SelectionChangedListener<RefereeReview>() {
      @Override
      public void selectionChanged(RefereeReview object) {
      }
    });
  }

  /**
   * Also hands the handler to the table, which builds its label provider from it, so rows have no
   * text until this is called.
   */
  public void setSelectionhandler(SelectionHandler sh) {
    this.sh = sh;
    changeViewer.setSelectionHandler(sh);
  }

  public void show() {
    changeViewer.setInput(RefereeChangeImpl.byEdition(sh.getEdition()));
  }

}
