/*
 * Common base for actions on a single league. It keeps the league in a protected field, and its
 * own fire() does nothing and returns false.
 */
package renterio.cup.league.actions;

import db.TransAction;

import modules.cup.iface.League;

import renterio.SelectionHandler;

public class LeagueAction extends TransAction
{
    protected League league;

    public LeagueAction( SelectionHandler sh, League league )
    {
        super(sh);
        this.league = league;
    }
    @Override
    protected boolean fire()
    {
        return false;
    }
}
