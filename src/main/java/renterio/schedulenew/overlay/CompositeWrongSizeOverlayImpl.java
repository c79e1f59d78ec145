/*
 * Registers itself as the viewer's wrong-size overlay and, on refresh, rebuilds its children from
 * all arenas of the current edition, loaded in an AsyncTask. Every child is a
 * WrongSizeOverlayImpl, which the casts in startDrag and endDrag rely on. A drag start repaints
 * only if some child reports that it became active, while a drag end always repaints.
 */
package renterio.schedulenew.overlay;

import java.util.List;

import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import renterio.async.AsyncTask;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleEntity;

/**
 * Holds one wrong-size overlay per arena, or per child arena where an arena
 * has children.
 */
public class CompositeWrongSizeOverlayImpl extends CompositeOverlay {
		
	public CompositeWrongSizeOverlayImpl(ScheduleViewer viewer) {
		super(viewer);
		viewer.setWrongSizeOverlay(this);
	}
	
	public void refresh() {
		new AsyncTask() {
			private List<Arena> list;
			@Override
			protected void updateGUI() {
				clear();
				for (Arena a : list) {
					List<ArenaImpl> arenas = a.getChildren(ArenaImpl.class, viewer.getSelectionHandler().getEdition());
					if (arenas.isEmpty()) {
						TimeSpanOverlayImpl overlay = new WrongSizeOverlayImpl(viewer, a);
						addOverlay(overlay);
					} else {
						for (Arena child : arenas) {
							TimeSpanOverlayImpl overlay = new WrongSizeOverlayImpl(viewer, child);
							addOverlay(overlay);
						}
					}
				}
			}
			
			@Override
			protected void runTask() {
				list = ArenaImpl.getAllByEdition(viewer.getSelectionHandler().getEdition());
			}
		}.start();
		// The children are cleared at once when refresh is called, and not only when the task's
		// updateGUI rebuilds them.
		clear();
	}
	
	public void startDrag(ScheduleEntity<?> entity) {
		boolean active = false;
		for (Overlay o : overlays) {
			// The |= operator keeps asking every child even after one has returned true.
			active |= ((WrongSizeOverlayImpl)o).startDrag(entity);
		}
		
		if (active) {
			viewer.repaint();
		}
	}

	public void endDrag() {
		for (Overlay o : overlays) {
			((WrongSizeOverlayImpl)o).endDrag();
		}
		
		viewer.repaint();
	}
}
