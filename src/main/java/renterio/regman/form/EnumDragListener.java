/*
 * Drag-source listener for one EnumComponent: at drag start it disables the tile and registers its
 * enum value with DNDManager; if the drag ends other than as a move, it re-enables the tile and
 * re-runs the parent's layout.
 */
package renterio.regman.form;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

import renterio.DNDManager;

public class EnumDragListener implements DragSourceListener {

	private EnumComponent component;
	private Enum part;
	public EnumDragListener(EnumComponent component) {
		this.component = component;
	}
	@Override
	public void dragStart(DragSourceEvent event) {
		part = component.getObject();
		if(component.isEnabled()){
			component.setEnabled(false);
			DNDManager.setDrag(part, component);
		}
	}
	@Override
	public void dragSetData(DragSourceEvent event) {}
	@Override
	public void dragFinished(DragSourceEvent event) {
		IFigure parent = component.getParent();
		// The null check covers a tile that has no parent when the drag ends.
		if(event.detail != DND.DROP_MOVE && parent != null){
			component.setEnabled(true);
			parent.getLayoutManager().layout(parent);
		}
	}
}
