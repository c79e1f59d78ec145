package renterio.cup.playoff;

import java.util.HashMap;
import java.util.TimerTask;

import org.eclipse.draw2d.geometry.Point;

import renterio.cup.playoff.dnd.timer.AlphaTask;
import renterio.cup.playoff.dnd.timer.MoveTask;
import renterio.cup.playoff.tree.TreeNode;
import renterio.util.GUI;

/**
 * Class keeping track of the anchor points for the tree elements.
 * It also keeps track of the timers moving the nodes and their
 * alpha transparency.
 */
public class AnchorMap extends HashMap<TreeNode, Point> {

	private static final long serialVersionUID = 1L;

	// Store old anchors as well when removing nodes smoothly from ladder.
	private HashMap<TreeNode, Point> oldAnchors;

	// A hashmap of all the timer tasks
	private HashMap<TreeNode, TimerTask> alphaTimerTasks = new HashMap<TreeNode, TimerTask>();
	private HashMap<TreeNode, TimerTask> moveTimerTasks = new HashMap<TreeNode, TimerTask>();

	/**
	 * Constructor.
	 */
	public AnchorMap() {
		super();
		oldAnchors = new HashMap<TreeNode, Point>();
	}

	/**
	 * Save a node's anchor point to old if it wasn't saved already by some
	 * timertask.
	 */
	public void trySaveOldAnchor(TreeNode node) {
		// Keeps only the first saved anchor while it is non-null. If the node has no anchor, null
		// is stored, and a later call saves again.
		if (oldAnchors.get(node) == null) {
			oldAnchors.put(node, get(node));
		}
	}

	/**
	 * Clear a saved old anchor.
	 */
	public void clearOldAnchor(TreeNode node) {
		oldAnchors.remove(node);
	}

	/**
	 * Replace or initiate a movetask for the specified move task.
	 */
	public void startTimerTask(TreeNode node, MoveTask task) {
		// Cancels the node's running move task so that only one task at a time drives a node. The
		// new task runs every 40 ms, about 25 ticks per second.
		if (moveTimerTasks.get(node) != null) {
			moveTimerTasks.get(node).cancel();
		}
		moveTimerTasks.put(node, task);
		GUI.schedule(task, 0L, 40L);
	}

	/**
	 * Replace or initiate an alphatask for the specified timer task.
	 */
	public void startTimerTask(TreeNode node, AlphaTask task) {
		if (alphaTimerTasks.get(node) != null) {
			alphaTimerTasks.get(node).cancel();
		}
		alphaTimerTasks.put(node, task);
		GUI.schedule(task, 0L, 40L);
	}

	/**
	 * Get the "old" Anchor for the specified treenode.
	 */
	public Point getOld(TreeNode node) {
		return oldAnchors.get(node);
	}

	/**
	 * Cancels every task before the anchors are dropped. The cancelled tasks stay in their maps,
	 * and cancelling them again later is harmless.
	 */
	@Override
	public void clear() {
		// Cancel all the timer tasks.
		for (TimerTask tt : moveTimerTasks.values()) {
			tt.cancel();
		}
		for (TimerTask tt : alphaTimerTasks.values()) {
			tt.cancel();
		}
		// Then clear the lists calling upon super class.
		super.clear();
		oldAnchors.clear();
	}

	/**
	 * Check if the specified treenode has an anchor point.
	 */
	public boolean isAnchored(TreeNode node) {
		// A node mapped to null counts as unanchored, the same as a node that is absent.
		return get(node) != null;
	}
}
