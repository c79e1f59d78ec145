/*
 * Starts dragging a round from a table, but only when changes reports that none of the round's
 * matches are scheduled yet. A round with exactly one match is dragged as a ScheduleMatch; any
 * other round becomes a ScheduleRound that builds its own matches. Either way, the object is
 * registered with the wrong-size overlay and with DNDManager, and GUI.rm refreshes are paused.
 * When the drag finishes, the table is refreshed and refreshes resume at once in a finally block.
 */
package renterio.schedulenew.bundle.cupmanager.dnd;

import common.T;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import modules.cup.iface.Match;
import modules.cup.iface.Round;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.DelayedScheduler;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.util.GUI;

public class RoundDragSourceAdaptor extends DragSourceAdapter {

	/**
	 * Lists a round's matches that are not yet in sched.scheduleentities, in roundRank order.
	 */
	@Cached({ Taints.schedule, Taints.general })
	public final static Query getMatches = new Query(RoundDragSourceAdaptor.class, 4, ""
			+ "SELECT * FROM public.entities, cm.matches \n" + 
			"\tWHERE cm.matches.id = public.entities.id \n" + 
			"\t\tAND cm.matches.roundId = %d \n" + 
			"\t\tAND cm.matches.id NOT IN \n" + 
			"\t\t\t( SELECT entityId FROM sched.scheduleentities)" + 
			"\tORDER BY roundRank \n");

	private TableViewer tv;
	private ScheduleViewer viewer;
	private ScheduleChanges changes;
	private CompositeWrongSizeOverlayImpl wrongSizeOverlay;

	public RoundDragSourceAdaptor(ScheduleChanges changes, ScheduleViewer viewer, TableViewer tv, CompositeWrongSizeOverlayImpl wrongSizeOverlay) { 
		this.changes = changes;
		this.tv = tv;
		this.viewer = viewer;
		this.wrongSizeOverlay = wrongSizeOverlay;
	}
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		try {
			DNDManager.pullDrag();
			tv.refresh(); //Refresh table.
			wrongSizeOverlay.endDrag();
		}
		finally {
			// Make sure to resume 
			Logga.Debug("RunnableMonitor", "RESUME - RoundDragSourceAdaptor");
			GUI.rm.resume();
		}
	}
	
	@Override
	public void dragStart(DragSourceEvent event) {
		if(tv.getSelection().isEmpty()) {
			event.doit = false;
			return;
		}

		event.image = null;
		Round round = (Round)((IStructuredSelection)tv.getSelection()).getFirstElement();
		
		// The pause happens only on this branch, so a cancelled drag, whether from an empty
		// selection or already scheduled matches, never pauses refreshes.
		if(!changes.isMatchesScheduled(round)){
			// Prevent refresh while dragging.
			Logga.Debug("RunnableMonitor", "PAUSE - RoundDragSourceAdaptor");
			GUI.rm.pause();

			// For example, a round with one match is placed like a single match, while a round
			// with three matches is dragged as one ScheduleRound with createMatches building its
			// three children.
			if(round.getMatches().size()==1) {
				ScheduleMatch sm = new ScheduleMatch(round.getMatches().get(0), viewer, true);
				sm.setChanges(changes);
				sm.setScheduler(new DelayedScheduler(changes));
				viewer.remove(sm);
				wrongSizeOverlay.startDrag(sm);
				DNDManager.setDrag(sm,null);
			}
			else {
				ScheduleRound sm = new ScheduleRound(round, viewer, true); 
				sm.setScheduler(new DelayedScheduler(changes));
				sm.setChanges(changes);
				sm.createMatches();
				wrongSizeOverlay.startDrag(sm);
				DNDManager.setDrag(sm,null);
			}
		}
		else {
			// A round with any scheduled match cannot be dragged as a whole.
			event.doit = false;
		}
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = T.T("Hejsan");	
	}
}
