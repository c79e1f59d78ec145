/*
 * Takes a dropped team into the team slot under the cursor. The team can come from a playoff tree
 * node or from another slot table, and in both cases the slot ends up locked and checked. A
 * playoff node's team replaces the slot's team, which is handed back to the PlayoffControl. A
 * plain team displaces the slot's team, which is parked again in DNDManager for the source's
 * dragFinished to pick up. The same guard runs on enter, over and accept.
 */
package renterio.cup.conference.dnd;

import modules.common.iface.Entity;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.TeamSlot;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.SelectionHandler;
import renterio.cup.LotPart;
import renterio.cup.conference.ConferenceControl;
import renterio.cup.playoff.PlayoffControl;
import renterio.cup.playoff.tree.TreeNode;

/**
 * Drop target for a team table. dragEnter, dragOver and dropAccept refuse the drop unless the
 * parked drag object is a BaseTeam or a TreeNode holding a BaseTeam.
 */
public class ConferenceControlDropTargetListener extends DropTargetAdapter {

	/**
	 * Null when built from a viewer and LotPart, which skips the check marks and the match-count
	 * refresh.
	 */
	private ConferenceControl cc;
	private ColumnViewer viewer;
	private LotPart pp;

	public ConferenceControlDropTargetListener(ConferenceControl cc){
		this.cc = cc;
		this.viewer = cc.getTeamTable();
		this.pp = cc.pp;
	}

	public ConferenceControlDropTargetListener(ColumnViewer viewer, LotPart pp){
		this.viewer = viewer;
		this.pp = pp;
	}

   public void drop(DropTargetEvent event){
	   // Drops outside any table row are ignored.
	   if(event.item != null){
		   Object source = DNDManager.peekSource();
		   Object object = DNDManager.pullDrag();
		   if(object instanceof TreeNode){
			   TreeNode node = (TreeNode)object;
			   Entity nodeEntity = node.getEntity();
			   if(nodeEntity instanceof BaseTeam){
				   BaseTeam drag = (BaseTeam)nodeEntity;
				   // A TreeNode drag is taken to come from a PlayoffControl, and the drag source
				   // is cast accordingly.
				   PlayoffControl control = (PlayoffControl)source;
				   TeamSlot tS = (TeamSlot)event.item.getData();
				   BaseTeam t = tS.getTeam();
				   // An occupied slot is emptied first, and its team goes to the playoff control
				   // wrapped in a new TreeNode together with the dragged node; the dragged node is
				   // then passed to alter on its own in both branches.
				   if(t != null){
					   tS.setTeam(null);
					   control.alter(new TreeNode(t, new SelectionHandler()), node, false);
					   control.alter(node, null, true);
				   }
				   else{
					   control.alter(node, null, true);
				   }
				   tS.setTeam(drag);
				   tS.lock(true);
				   if (cc != null) {
					   cc.getTeamTable().setChecked(tS, true);
				   }
				   if(viewer != null){viewer.update(tS, null);}
				   if (cc != null) {
					   cc.refreshMatchCountGrid();
				   }
			   }
		   }
		   else if(object instanceof BaseTeam){
			   BaseTeam drag = (BaseTeam)object;
			   TeamSlot tS = (TeamSlot)event.item.getData();
			   BaseTeam t = tS.getTeam();
			   tS.setTeam(drag);
			   // Parks the displaced team (null if the slot was empty) with this slot, so that the
			   // source listener's dragFinished can place it back and the two teams swap.
			   DNDManager.setDrag(t, tS);
			   tS.lock(true);
			   if (cc != null) {
					cc.getTeamTable().setChecked(tS, true);
				}
				if(viewer != null){viewer.update(tS, null);}
			   if (cc != null) {
					cc.refreshMatchCountGrid();
				}
				pp.refreshOverview();
		   }
	   }
   }

  public void dropAccept(DropTargetEvent event) {
	refuseUnlessTeam(event);
  }


  public void dragEnter(DropTargetEvent event) {
	refuseUnlessTeam(event);
  }

  public void dragOver(DropTargetEvent event) {
	refuseUnlessTeam(event);
  }

  /** Refuses the drop unless the parked drag object is a BaseTeam or a TreeNode holding one. */
  private static void refuseUnlessTeam(DropTargetEvent event) {
	Object source = DNDManager.peekDrag();
	if(!(source instanceof BaseTeam || (source instanceof TreeNode && ((TreeNode)source).getEntity() instanceof BaseTeam))){
		// Setting both operations and detail to DROP_NONE makes SWT show and treat the location as
		// not droppable.
		event.operations = DND.DROP_NONE;
		event.detail = DND.DROP_NONE;
	}
  }
}
