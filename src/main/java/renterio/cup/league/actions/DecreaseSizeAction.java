/*
 * Shrinks a league by one place and refreshes its time alternative by setting it again to its
 * current value.
 */
package renterio.cup.league.actions;

import modules.cup.iface.League;

import org.eclipse.swt.widgets.MenuItem;

import renterio.SelectionHandler;

public class DecreaseSizeAction extends LeagueAction
{
    public DecreaseSizeAction( MenuItem control, SelectionHandler sh, League league )
    {
        super(sh,league);
        // The menu item's state is set once, here. For example, size 1 disables it, so the size
        // can't reach 0 through this item, while size 3 enables it and fire() makes it 2.
        if(league.size() <= 1)
            control.setEnabled(false);
        else
            control.setEnabled(true);
    }
    @Override
    public boolean fire()
    {
        //
        // Decrease size by one!
        //
        league.setSize(league.size()-1);
        league.setTimeAlternative(league.getTimeAlternative()); // refresh
        return true;
    }
}
