/*
 * Grows a league by one place with no upper limit, then sets its time alternative again to its
 * current value.
 */
package renterio.cup.league.actions;

import modules.cup.iface.League;

import renterio.SelectionHandler;

public class IncreaseSizeAction extends LeagueAction
{
    public IncreaseSizeAction( SelectionHandler sh, League league )
    {
        super(sh,league);
    }
    @Override
    public boolean fire()
    {
        //
        // Increase size by one!
        //
        league.setSize(league.size()+1);
        league.setTimeAlternative(league.getTimeAlternative()); // refresh
        return true;
    }
}
