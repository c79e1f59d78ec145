package renterio.cup.playoff.tree;

import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Composite;

import renterio.cup.playoff.AnchorMap;
import renterio.cup.playoff.PlayoffControl;
import renterio.cup.playoff.dnd.timer.AlphaTask;
import renterio.cup.playoff.dnd.timer.MoveTask;

/**
 * This class is resposible for layout of the tree in the {@link renterio.cup.playoff.PlayoffControl}
 * 
 * 
 *
 */
public class PlayoffControlLayout extends AbstractLayout {

	public static final int H_GAP = -30;
	public static final int V_GAP = 4; 
	
	/**
	 * This is the list of root nodes of this PlayoffControl
	 */
	private List<TreeNode> roots;

	/**
	 * The movement anchors
	 */
	private AnchorMap anchors;

	public PlayoffControlLayout(Composite ancestor, List<TreeNode> roots, AnchorMap anchors) {
		this.roots = roots;
		this.anchors = anchors;
		this.ancestor = ancestor;
	}

	/**
	 * Builds the absolute position by walking up to the root, and returns null if any anchor on
	 * that path is missing.
	 */
	private Point getLocation(TreeNode node) {
		if (node.getParentNode() == null)
			return anchors.get(node);
		
		Point pp = getLocation(node.getParentNode());
		Point np = anchors.get(node);

		if (np != null && pp != null)
			return new Point(pp.x + np.x, pp.y - np.y);
		return null;
	}

	/**
	 * This sets the initial anchors.
	 * @param dx The horizontal space available
	 * @param maxwidth The width of the figure
	 * @param maxheight The height of the figure
	 */
	private void initAnchors(int dx, int padding, int maxheight, int maxwidth, IFigure container) {

		List<TreeNode> roots = null;
		
		// Copies the roots under their lock so the loop does not see the shared list change.
		synchronized (this.roots) {
			roots = new ArrayList<TreeNode>(this.roots);
		}
		
		for (TreeNode node : roots) {
			
			if (anchors.get(node) == null) {
				// The root is right-aligned, shifted left by padding, and centred vertically. For
				// example, maxwidth 800, width 120, padding 0, maxheight 400 and height 40 give
				// (680, 180).
				anchors
						.put(
								node,
								new Point(maxwidth
										- node.getPreferredSize().width - padding,
										maxheight / 2
												- node.getPreferredSize().height / 2));
			} else if (!valid) {
				anchors.startTimerTask(node, new MoveTask(node, new Point(maxwidth - node.getPreferredSize().width, maxheight / 2
						- node.getPreferredSize().height / 2), anchors, (PlayoffControl) container));
				anchors.startTimerTask(node, new AlphaTask(node, 1));
			}
			if (node.getAway() != null)
				anchor(node.getAway(), dx, maxheight / 2, false, container);
			if (node.getHome() != null)
				anchor(node.getHome(), dx, maxheight / 2, true, container);
		}
	}

	private Map<TreeNode, TreeNode> parentMap = new HashMap<TreeNode, TreeNode>();

	private Dimension lastSize;

	private boolean valid;

	private Composite ancestor;
	
	/**
	 * This sets the file anchor for the <code>node</code>
	 * @param node The node to set the anchor for
	 * @param dx The distance to the right for the left-hand side children
	 * @param maxheight The height of the figure
	 * @param home <b>true</b> if the node is the home, <b>false</b> otherwise (i.e. the node is the away).
	 */
	private void anchor(TreeNode node, int dx, int maxheight, boolean home, IFigure container) {
		
		/**
		 * Se om det finns en anchor
		 */
		if (anchors.get(node) == null
				|| !Util.equals(parentMap.get(node), node.getParentNode())) {
			/**
			 * Om inte, lägg en startanchor
			 */
			anchors.put(node, new Point(-dx, -(home ? -maxheight / 2
					: maxheight / 2)));
			// Records the parent this anchor was computed under. A node whose parent changes is
			// re-anchored at once instead of animated.
			parentMap.put(node, node.getParentNode());
		} else if (!valid) {
			// Home gets y = +maxheight/2 and getLocation subtracts y, so home sits above its
			// parent and away below. Each level halves the spread.
			anchors.startTimerTask(node, new MoveTask(node, new Point(-dx,
					-(home ? -maxheight / 2 : maxheight / 2)), anchors, (PlayoffControl) container));
			// Only nodes that are not yet fully opaque get a fade.
			if (node.getAlphaValue() < 1)
				anchors.startTimerTask(node, new AlphaTask(node, 1));
		}

		if (node.getAway() != null)
			anchor(node.getAway(), dx, maxheight / 2, false, container);
		if (node.getHome() != null)
			anchor(node.getHome(), dx, maxheight / 2, true, container);
	}

	/**
	 * This marks that the anchors needs to be recalculated.
	 */
	public void invalidateLayout() {
		valid = false;
		anchors.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.LayoutManager#layout(org.eclipse.draw2d.IFigure)
	 */
	@SuppressWarnings("unchecked")
	public void layout(IFigure figure) {
		/**
		 * Check sizes
		 */
		if (!Util.equals(figure.getSize(), lastSize)) {
			// A resize drops every anchor, so initAnchors places all nodes afresh.
			invalidateLayout();
			anchors.clear();
			lastSize = figure.getSize();
		}

		/**
		 * If preferred size is larger than current size, lay out the ancestor again
		 */
		if (figure.getSize().width < calculatePreferredSize(figure,
				figure.getSize().width, figure.getSize().height).width) {
			// The figure is too narrow for the tree, so nothing is placed on this pass and the
			// ancestor lays out again.
			ancestor.layout();
			return;
		}

		List<TreeNode> roots = null;
		synchronized (this.roots) {
			roots = new ArrayList<TreeNode>(this.roots);
		}
		if (roots.size() == 0)
			return;
		
		Dimension d = calculatePreferredSize(null, 0, 0);

		int maxwidth = d.width;
		int maxheight = d.height;
		int padding = 0;
		
		/**
		 * Compute horizondal gap
		 */
		int dx = (maxwidth - roots.get(0)
				.getPreferredSize().width)
				/ Math.max(1, roots.get(0).depth() - 1);
		
		// dx is capped at 300 and half the excess becomes padding so the tree stays centred. For
		// example, maxwidth 1400, root width 100 and depth 3 give dx 650, then padding 350 and dx
		// 300.
		if (dx > 300) {
			padding = (dx - 300) * Math.max(1, roots.get(0).depth() - 1) / 2;
			dx = 300;
		}
		
		initAnchors(dx, padding, maxheight, maxwidth, figure);
		// Set after initAnchors. While valid stays true, later layouts start no move or fade
		// tasks.
		valid = true;
		for (TreeNode root : roots) {
			for (TreeNode node : root) {
				node.setSize(node.getPreferredSize());
				node.setLocation(getLocation(node));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.draw2d.AbstractLayout#calculatePreferredSize(org.eclipse.draw2d.IFigure,
	 *      int, int)
	 */
	protected Dimension calculatePreferredSize(IFigure arg0, int wHint, int hHint) {
		// With no roots the layout still asks for the 400 x 100 minimum.
		if (roots.size() == 0)
			return new Dimension(400, 100);
		// Width is depth columns of (root width - 30) plus 30 from H_GAP. Height is 2^(depth-1)
		// leaf rows of (height + 4). Depth 3 at 120 x 40 gives 300, raised to 400, by 176.
		int depth = roots.get(0).depth();

		return new Dimension(Math.max(400, Math.max((depth * (roots
				.get(0).getPreferredSize().width - 30) - H_GAP), wHint - 100)),
				Math.max(Math.max((int) (Math.pow(2, depth - 1) * (roots.get(0)
						.getPreferredSize().height + 4)), 100), hHint - 100));
	}

}
