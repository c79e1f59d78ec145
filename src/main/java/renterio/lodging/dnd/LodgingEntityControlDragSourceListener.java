/*
 * Starts drags from a lodged entity's control, storing the entity in DNDManager with its lodging
 * as the source so drop targets can tell where it came from. When the drag ends, the drag is taken
 * off DNDManager and the control refresh is wrapped in an ASyncRunnable.
 */
package renterio.lodging.dnd;

import common.T;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;
import renterio.async.ASyncRunnable;
import renterio.lodging.LodgingEntityControl;

public class LodgingEntityControlDragSourceListener extends DragSourceAdapter {
	
	private LodgingEntityControl control;
	
	public LodgingEntityControlDragSourceListener(LodgingEntityControl control) {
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
		DNDManager.setDrag(control.getEntity(), control.getLodging());
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		// Only a fixed text travels with the event; the entity goes through DNDManager.
		event.data = T.T("Hejsan");
	}
}
