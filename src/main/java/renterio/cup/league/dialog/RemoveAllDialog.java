/*
 * Deletes the divisions the user checks for one category, stage, edition and sub-cup. init fills
 * the checklist and checks every row. doPrepare copies the checked divisions for any button except
 * Cancel. runTask removes them one by one, with one progress step each.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class RemoveAllDialog extends CheckableTitleAreaDialog {

  // ================================================================================
  // Initiation.
  // ================================================================================
  private static final Query query01 = new Query( RemoveAllDialog.class, 1, "SELECT * FROM cm.view_divisions WHERE categoryId=%d AND stageId=%d AND editionId=%d AND subCupId=%d\n" );
  private LocalCategory category;
  private CheckboxTableViewer divisionsTable;
  /**
   * Divisions captured by doPrepare and removed by runTask.
   */
  private Object[] objects;

  public RemoveAllDialog( LocalCategory category ) {
    super( "dialog.league.removeAll", T.T( "Visa inte dialogen igen" ) );
    this.category = category;
  }

  @Override
  public void init() {
    getShell().setText( T.T( "Ta bort divisioner" ) );
    setTitle( T.T( "Ta bort divisioner" ) );
    setMessage( T.T( "Välj vilka divisioner som du vill ta bort" ) );

    // The query-backed content provider fills the table here, and every division starts checked,
    // so by default all are removed.
    divisionsTable.setInput( category );
    divisionsTable.setAllChecked( true );
  }

  @Override
  protected Control createDialogArea( Composite outer ) {
    createTopSeparator( outer );
    Composite parent = new Composite( outer, SWT.NONE );
    FormData data;

    parent.setLayoutData( getBodyGridData() );
    parent.setLayout( new FormLayout() );

    data = new FormData();
    data.top = new FormAttachment( 0, 12 );
    data.left = new FormAttachment( 0, 12 );
    data.bottom = new FormAttachment( 100, -12 );
    data.height = 200;
    data.width = 150;

    // Init divisions table.
    divisionsTable = CheckboxTableViewer.newCheckList( parent, SWT.BORDER );
    divisionsTable.setContentProvider( new EntityProvider<>( Division.class, query01 ) );
    divisionsTable.setLabelProvider( new NameableLabelProvider( "<'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>", divisionsTable ) );
    divisionsTable.getControl().setLayoutData( data );

    data = new FormData();
    data.top = new FormAttachment( 0, 12 );
    data.left = new FormAttachment( divisionsTable.getControl(), 12 );
    data.right = new FormAttachment( 100, -12 );
    data.bottom = new FormAttachment( 100, -12 );

    new Composite( parent, SWT.BORDER ).setLayoutData( data );

    return parent;
  }

  protected Object[] getSelectedDivisions() {
    // When the table was never created, every row matching query01 is returned, with no filtering
    // by the user.
    if (null != divisionsTable) {
      return divisionsTable.getCheckedElements();
    } else {
      // The arguments follow the placeholder order: category id, stage, edition, sub-cup.
      return query01.getEntities( League.class, category.getId(), category.getStage(), category.getEdition(), category.getSubCup() ).toArray();
    }
  }

  @Override
  protected boolean doPrepare( int step ) {
    // Cancel prepares nothing; every other step copies the current selection.
    if (step == CANCEL) {
      return false;
    }

    objects = getSelectedDivisions();

    return true;
  }

  @Override
  protected void runTask( ProgressListener pl, int step ) {
    pl.begin( T.T( "Tar bort divisioner" ), T.T( "Tar bort alla valda divisioner" ), objects.length );
    for (Object d : objects) {
      ((Division) d).remove();
      // One progress unit per removed division, matching the total passed to begin.
      pl.work( 1 );
    }
    pl.end( null );
  }
}
