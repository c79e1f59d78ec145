/*
 * Accepts a club dragged onto a lodging control. On drop it asks which teams to move with
 * ChooseTeamsToDropDialog, runs the dialog's task and lodges the resulting club at the control's
 * lodging for its edition. dragEnter refuses a drag whose source equals this lodging and
 * highlights the control otherwise.
 */
package renterio.lodging.dnd;

import common.ProgressAdapter;

import modules.common.iface.Entity;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.lodging.LodgingControl;

/**
 * This listener will lodge a dropped {@link LodgingRegClub} at the lodging of a {@link LodgingControl}.
 */
public class LodgingControlDropTargetListener extends DropTargetAdapter {
	private LodgingControl control;
	
	public LodgingControlDropTargetListener(LodgingControl control) {
		this.control = control;
	}

	
	@Override
	public void dragEnter(DropTargetEvent event) {
		super.dragEnter(event);

		// Dropping back onto the lodging the drag came from is refused by setting the drop detail
		// to none.
		if (DNDManager.peekSource().equals(control.getLodging()))
			event.detail = DND.DROP_NONE;
		else
			control.highlight(true);			
		
	}

	@Override
	public void dragLeave(DropTargetEvent event) {
		super.dragLeave(event);
		control.highlight(false);			
	}
	
	@Override
	public void drop(DropTargetEvent event) {
		// The dragged object is taken off DNDManager and cast to a club.
		LodgingEntity<? extends Entity> e = (LodgingEntity<?>)DNDManager.pullDrag();
		ChooseTeamsToDropDialog dialog = new ChooseTeamsToDropDialog((LodgingRegClub)e, control.getLodging(), control.sh);
		
		if (dialog.open() == Window.OK) {
			// The task runs before lodge because getLodgingClub is only set by the task.
			dialog.getTask().run(new ProgressAdapter());
			control.getLodging().lodge(control.getEdition(), dialog.getLodgingClub());
			control.setExpanded(true);
			control.refresh();
			control.highlight(false);
		}
	}
	
}
