/*
 * Resizes one league: fire() opens a ChangeSizeDialog, returns false unless open() gives 0 (OK),
 * then starts the dialog's task with a ProgressAdapter and returns that task's result.
 */
package renterio.cup.league.actions;

import common.ProgressAdapter;

import modules.cup.iface.League;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.ChangeSizeDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class ChangeSizeAction extends LeagueAction
{
    public ChangeSizeAction( SelectionHandler sh, League league )
    {
        super(sh,league);
    }
    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new ChangeSizeDialog(league);
        if(dialog.open() != 0 ) return false;
        dialog.getTask().start(new ProgressAdapter());
        return dialog.getTask().getResult();
    }
}
