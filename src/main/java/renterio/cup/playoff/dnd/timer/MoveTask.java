package renterio.cup.playoff.dnd.timer;

import java.util.HashMap;
import java.util.TimerTask;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;

import renterio.SyncRunnable;
import renterio.cup.playoff.tree.TreeNode;

/**
 * This is a timertask to move the nodes - where they should go. 
 * 
 * 
 *
 */
public class MoveTask extends TimerTask {

	/**
	 * This is the preferred duration of the timer, in milliseconds
	 */
	private static final long timeToUse = 300;

	private TreeNode node;
	
	private Point oldPosition;
	
	private Point newPosition;
	
	private long startTime;

	private HashMap<TreeNode, Point> anchors;

	private Figure parentContainer;
	
	/**
	 * Creates a MoveTask
	 * @param node The node
	 * @param newPoint The new anchor of the node. The current anchor will be the start value.
	 * @param anchors The movement anchors
	 * @param parentContainer The figure that is laid out again when the movement is done
	 */
	public MoveTask(TreeNode node, Point newPoint, HashMap<TreeNode, Point> anchors, Figure parentContainer) {
		this.node = node;
		this.newPosition = newPoint;
		// The node must already have an anchor, since run() reads oldPosition without a null
		// check.
		this.oldPosition = anchors.get(node);
		this.startTime = System.currentTimeMillis();
		this.anchors = anchors;
		this.parentContainer = parentContainer;
	}


	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		long time = System.currentTimeMillis() - startTime;
		double x = (((double) time) / timeToUse) * 12f - 6f;
		// This is the AlphaTask curve plus 0.003, so at t = 0 y ≈ 0.0055 and the node has already
		// left its start point.
		double y = 1d / (1 + Math.pow(2.71, -x)) + 0.003;
		
		anchors.put(node, new Point((int) (oldPosition.x + y
				* (newPosition.x - oldPosition.x)), (int) (oldPosition.y + y
				* (newPosition.y - oldPosition.y))));


		if (System.currentTimeMillis() - startTime > timeToUse) {
			// Snaps to the exact target, because the int casts truncate and the curve never
			// reaches exactly 1.
			anchors.put(node, newPosition);
			new SyncRunnable<Object>() {

				public Object run() {
					System.err.println(MoveTask.class);
					parentContainer.getLayoutManager().layout(parentContainer);
					parentContainer.repaint();
					return null;
				}
				
			}.start();
			cancel();
		}

		// This also runs after cancel(), so the snapped final anchor still reaches the figures.
		setLocation(node);
	}
	
	private void setLocation(final TreeNode node) {
		new SyncRunnable<Object>() {

			public Object run() {
				if (getLocation(node) != null)
					node.setLocation(getLocation(node));
				
				// Child anchors are relative to the parent, so a moved node carries its whole
				// subtree along.
				if (!node.isLeaf()) {
					setLocation(node.getHome());
					setLocation(node.getAway());
				}
				
				return null;
			}
			
		}.start();
	}
	
	private Point getLocation(TreeNode node) {
		if (node.getParentNode() == null)
			return anchors.get(node);
		
		Point pp = getLocation(node.getParentNode());
		Point np = anchors.get(node);
		if (np == null)
			np = new Point(0, 0);
		if (pp == null)
			pp = new Point(0, 0);
		// y is subtracted: a parent at (100, 200) with anchor (-50, -30) gives (50, 230). A
		// missing anchor counts as (0, 0).
		return new Point(pp.x + np.x, pp.y - np.y);
	}


}
