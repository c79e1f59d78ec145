/*
 * Starts drags from an entity shown under a restaurant, storing the entity in DNDManager with its
 * restaurant as the source; LodgingDropTargetListener treats such a source as ending the entity's
 * meal there. When the drag ends, it is taken off DNDManager and the control refresh is wrapped in
 * an ASyncRunnable.
 */
package renterio.lodging.dnd;

import common.T;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;
import renterio.async.ASyncRunnable;
import renterio.lodging.RestaurantLodgingEntityControl;

public class RestaurantEntityControlDragSourceListener extends DragSourceAdapter {
	
	private RestaurantLodgingEntityControl control;
	
	public RestaurantEntityControlDragSourceListener(RestaurantLodgingEntityControl control) {
		this.control = control;
	}
	
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		DNDManager.pullDrag();
		new ASyncRunnable() {
			@Override
			public void run() {
				control.refresh();
			}
		};
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		DNDManager.setDrag(control.getEntity(), control.getRestaurant());
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		// Only a fixed text travels with the event; the entity goes through DNDManager.
		event.data = T.T("Hejsan");
	}
}
