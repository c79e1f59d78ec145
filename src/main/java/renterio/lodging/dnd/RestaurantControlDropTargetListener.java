/*
 * Accepts a lodging entity dropped on a restaurant control and opens ChooseMealTimesDialog for it.
 * On OK, the dialog's task stores the picked meal times and the control is refreshed,
 * unhighlighted and redrawn. Drags whose source is this same restaurant are refused in dragEnter.
 */
package renterio.lodging.dnd;

import common.ProgressAdapter;

import modules.common.iface.Entity;
import modules.lodging.iface.LodgingEntity;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.lodging.RestaurantControl;

public class RestaurantControlDropTargetListener extends DropTargetAdapter {
	private RestaurantControl control;
	
	public RestaurantControlDropTargetListener(RestaurantControl restaurantControl) {
		this.control = restaurantControl;
	}

	
	@Override
	public void dragEnter(DropTargetEvent event) {
		super.dragEnter(event);
		// A drag whose source is this restaurant is refused by setting the drop detail to none;
		// otherwise the control is highlighted and redrawn.
		if (DNDManager.peekSource().equals(control.getRestaurant()))
			event.detail = DND.DROP_NONE;
		else {
			control.highlight(true);			
			control.redraw();
		}
	}

	@Override
	public void dragLeave(DropTargetEvent event) {
		super.dragLeave(event);
		control.highlight(false);
		control.redraw();
	}
	
	@Override
	public void drop(DropTargetEvent event) {
		LodgingEntity<? extends Entity> e = (LodgingEntity<?>)DNDManager.pullDrag();
		ChooseMealTimesDialog dialog = new ChooseMealTimesDialog(e, control);
		
		if (dialog.open() == Window.OK) {
			// The task's phase 0 issues the shouldEatAt call for each day picked in the dialog.
			dialog.getTask().run(new ProgressAdapter());
			control.refresh();
			control.highlight(false);
			control.redraw();
		}
	}
	
}
