/*
 * Adds two refreshes to the base drag source for a ConferenceControl: after a drag starts or
 * finishes, it redraws the control's colorer and match-count grid. Built from a viewer and
 * LotPart, it keeps cc null and acts like its base.
 */
package renterio.cup.conference.dnd;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.cup.LotPart;
import renterio.cup.conference.ConferenceControl;

public class ColorerControlDragSourceListener extends ConferenceControlDragSourceListener {

	private ConferenceControl cc;

	public ColorerControlDragSourceListener(ConferenceControl cc) {
		super(cc.getTeamTable(), cc);
		this.cc = cc;
	}

	public ColorerControlDragSourceListener(ColumnViewer teamTable, LotPart pp) {
		super(teamTable, pp);
	}

	public void dragFinished(DragSourceEvent event) {
		super.dragFinished(event);
		if (cc != null) {
			if (cc.getColorer() != null) {
				cc.getColorer().refresh();
			}
			cc.refreshMatchCountGrid();
		}
	}

	public void dragStart(DragSourceEvent event) {
		super.dragStart(event);
		if (cc != null) {
			// The colorer is refreshed only when the base accepted the drag, while the match-count
			// grid is refreshed either way.
			if (event.doit && cc.getColorer() != null) {
				cc.getColorer().refresh();
			}
			cc.refreshMatchCountGrid();
		}
	}
}
