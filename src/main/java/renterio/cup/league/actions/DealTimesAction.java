/*
 * Deals times to leagues in the selection's local category. Unlike the other dialogs,
 * DealTimesDialog also gets the SelectionHandler itself. On OK its task runs in a ProgressDialog
 * and the task's result is returned.
 */
package renterio.cup.league.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.DealTimesDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class DealTimesAction extends TransAction
{
    public DealTimesAction( SelectionHandler sh )
    {
        super(sh);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new DealTimesDialog(sh,sh.getLocalCategory());
        if( dialog.open() != 0 ) return false;
        ProgressDialog pd = new ProgressDialog( dialog.getTask());
        pd.open();
        pd.run();
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
