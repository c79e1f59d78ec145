package renterio.cup.playoff;

import common.T;
import common.log.Logga;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.PlayoffImpl;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

import renterio.SelectionHandler;
import renterio.cup.playoff.dnd.PlayoffControlTreeNodeDnDListener;
import renterio.cup.playoff.tree.PlayoffControlLayout;
import renterio.cup.playoff.tree.TreeManager;
import renterio.cup.playoff.tree.TreeNode;
import renterio.util.GUI;

/**
 * Primary Figure for a playoff tree.
 */

public class PlayoffControl extends Figure {

	// Primary entity
	private Playoff group;

	// Helper objects
	private TreeManager tm;
	/**
	 * The layout shares this list, and refresh locks on it while changing it.
	 */
	private List<TreeNode> roots;
	private AnchorMap anchors;
	private LocalCategory category;
	/**
	 * True when there is no playoff or its tree could not be built. paint then shows the info box
	 * instead of the tree.
	 */
	private boolean empty;
	private PlayoffComposite composite;
	private boolean showRealTeams;
	private SelectionHandler sh;

	/**
	 * Creates the Playoff control.
	 */
	public PlayoffControl(PlayoffComposite parent, SelectionHandler sh) {
		super();

		// Create tree manager.
		this.tm = new TreeManager(sh);
		this.sh = sh;
		this.anchors = new AnchorMap();
		this.roots = new ArrayList<TreeNode>();
		this.composite = parent;

		// The layout gets the same roots list and anchor map, so changes made here are seen at the
		// next layout.
		setLayoutManager(new PlayoffControlLayout(parent.getParent(), roots,
				this.anchors));

		addMouseListener(new MouseListener() {

			public void mouseDoubleClicked(MouseEvent arg0) {
			}

			// A press on the background cancels a pending move. The source node is enabled again
			// and the shared static source is cleared.
			public void mousePressed(MouseEvent arg0) {
				if (TreeNode.moveActionSource != null) {
					TreeNode.moveActionSource.setEnabled(true);
					TreeNode.moveActionSource = null;
				}
				repaint();
			}

			public void mouseReleased(MouseEvent arg0) {
			}
		});
	}

	/**
	 * Entire family is defined by registration category, which is kinda
	 * logical.
	 */
	public void setData(LocalCategory category) {
		this.category = category;
		refresh();
	}

	/**
	 * Set the playoff tree, show the root nodes (or generator)
	 */
	public void setPlayoff(Playoff p) {
		group = p;
		refresh();
		repaint();
	}

	/**
	 * Rebuild the entire graphical representation
	 */
	public void refresh() {
		// Iterates over a copy because remove changes the child list.
		for (IFigure c : new ArrayList<IFigure>(this.getChildren())) {
			try {
				remove(c);
			} catch (Exception e) {
				// Ignore, remove(c) has removed itself when removing the
				// topnode.
				// If it wasn't a topnode it will remove itself when it's
				// parent is removed.
			}
		}
		// Drops any children that the loop above failed to remove.
		getChildren().clear();

		synchronized (roots) {
			roots.clear();
		}

		if (group == null) {
			repaint();
			empty = true;
		} else {
			TreeNode root = null;
			// A failure while building the tree is logged and the ladder is shown as empty rather
			// than passing the error on.
			try {
				root = tm.getTree(group);
			} catch (RuntimeException e) {
				Logga.Crash(e);
			}

			if (root != null) {
				synchronized (roots) {
					roots.add(root);
				}

				importTree(root);
				root.showRealTeams(showRealTeams);
				root.setVisible(true);
				empty = false;
			} else {
				empty = true;
			}
			// Set damage-flag in canvas...
			repaint();

			// Layout runs only after the new nodes are children, so they get positions.
			getLayoutManager().layout(this);
		}
	}

	public void refreshProgramPart() {
		composite.pp.refreshOverview();
	}

	private void clearAnchors() {
		anchors.clear();
	}

	/**
	 * Hang in tree structure
	 */
	private void importTree(TreeNode node) {
		// Null entries are skipped. One listener serves each node as both drag source and drop
		// target.
		for (TreeNode n : node) {
			if (n == null) {
				continue;
			}
			add(n);
			// Create a new Drop listener for the treenode.
			PlayoffControlTreeNodeDnDListener dndl = new PlayoffControlTreeNodeDnDListener(
					n, anchors, this);
			n.dragSourceListener = dndl;
			n.dropTargetListener = dndl;
		}
	}

	/**
	 * Move team from a source to destination... to get the connections correct
	 * Note that the order in the contraption *is* important!
	 * 
	 * @param source
	 * @param target
	 *            , the position that should be exchanged with source after the
	 *            move.
	 */
	public void alter(final TreeNode source, final TreeNode target,
			final boolean refresh) {
		// The target must already be in this figure. A null target takes the source out of the
		// ladder and drops its anchor.
		if (target != null && target.getParent() != this) {
			throw new RuntimeException("Target is not in the ladder!");
		}

		// Runs on the UI thread, and the caller waits until it is done.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (!isEmpty()) {
					tm.alterTree(source, target, group);
					if (target == null) {
						anchors.remove(source);
					}
				} else {
					// The first drop on an empty ladder creates the playoff from the category, so
					// setData must have been called first. The source is passed as its own target.
					if (group == null) {
						group = EntityFactory.construct(PlayoffImpl.class,
								category, category.getStage(),
								category.getEdition(), category.getSubCup());
						group.setName(T.T("Slutspel"));
					}
					tm.alterTree(source, source, group);
				}

				if (refresh) {
					refresh();
				}
			}
		});
	}

	/**
	 * Paints the entire playoff structure recursively
	 */
	public void paint(Graphics g) {
		g.setAntialias(SWT.ON);

		if (!isEmpty()) {
			// Faint lines (alpha 25 of 255), 7 px wide, drawn before the children so the nodes
			// paint over them.
			g.setAlpha(25);
			g.setLineWidth(Math.round(7.0f));
			if (roots.size() != 0) {
				drawLines(g, roots.get(0));
			}

			paintChildren(g);
		}

		// When tree is empty, show this nifty info-text in a box
		else {
			if (group == null) {
				g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
				// A 320 by 70 box centred on the width. With a width of 800, x = 400 - 160 = 240.
				g.fillRectangle(new Rectangle(this.getSize().width / 2 - 160,
						20, 320, 70));
				g.drawString(T.T("Tom stege"), this.getSize().width / 2 - 40,
						30);
				g.drawString(
						T.T("Dra in ett lag från listan eller tryck på \"Generera om...\""),
						this.getSize().width / 2 - 140, 50);
			} else {
				g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
				g.fillRectangle(new Rectangle(this.getSize().width / 2 - 160,
						20, 320, 70));
				g.drawString(T.T("Tom stege"), this.getSize().width / 2 - 40,
						30);
				g.drawString(
						T.T("Dra in ett lag från listan eller tryck på \"Generera om...\""),
						this.getSize().width / 2 - 140, 50);
			}
		}
	}

	/* Will draw the light connecting co lines */
	private void drawLines(Graphics g, TreeNode node) {
		Rectangle bounds = node.getBounds();
		int x1 = bounds.x + bounds.width / 2;
		int y1 = bounds.y + bounds.height / 2;

		// Create a new path and a new element

		Path path = new Path(Display.getDefault());

		if (node.getHome() != null && node.getHome().isEnabled()) {
			Rectangle bounds2 = node.getHome().getBounds();
			int x2 = bounds2.x + bounds2.width / 2;
			int y2 = bounds2.y + bounds2.height / 2;
			path.moveTo(x1, y1);
			// The control point (x1, y2) makes the curve leave the parent vertically and reach the
			// child horizontally. Each child gets its own moveTo from the parent's centre, and
			// only enabled children are followed.
			path.quadTo(x1, y2, x2, y2);
			drawLines(g, node.getHome());
		}

		if (node.getAway() != null && node.getAway().isEnabled()) {
			Rectangle bounds2 = node.getAway().getBounds();
			int x2 = bounds2.x + bounds2.width / 2;
			int y2 = bounds2.y + bounds2.height / 2;
			path.moveTo(x1, y1);
			path.quadTo(x1, y2, x2, y2);
			drawLines(g, node.getAway());
		}

		g.drawPath(path);
		// Path holds a native resource and has to be disposed after each draw.
		path.dispose();
	}

	/**
	 * Requires a playoff to be set. It removes the entity and leaves the control with no playoff.
	 */
	public void kill() {
		group.remove();
		group = null;
	}

	public SelectionHandler getSelectionHandler() {
		return sh;
	}

	public Playoff getPlayoff() {
		return group;
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Add a new root node in the tree and add its nodes to the figure.
	 * */
	public void addRoot(TreeNode root) {
		roots.add(root);
		for (TreeNode n : root.foldTree()) {
			if (n != null) {
				add(n);
			}
		}
	}

	/**
	 * Remove a root node in the tree.
	 * */
	public void removeRoot(TreeNode root) {
		roots.remove(root);
		for (TreeNode n : root.foldTree()) {
			if (n != null) {
				remove(n);
			}
		}
	}

	public void showRealTeams(boolean selection) {
		// Stored so that refresh applies it to a newly built root.
		this.showRealTeams = selection;
		for (TreeNode root : roots) {
			root.showRealTeams(selection);
		}
		repaint();
	}
}
