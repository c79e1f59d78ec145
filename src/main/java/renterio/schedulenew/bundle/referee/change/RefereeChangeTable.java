/*
 * Defines a checkbox table of referee changes with ten fixed-width columns, from match number
 * through old and new referee to an approval mark. Columns get their index from creation order,
 * and the label provider built in setSelectionHandler gives one pattern per index, so the patterns
 * and the index checks in getObject and doGetColumnImage must follow that order. Position and old
 * referee are resolved in code instead of through a pattern, and the approval and review icons
 * come from doGetColumnImage.
 */
package renterio.schedulenew.bundle.referee.change;

import common.T;

import modules.referee.iface.RefereeChange;
import modules.referee.impl.RefereeReviewImpl;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import renterio.SelectionHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class RefereeChangeTable extends CheckboxTableViewer {

  /**
   * Created in a field initializer, which runs after super has created the table, so getTable()
   * already exists here.
   */
  private TableColumn matchNumberColumn = new TableColumn(getTable(), SWT.NONE);
  private TableColumn dayColumn;
  private TableColumn timeColumn;
  private TableColumn arenaColumn;
  private TableColumn createdColumn;
  private TableColumn signatureColumn;
  private TableColumn positionColumn;
  private TableColumn oldRefereeColumn;
  private TableColumn newRefereeColumn;

  private TableColumn approvedColumn;

  public RefereeChangeTable(Composite parent, int style) {
    // SWT.CHECK is always added to the caller's style so the viewer gets its checkbox column.
    super(new Table(parent, SWT.CHECK | style));

    matchNumberColumn.setText(T.T("Matchnr"));
    matchNumberColumn.setWidth(100);
    matchNumberColumn.setResizable(false);
    dayColumn = new TableColumn(getTable(), SWT.NONE);
    dayColumn.setText(T.T("Dag"));
    dayColumn.setWidth(90);
    dayColumn.setResizable(false);
    timeColumn = new TableColumn(getTable(), SWT.NONE);
    timeColumn.setText(T.T("Tid"));
    timeColumn.setWidth(50);
    timeColumn.setResizable(false);
    arenaColumn = new TableColumn(getTable(), SWT.NONE);
    arenaColumn.setText(T.T("Plats"));
    arenaColumn.setWidth(100);
    arenaColumn.setResizable(false);
    createdColumn = new TableColumn(getTable(), SWT.NONE);
    createdColumn.setText(T.T("Skapades"));
    createdColumn.setWidth(100);
    createdColumn.setResizable(false);
    signatureColumn = new TableColumn(getTable(), SWT.NONE);
    signatureColumn.setText(T.T("Signatur"));
    signatureColumn.setWidth(100);
    signatureColumn.setResizable(false);
    positionColumn = new TableColumn(getTable(), SWT.NONE);
    positionColumn.setText(T.T("Position"));
    positionColumn.setWidth(100);
    positionColumn.setResizable(false);
    oldRefereeColumn = new TableColumn(getTable(), SWT.NONE);
    oldRefereeColumn.setText(T.T("Tidigare"));
    oldRefereeColumn.setWidth(150);
    oldRefereeColumn.setResizable(false);
    newRefereeColumn = new TableColumn(getTable(), SWT.NONE);
    newRefereeColumn.setText(T.T("Ny domare"));
    newRefereeColumn.setWidth(150);
    newRefereeColumn.setResizable(false);
    approvedColumn = new TableColumn(getTable(), SWT.NONE);
    approvedColumn.setText(T.T("OK"));
    approvedColumn.setWidth(40);
    approvedColumn.setResizable(false);
    getTable().setHeaderVisible(true);
    // Only the content provider is set here; labels wait for setSelectionHandler.
    setContentProvider(new ListContentProvider());

  }

  public void setSelectionHandler(final SelectionHandler sh) {
    // The ten patterns map to columns 0 to 9; the empty patterns at 6 and 9 belong to columns
    // whose value comes from getObject or whose content is only an icon.
    setLabelProvider(new NameableTableLabelProvider(this,
                                                    sh,
                                                    "<'match.nr'>",
                                                    "<'match.date' switch='0=>|<key='match.date' format='fixDate..date(EEEE dd/MM)'>'>",
                                                    "<'match.date' switch='0=>|<key='match.date' format='fixDate..date(HH:mm)'>'>",
                                                    "<*'arena_simple' format='source(match.arena)'*>",
                                                    "<'created' switch='0=>|<key='created' format='fixDate..date(dd/MM HH:mm)'>'>",
                                                    "<'signature'>",
                                                    "", "<'name'> (<'refereeNr'>)",
                                                    "<'newReferee.name'> (<'newReferee.refereeNr'>)",
                                                    "") {
      @Override
      protected Object getObject(Object object, int column) {
        // Column 6 gets the description of the referee position in place of the change itself.
        if (column == 6) {
          RefereeChange r = (RefereeChange) object;
          return r.getRefereePosition().description();
        }
        // Column 7 gets the old referee, so its pattern's name and refereeNr are read from that
        // referee; with no old referee an empty string is passed instead.
        if (column == 7) {
          RefereeChange r = (RefereeChange) object;
          if (r.getOldReferee() == null) {
            return "";
          } else {
            return r.getOldReferee();
          }
        }
        // All other columns evaluate their pattern against the change itself.
        return object;
      }

      @Override
      public Image doGetColumnImage(Object object, int column) {
        if (object instanceof RefereeChange) {
          // Column 9 shows a tick only for approved changes and stays empty otherwise.
          if (column == 9) {
            RefereeChange r = (RefereeChange) object;
            if (r.isApproved()) {
              return GUI.loadImage("images/silk/tick.png", false);
            }
          }
          // Column 7 shows a table icon when a match review exists for the same match, edition and
          // position.
          if (column == 7) {
            RefereeChange r = (RefereeChange) object;
            if (RefereeReviewImpl.hasMatchReview(r.getMatch(),
                                                 r.getEdition(),
                                                 r.getRefereePosition
                                                     ())) {
              return GUI.loadImage("images/silk/table.png", false);
            }
          }
        }
        return null;
      }
    });
  }
}
