/*
 * Drags a team out of a team-slot table by parking it, together with its slot, in DNDManager.
 * dragStart empties the source slot, and dragFinished puts back whatever is still parked, which
 * can be the team a drop target displaced, so a drop amounts to a swap. dragFinished relies on the
 * slot remembered by dragStart.
 */
package renterio.cup.conference.dnd;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.TeamSlot;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;
import renterio.cup.LotPart;
import renterio.cup.conference.ConferenceControl;

public class ConferenceControlDragSourceListener extends DragSourceAdapter {

	private TeamSlot tS;
	private ColumnViewer ctv;
	/**
	 * Null when built from a viewer and LotPart; the match-count grid is then not refreshed.
	 */
	private ConferenceControl cc;
	private LotPart pp;

	public ConferenceControlDragSourceListener(CheckboxTableViewer ctv, ConferenceControl cc){
		this.ctv = ctv;
		this.cc = cc;
		this.pp = cc.pp;
	}

	public ConferenceControlDragSourceListener(ColumnViewer ctv, LotPart pp){
		this.ctv = ctv;
		this.pp = pp;
	}

	public void dragFinished(DragSourceEvent event) {
		if(DNDManager.hasDrag()){
			// Fills the source slot with the object still parked, then redraws that row and the
			// related views.
			tS.setTeam((BaseTeam)DNDManager.pullDrag());
			ctv.update(tS, null);
			if (cc != null) {
				cc.refreshMatchCountGrid();
			}
			if (pp != null) {
				pp.refreshOverview();
			}
		}
	}


	public void dragStart(DragSourceEvent event) {
		// Only the first selected slot is dragged; an empty selection or an empty slot cancels the
		// drag.
		tS = (TeamSlot)((IStructuredSelection)ctv.getSelection()).getFirstElement();
		if(tS == null || tS.getTeam() == null){
			event.doit = false;
		}
		else{
			event.doit = true;
			System.out.println(tS.getTeam());
			DNDManager.setDrag(tS.getTeam(), tS);
			tS.setTeam(null);
			// The emptied slot is unlocked and, in a checkbox table, unchecked.
			tS.lock(false);
			if(ctv instanceof CheckboxTableViewer){
				((CheckboxTableViewer)ctv).setChecked(tS, false);
			}

			ctv.update(tS, null);
		}
	}

	public void dragSetData(DragSourceEvent event){
		// The real payload travels through DNDManager; this fixed string only gives the SWT
		// transfer some data.
		event.data = "Hejsan";
	}
}
