/*
 * Deals teams out among the leagues of the selection's local category. After the DealTeamsDialog
 * returns 0 (OK), the dialog's task runs inside a ProgressDialog, which is opened before run() is
 * called.
 */
package renterio.cup.league.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.DealTeamsDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class DealTeamsAction extends TransAction
{
    public DealTeamsAction( SelectionHandler sh )
    {
        super(sh);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new DealTeamsDialog(sh.getLocalCategory());
        if( dialog.open() != 0 ) return false;
        ProgressDialog pd = new ProgressDialog( dialog.getTask());
        pd.open();
        pd.run();
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
