/*
 * Asks whether a locked league's time may be unlocked, and clears the lock on Yes; DealTimesDialog
 * opens it when a locked league is ticked. Only YES_ID is prepared. init puts the league's name
 * and suffix into the title and message, and runTask calls lock(false).
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.League;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;

public class UnlockLeagueDialog extends CheckableTitleAreaDialog {

  // ================================================================================
  // Initiation.
  // ================================================================================
  private League league;

  public UnlockLeagueDialog( League league ) {
    super( "dialog.league.unlockLeague", T.T( "Fråga inte igen" ) );
    this.league = league;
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
    getShell().setText( T.T( "Lås upp tid" ) );

    // The name and suffix pattern is given directly here, not taken from the cup's formats.
    setTitle( T.T( "Lås upp tid som tillhör X?", league.getName().format( "<'name'> <'suffix'>" ) ) );
    setMessage( T.T( "X har en låst tid. Är du säker på att du vill låsa upp den?", league.getName().format( "<'name'> <'suffix'>" ) ) );
  }

  @Override
  protected void createButtonsForButtonBar( final Composite parent ) {
    createButton( parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true );
    createButton( parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false );
  }

  @Override
  protected void runTask( ProgressListener pl, int step ) {
    league.lock( false );
  }
}
