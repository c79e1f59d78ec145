/*
 * Starts drags of the selected club in a table, but only while the type viewer has a LodgingType
 * selected; the club and that type are stored in DNDManager. When the drag ends, the stored drag
 * is taken off, the table is refreshed and the part's summary is redrawn for the selected type.
 */
package renterio.lodging.dnd;

import common.T;

import modules.lodging.iface.LodgingType;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;
import renterio.lodging.LodgingPart;
import renterio.util.GUI;

public class LodgingDragSourceListener extends DragSourceAdapter {
	private TableViewer club;
	private StructuredViewer type;
	private LodgingPart part;
	
	
	public LodgingDragSourceListener(LodgingPart part, TableViewer club, StructuredViewer type) {
		this.club = club;
		this.type = type;
		this.part = part;
	}
	
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		DNDManager.pullDrag();
		club.refresh();
		part.refreshSummary((LodgingType)GUI.getSelection(type));
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		Object filter = GUI.getSelection(type);

		// Without a LodgingType selected the drag is cancelled, so nothing is stored.
		if (filter instanceof LodgingType)
			DNDManager.setDrag(((IStructuredSelection)club.getSelection()).getFirstElement(), filter);
		else
			event.doit = false;
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		// The event carries only a fixed translated text; drop targets get the dragged object from
		// DNDManager.
		event.data = T.T("Hejsan"); //$NON-NLS-1$
	}
}
