/*
 * Generates leagues for the selection's local category. A GenerateLeaguesDialog must return 0
 * (OK). Its task then runs inside a ProgressDialog (opened, then run), and the task's result is
 * returned.
 */
package renterio.cup.league.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.GenerateLeaguesDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class GenerateLeaguesAction extends TransAction
{
    public GenerateLeaguesAction( SelectionHandler sh )
    {
        super(sh);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new GenerateLeaguesDialog(sh.getLocalCategory());
        if( dialog.open() != 0 ) return false;
        ProgressDialog pd = new ProgressDialog(dialog.getTask());
        pd.open();
        pd.run();
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
