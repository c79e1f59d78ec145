/*
 * Creates a new league in the selection's local category. fire() opens a CreateLeagueDialog, stops
 * with false unless it returns 0 (OK), then starts the task with a ProgressAdapter and returns its
 * result.
 */
package renterio.cup.league.actions;

import common.ProgressAdapter;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.CreateLeagueDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class CreateLeagueAction extends TransAction
{
    public CreateLeagueAction( SelectionHandler sh )
    {
        super(sh);
    }

    @Override
    public boolean fire()
    {
        ActionTitleAreaDialog dialog = new CreateLeagueDialog(sh.getLocalCategory());
        if( dialog.open() != 0 ) return false;
        dialog.getTask().start(new ProgressAdapter());
        return dialog.getTask().getResult();
    }
}

// vim: set ts=5 sw=5:
