/*
 * Handles drops onto a league table row by swapping teams. The dragged team goes into the row's
 * slot, and the team it displaces is stored back as the current drag together with that slot.
 */
package renterio.cup.league.dnd;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.TeamSlot;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;

public class LeagueControlDropTargetListener extends DropTargetAdapter {
	private CheckboxTableViewer viewer;
	
	public LeagueControlDropTargetListener(CheckboxTableViewer viewer) {
		this.viewer = viewer;
	}

	public void drop(DropTargetEvent event) {
		// Drops that land outside any row do nothing.
		if (event.item != null) {
			// The row's data must be a TeamSlot, or the cast fails.
			TeamSlot slot = (TeamSlot)event.item.getData();
			BaseTeam oldTeam = slot.getTeam();
			slot.setTeam((BaseTeam) DNDManager.pullDrag());
			DNDManager.setDrag(oldTeam, slot);
			slot.lock(true);
			viewer.setChecked(slot, true);
			// A null property list makes JFace refresh the whole row, so the new team shows.
			viewer.update(slot, null);
		}
	}
}
