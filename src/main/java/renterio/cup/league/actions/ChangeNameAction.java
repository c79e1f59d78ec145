/*
 * Renames one league: fire() opens a ChangeNameDialog, returns false unless open() gives 0 (the
 * JFace OK code), then starts the dialog's task with a ProgressAdapter and returns the task's
 * result.
 */
package renterio.cup.league.actions;

import common.ProgressAdapter;

import modules.cup.iface.League;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.ChangeNameDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class ChangeNameAction extends LeagueAction
{
    public ChangeNameAction( SelectionHandler sh, League league )
    {
        super(sh,league);
    }
    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new ChangeNameDialog(league);
        if( dialog.open() != 0 ) return false;
        dialog.getTask().start(new ProgressAdapter());
        return dialog.getTask().getResult();
    }
}
