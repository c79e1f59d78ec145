/*
 * Asks the user to confirm deleting one league and removes it on Yes. Only YES_ID is prepared.
 * init sizes the shell and shows the league's name rendered with the cup's division format, which
 * it takes from the selection handler. runTask calls remove on the league.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.League;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionHandler;
import renterio.dialog.CheckableTitleAreaDialog;

public class RemoveDialog extends CheckableTitleAreaDialog {

  // ================================================================================
  // Initiation.
  // ================================================================================
  private League league;
  private SelectionHandler sh;

  public RemoveDialog( SelectionHandler sh, League league ) {
    super( "dialog.league.removeSingle", T.T( "Fråga inte igen" ) );
    this.league = league;
    this.sh = sh;
  }

  @Override
  protected boolean doPrepare( int step ) {
    switch (step) {
      case IDialogConstants.YES_ID:
        // Yes is the only step that returns true; No or any other step returns false.
        return true;
      default:
        return false;
    }
  }

  @Override
  protected void init() {
    // Keeps the current width and fixes the height at 150 pixels.
    getShell().setSize( getShell().getSize().x, 150 );
    getShell().setText( T.T( "Ta bort division" ) );

    // The name is rendered with the cup's simple division format, so the title and message show it
    // the same way.
    setTitle( T.T( "Ta bort X", league.getName().format( sh.getCup().getFormats().format( "<*'division_simple'*>" ) ) ) );
    setMessage( T.T( "Är du helt säker på att du vill ta bort X?", league.getName().format( sh.getCup().getFormats().format( "<*'division_simple'*>" ) ) ) );
  }

  @Override
  protected void createButtonsForButtonBar( Composite parent ) {
    createButton( parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true );
    createButton( parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false );
  }

  @Override
  protected void runTask( ProgressListener pl, int step ) {
    league.remove();
  }
}
