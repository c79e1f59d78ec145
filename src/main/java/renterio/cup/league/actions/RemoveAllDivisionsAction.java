/*
 * Removes every division of the selection's local category. A RemoveAllDialog must return 0 (OK),
 * and its task then runs inside a ProgressDialog, which is opened before run() is called.
 */
package renterio.cup.league.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.RemoveAllDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class RemoveAllDivisionsAction extends TransAction
{
    public RemoveAllDivisionsAction( SelectionHandler sh )
    {
        super(sh);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new RemoveAllDialog(sh.getLocalCategory());
        if( dialog.open() != 0 ) return false;
        ProgressDialog pd = new ProgressDialog(dialog.getTask());
        pd.open();
        pd.run();
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
