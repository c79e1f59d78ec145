/*
 * Moves a league to the time alternative selected in a viewer. fire() reads the viewer's
 * selection, opens a ChangeTimeDialog for that time and this league, and on OK starts the dialog's
 * task and returns its result.
 */
package renterio.cup.league.actions;

import common.ProgressAdapter;

import modules.cup.iface.League;
import modules.cup.iface.TimeAlternative;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

import renterio.SelectionHandler;
import renterio.cup.league.dialog.ChangeTimeDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class ChangeTimeAction extends LeagueAction
{
    private StructuredViewer viewer;

    public ChangeTimeAction( StructuredViewer viewer, SelectionHandler sh, League league )
    {
        super(sh,league);
        this.viewer = viewer;
    }
    @Override
    public boolean fire()
    {
        // The first selected element is cast straight to TimeAlternative, so the viewer must hold
        // only time alternatives. An empty selection yields null and ends the action with false
        // before any dialog opens.
        TimeAlternative time = (TimeAlternative)((StructuredSelection)viewer.getSelection()).getFirstElement();
        if(time == null) return false;

        ActionTitleAreaDialog dialog = new ChangeTimeDialog(time,league);
        if(dialog.open() != 0 ) return false;
        dialog.getTask().start(new ProgressAdapter());
        return dialog.getTask().getResult();
    }
}
