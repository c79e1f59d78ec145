/*
 * Removes a league: fire() opens a RemoveDialog with the SelectionHandler and the league, returns
 * false unless it gives 0 (OK), then starts the task with a ProgressAdapter and returns its
 * result.
 */
package renterio.cup.league.actions;

import common.ProgressAdapter;

import modules.cup.iface.League;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.RemoveDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class RemoveAction extends LeagueAction
{
    public RemoveAction( SelectionHandler sh, League league )
    {
        super(sh,league);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new RemoveDialog(sh,league);
        if( dialog.open() != 0 )
            return false;

        dialog.getTask().start(new ProgressAdapter());
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
