package renterio.cup.playoff.dnd;

import modules.common.iface.Entity;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.cup.playoff.PlayoffControl;
import renterio.cup.playoff.tree.TreeNode;

/**
 * Drops on the playoff canvas outside the nodes. A team dropped on an empty ladder starts the
 * tree; a node of the ladder dropped outside it is taken out of the ladder.
 */
public class InitPlayoffDropSourceListener extends DropTargetAdapter {

	private PlayoffControl control;

	public InitPlayoffDropSourceListener(PlayoffControl control) {
		this.control = control;
	}

	private boolean accepts() {
		Object drag = DNDManager.peekDrag();
		if (drag instanceof TreeNode) {
			return ((TreeNode) drag).getParent() == control;
		}
		return drag instanceof Entity && control.isEmpty();
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		dragOver(event);
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		event.detail = accepts() ? DND.DROP_MOVE : DND.DROP_NONE;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!accepts()) {
			event.detail = DND.DROP_NONE;
			return;
		}
		Object drag = DNDManager.peekDrag();
		TreeNode source = drag instanceof TreeNode ? (TreeNode) drag : new TreeNode((Entity) drag, control.getSelectionHandler());
		control.alter(source, null, true);
		control.refreshProgramPart();
	}
}
