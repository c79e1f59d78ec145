/*
 * Extends the conference drag source so that dragging rows from a league table also tells the
 * owning stage tab about the drag. The inherited handling always runs first, and the tab is told
 * of a start only when that handling left the drag allowed.
 */
package renterio.cup.league.dnd;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.cup.LotPart;
import renterio.cup.conference.dnd.ConferenceControlDragSourceListener;
import renterio.cup.league.LeagueControl;
import renterio.cup.league.LeagueStageTab;

public class LeagueControlDragSourceListener extends ConferenceControlDragSourceListener {
	private LeagueStageTab leagueStageTab;
	private LeagueControl leagueControl;
	
	public LeagueControlDragSourceListener(CheckboxTableViewer viewer, LeagueStageTab leagueStageTab, LeagueControl leagueControl) {
		// No lot part is passed, and the cast selects the superclass constructor that takes a
		// LotPart.
		super(viewer, (LotPart) null);
		this.leagueStageTab = leagueStageTab;
		this.leagueControl = leagueControl;
	}
	
	public void dragFinished(DragSourceEvent event) {
		super.dragFinished(event);
		leagueStageTab.endDrag();
	}
	
	public void dragStart(DragSourceEvent event) {
		super.dragStart(event);
		if (event.doit)
			leagueStageTab.startDrag(leagueControl);
	}
}
