/*
 * Draws one node of a binary playoff bracket and edits the bracket behind it. Each node wraps an
 * entity: a Match, a NewMatch placeholder, a PseudoTeam or a BaseTeam. Trees are built from a
 * heap-ordered entity list where slot i has children 2i and 2i+1, slot 1 is the root and slot 0
 * holds an optional bronze match attached to the root. foldTree, getEntities, index and save turn
 * positions back into that heap layout to derive round and position. Static state is shared by
 * every node: the label providers, the entity-to-node map used for repaints, and moveActionSource
 * for the two-click move.
 */
package renterio.cup.playoff.tree;

import common.EntityWrapper;
import common.ProgressAdapter;
import common.T;
import common.Util;
import common.cache.Taint;
import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Query;
import db.TransAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.iface.Sponsor;
import modules.common.impl.SponsoredEntityWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Round;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.MatchTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.RoundImpl;
import modules.web.api.ApiConsumerImpl;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionHandler;
import renterio.action.CreateSponsorAction;
import renterio.action.EditSponsorAction;
import renterio.awt.CustomComponent;
import renterio.cup.playoff.PlayoffControl;
import renterio.cup.playoff.actions.AddBronzeMatch;
import renterio.cup.playoff.actions.RemoveBronzeMatch;
import renterio.cup.playoff.dialogs.SetEditionRank;
import renterio.dialog.QuestionDialog;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class TreeNode extends CustomComponent implements Iterable<TreeNode>, EntityWrapper<Entity> {

	/**
	 * save fills the three placeholders with the playoff id, the node's heap index and the
	 * BaseTeam, storing that team at that slot.
	 */
	@Taint private static final Query query01 =
			new Query(TreeNode.class, 0, "SELECT cm.insert_playoffTeam(0,%d,%d,%d)");

	/**
	 * getRank runs this with the node's entity.
	 */
	private static final Query query02 =
			new Query(TreeNode.class, 1, "SELECT rank FROM cm.view_playoff WHERE id = %d");

	/**
	 * Ranks below 1 are counted as 4 before flog is applied; doShowMenu only offers a bronze match
	 * when this count is at least 4.
	 */
	private static final Query query03 =
			new Query(TreeNode.class, 2, "SELECT count(*)" +
					" FROM cm.view_playoff AS p " +
					" WHERE p.playoffId = %d" +
					" AND flog(2,CASE WHEN p.rank < 1 THEN 4 ELSE p.rank END) = 2\n");

	/**
	 * Placeholder for a match slot that has no stored Match yet. Its id is always -1 and it only
	 * equals itself; save replaces it with a constructed MatchImpl.
	 */
	public class NewMatch implements Entity {
		private String name;
		public NewMatch() { this("-=Tom=-"); }
		public NewMatch(String name) { this.name = name; }
		public Name getName() {
			return new NameImpl("name", name);
		}
		public boolean equals(Entity e) { return e == this; }
		public int getId() { return -1; }
		public Setting getSetting(String name) { return null; }
		public Setting getSetting(Enum e) { return getSetting(e.toString()); }
		public void remove() {}
	}

	/**
	 * Opens SetEditionRank for one match, or for the final together with its bronze match. Its
	 * task only runs when the dialog returns 0, but the parent is repainted and refreshed either
	 * way.
	 */
	private class RankAction extends SelectionAdapter {
		private Match[] m;
		public RankAction(Match ... m) {
			this.m = m;
		}
		@Override
		public void widgetSelected(SelectionEvent arg0) {
			SetEditionRank dialog = new SetEditionRank(m);
			int result = dialog.open();
			if (result == 0) {
				dialog.getTask().run(new ProgressAdapter());
			}
			getParent().repaint();
			((PlayoffControl) getParent()).refreshProgramPart();
		}
	}

	/**
	 * Shared by all nodes. It is null while no move is pending, otherwise it holds the node picked
	 * first. Every list-built constructor resets it, so rebuilding a tree drops a pending move.
	 */
	public static TreeNode moveActionSource = null;

	private Entity entity;
	/**
	 * Created once by the first TreeNode(SelectionHandler) call, so providers that take a handler
	 * keep that first node's sh. Slot 4 labels matches, slots 0 and 5 label other entities (chosen
	 * by showRealTeams), slot 1 marks hidden nodes, and slots 2 and 3 give the winner and loser
	 * numbers.
	 */
	public static ILabelProvider[] labelProvider;

	/**
	 * The first click stores this node as source and disables and repaints its whole subtree. A
	 * later click on another node passes source, target and playoff to TreeManager.alterTree and
	 * then refreshes the control.
	 */
	private class MoveAction extends SelectionAdapter {

		public void widgetSelected(SelectionEvent arg0) {
			if (moveActionSource == null) {
				moveActionSource = TreeNode.this;
				moveActionSource.setEnabled(false);
				moveActionSource.getParent().repaint();
			} else {
				PlayoffControl parent = (PlayoffControl) moveActionSource
						.getParent();
				TreeManager tm = new TreeManager(sh);
				tm.alterTree(moveActionSource, TreeNode.this, parent
						.getPlayoff());
				parent.refresh();
				((PlayoffControl) getParent()).refreshProgramPart();
			}
		}

		/**
		 * The text depends on whether a move is pending, so it is read each time the menu is
		 * built.
		 */
		public String getLabel() {
			if (moveActionSource == null)
				return T.T("Flytta...");
			return T.T("Flytta X hit", moveActionSource.getLabel());
		}
	}

	/**
	 * Filled by the constructors. The bronze match is also mapped to the slot-1 node, so
	 * StructView.refresh can repaint the node for either entity.
	 */
	private static Map<Entity, TreeNode> nodes = new HashMap<Entity, TreeNode>();

	private TreeNode home, away, parentNode;
	/**
	 * The box is 120 by 15. The preferred width adds 55 for the number badges drawn from x = 122.
	 */
	protected int width, height;
	/**
	 * Heap slot given at construction, or 0 for nodes built without a list; index() recomputes the
	 * current slot from the root instead.
	 */
	private int index;
	/**
	 * Set only on the slot-1 node, and only when slot 0 of the entity list is not null.
	 */
	private Entity bronzeRoot;
	public SelectionHandler sh;
	private boolean showRealTeams = false;

	/**
	 * Builds the context menu by case. The final with a bronze match gets ranking for both matches
	 * and bronze removal. Any other Match gets sponsors, ranking, maybe bronze creation and the
	 * winner/loser toggles. A PseudoTeam gets removal and copying. The format menu and the move
	 * item follow for every node.
	 */
	protected void doShowMenu() {
		if (bronzeRoot != null) {
			createMenuItem(SWT.PUSH, T.T("Ställ in ranking..."), new TreeNode.RankAction((Match)entity, (Match)bronzeRoot));
			createSeparator();
			createMenuItem(SWT.PUSH, T.T("Ta bort bronsmatch"), new RemoveBronzeMatch(sh, (Playoff)((Match)entity).getRound().getDivision()).getSelectionAction());
		} else if (entity instanceof Match) {
			SponsoredEntityWrapper esw = new SponsoredEntityWrapper(entity);
			List<Sponsor> sponsors = esw.getSponsors();
			// With no sponsors a single create item is enough; otherwise create and one edit item
			// per sponsor go in a submenu.
			if (sponsors.size() == 0) {
				CreateSponsorAction csa = new CreateSponsorAction(sh, entity);
				createMenuItem(SWT.NONE, csa.getName(), csa.getSelectionAction());
			} else {
				Menu m = createSubMenuItem(T.T("Sponsorer"));
				TransAction sa = new CreateSponsorAction(sh, entity);
				MenuItem sc = new MenuItem(m, SWT.NONE);
				sc.setText(sa.getName());
				sc.addSelectionListener(sa.getSelectionAction());
				new MenuItem(m, SWT.SEPARATOR);
				for (Sponsor s : sponsors) {
					sa = new EditSponsorAction(sh, s, entity);
					sc = new MenuItem(m, SWT.NONE);
					sc.setText(sa.getName());
					sc.addSelectionListener(sa.getSelectionAction());
				}
			}
			createSeparator();
			createMenuItem(SWT.PUSH, T.T("Ställ in ranking..."), new TreeNode.RankAction((Match)entity));

			// A bronze match is offered only on the slot-1 node without one, only when the edition
			// has no API consumers, and only if query03 counts at least 4.
			if (index == 1 && ApiConsumerImpl.byEditionId(sh.getEdition().getId()).size() == 0) {
				DataSet ds = query03.runQuery(((Match)entity).getRound().getDivision());
				ds.next();
				int nrTeamsInPlayoff = ds.getInt();
				if (nrTeamsInPlayoff >= 4) {
					createSeparator();
					createMenuItem(SWT.PUSH, T.T("Lägg till bronsmatch"),
							new AddBronzeMatch(sh, (Playoff)(((Match)entity).getRound().getDivision())).getSelectionAction());
				}
			}

			createSeparator();
			// The check state is set below from whether this match has a "win" MatchTeam. Checking
			// it creates a marker for each match of the round that lacks one. Unchecking asks
			// first, then removes only this match's marker.
			MenuItem winner = createMenuItem(SWT.CHECK, T.T("Använd vinnare utanför stege"), new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					MatchTeam team = MatchTeamImpl.byMatch((Match) entity, "win");
					if (team == null) {
						LocalCategory lc = ((Match)entity).getRound().getDivision().getLocalCategory();
						// The marker team is created for every match in this round that lacks one,
						// not just for the clicked match.
						for (Match m : ((Match)entity).getRound().getMatches()) {
							if (MatchTeamImpl.byMatch(m, "win") != null)
								continue;
							team = EntityFactory.construct(MatchTeamImpl.class, m, "win", lc, lc.getEdition(), lc.getSubCup());
							team.setStage(lc.getStage());
						}
					} else {
						if (QuestionDialog.openQuestion(T.T("Ta bort lag?"),
								T.T("Vill du sluta använda vinnaren till matchen\n" +
										"utanför slutspelsträdet?"), T.T("Ja, ta bort vinnaren till matchen"), T.T("Nej")) == 0) {
							team.remove();
						}
					}
					sh.refresh();
					((PlayoffControl) getParent()).refreshProgramPart();
				}});
			winner.setSelection(MatchTeamImpl.byMatch((Match) entity, "win") != null);
			// Same as the winner toggle but with "loss" markers. This handler also checks for a
			// missing parent before refreshing.
			MenuItem looser = createMenuItem(SWT.CHECK, T.T("Använd förlorare utanför stege"), new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					MatchTeam team = MatchTeamImpl.byMatch((Match) entity, "loss");
					if (team == null) {
						LocalCategory lc = ((Match)entity).getRound().getDivision().getLocalCategory();
						for (Match m : ((Match)entity).getRound().getMatches()) {
							if (MatchTeamImpl.byMatch(m, "loss") != null)
								continue;
							team = EntityFactory.construct(MatchTeamImpl.class, m, "loss", lc, lc.getEdition(), lc.getSubCup());
							team.setStage(lc.getStage());
						}
					} else {
						if (QuestionDialog.openQuestion(T.T("Ta bort lag?"),
								T.T("Vill du sluta använda förloraren till matchen\n" +
										"utanför slutspelsträdet?"), T.T("Ja, ta bort förloraren till matchen"), T.T("Nej")) == 0) {
							team.remove();
						}
					}
					sh.refresh();
					if (getParent() != null)
						((PlayoffControl) getParent()).refreshProgramPart();
				}});
			looser.setSelection(MatchTeamImpl.byMatch((Match) entity, "loss") != null);
		} else if (entity instanceof PseudoTeam) {
			final PseudoTeam team = (PseudoTeam) entity;
			if (team.hasClones())
				createMenuItem(SWT.CHECK, T.T("Ta bort lag"), new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						team.remove();
						sh.refresh();
						((PlayoffControl) getParent()).refreshProgramPart();
					}
				});
			createMenuItem(SWT.CHECK, T.T("Lägg till kopia"), new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, team.getPseudoDivisionId(),
							team.getPseudoPlace(), team.getLocalCategory(), team.getLocalCategory().getEdition(),
							team.getLocalCategory().getSubCup());
					pteam.setStage(team.getLocalCategory().getStage());
					sh.refresh();
					((PlayoffControl) getParent()).refreshProgramPart();
				}
			});
		}
		createFormatMenu(entity, sh);

		// Root nodes (index 1) cannot be moved. A pending source inside this node's own subtree,
		// itself included, hides the item, so a node is never moved into its own subtree.
		if (index > 1 && (moveActionSource == null || !foldTree().contains(moveActionSource))) {
			createSeparator();
			MoveAction ma = new MoveAction();
			createMenuItem(SWT.PUSH, ma.getLabel(), ma);
		}
	}

	/**
	 * Used for children. A null slot is only reported by printing a stack trace; construction goes
	 * on with a null entity.
	 */
	private TreeNode(List<Entity> entities, int index, TreeNode parent, SelectionHandler sh) {
		this(entities, index, sh);
		parentNode = parent;
		if (entity == null)
			new RuntimeException("Corrupt tree! @ rank :" + parentNode)
			.printStackTrace();
	}

	/**
	 * Replaces the NewMatch set by TreeNode(sh) and registers the node in the static map.
	 */
	public TreeNode(Entity entity, SelectionHandler sh) {
		this(sh);
		this.entity = entity;
		nodes.put(entity, this);
	}

	/**
	 * Recurses down the heap. With 8 slots, node 1 gets children 2 and 3, node 2 gets 4 and 5, and
	 * node 3 gets 6 and 7; node 4 stays a leaf since 9 is not below 8.
	 */
	public TreeNode(List<Entity> entities, int index, SelectionHandler sh) {
		this(entities.get(index), sh);
		this.moveActionSource = null;
		this.index = index;
		if (index == 1 && entities.get(0) != null) {
			bronzeRoot = entities.get(0);
			nodes.put(bronzeRoot, this);
		}
		// Only the home slot is checked for null; a null away slot produces a child with a null
		// entity.
		if ((index * 2 + 1) < entities.size() && entities.get(index * 2) != null) {
			// this is a fork in the road!
			home = new TreeNode(entities, index * 2, this, sh);
			away = new TreeNode(entities, index * 2 + 1, this, sh);
		}
	}

	public TreeNode(SelectionHandler sh) {
		this.sh = sh;
		width = 120;
		height = 15;

		setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		setPreferredSize(width + 55, height);
		// Filled once for the whole class; later nodes reuse these providers.
		if (labelProvider == null) {
			labelProvider = new NameableLabelProvider[6];
			labelProvider[0] = new NameableLabelProvider(
					"<'subCup.individual' format='remove' post='<'players' post=' - '>'>" +
					"<*'baseTeam_simple'*><'rank' post=')' pre='('><'pseudoDiv.area.name' pre=' (' post=')'>",
					new StructView(), sh);
			labelProvider[1] = new NameableLabelProvider("<'hidden'>",
					new StructView());
			labelProvider[2] = new NameableLabelProvider("<'w'>",
					new StructView());
			labelProvider[3] = new NameableLabelProvider("<'l'>",
					new StructView());
			labelProvider[4] = new NameableLabelProvider("<*'round_simple' format='source(round)'*>"
					+"<'round.rank' switch='-1=>|0=>| - <'roundRank' format='add(1)'>'>", new StructView(), sh);
			labelProvider[5] = new NameableLabelProvider("<'subCup.individual' format='remove' post='<'realTeam.players' post=' - '>'>" +
					"<*'baseTeam_simple' format='source(realTeam)'*>", new StructView(), sh);
		}
		entity = new NewMatch();
	}

	public TreeNode(String label, SelectionHandler sh) {
		this(sh);
		entity = new NewMatch(label);
	}

	/**
	 * A node with one missing child counts as a leaf, so getLeafs, fold, entities and depth never
	 * descend into it.
	 */
	public boolean isLeaf() {
		return (home == null || away == null);
	}

	/**
	 * Only clears the upward link; the old parent still refers to this node as its child.
	 */
	public TreeNode toRoot() {
		parentNode = null;
		return this;
	}

	public TreeNode getHome() {
		return home;
	}

	public TreeNode getAway() {
		return away;
	}

	/**
	 * Also sets the child's back-link, so passing null throws a NullPointerException.
	 */
	public void setHome(TreeNode node) {
		home = node;
		home.parentNode = this;
	}

	public void setAway(TreeNode node) {
		away = node;
		away.parentNode = this;
	}


	/**
	 * Position in the parent's child list before hovering, restored when the hover ends.
	 */
	private int zIndex;
	@Override
	public void setHoover(boolean hoover) {
		if (getParent() == null) return;
		if (hoover) {
			if (isEnabled()) {
				zIndex = getParent().getChildren().indexOf(this);
				getParent().getChildren().remove(this);
				getParent().getChildren().add(this);
			}
		} else {
			if (isEnabled()) {
				getParent().getChildren().remove(this);
				getParent().getChildren().add(zIndex, this);
			}
		}
		super.setHoover(hoover);
	}

	public TreeNode getParentNode() {
		return parentNode;
	}

	/**
	 * Follows parentNode links upward; a detached node (see toRoot) is its own root.
	 */
	public TreeNode getRoot() {
		if (isRoot())
			return this;
		return parentNode.getRoot();
	}

	public boolean isRoot() {
		return parentNode == null;
	}

	/**
	 * Walks foldTree but skips its null gaps. hasNext advances the walk, so it must be called
	 * before each next; remove does nothing.
	 */
	public Iterator<TreeNode> iterator() {
		return new Iterator<TreeNode>() {

			private Iterator<TreeNode> it = foldTree().iterator();
			private TreeNode next;

			public boolean hasNext() {
				while (it.hasNext()) {
					next = it.next();
					if (next != null)
						return true;
				}
				return false;
			}

			public TreeNode next() {
				return next;
			}

			public void remove() {
			}

		};
	}

	/**
	 * A leaf returns a fixed-size singleton list; inner nodes merge home leaves before away leaves
	 * into a new list.
	 */
	public List<TreeNode> getLeafs() {
		if (isLeaf())
			return Arrays.asList(this);
		List<TreeNode> list = new ArrayList<TreeNode>(getHome().getLeafs());
		list.addAll(getAway().getLeafs());
		return list;
	}

	public List<TreeNode> foldTree() {
		List<TreeNode> list = new ArrayList<TreeNode>();
		fold(1, list);
		return list;
	}

	/**
	 * Preorder, home before away; the list is padded with nulls up to index and this node is
	 * written at index. A root with two leaf children yields [null, root, home, away]; unbalanced
	 * trees leave null gaps.
	 */
	private void fold(int index, List<TreeNode> nodes) {
		while (nodes.size() < index)
			nodes.add(null);
		if (nodes.size() > (index + 1))
			nodes.set(index, this);
		else
			nodes.add(this);
		if (!isLeaf()) {
			home.fold(index * 2, nodes);
			away.fold(index * 2 + 1, nodes);
		}
	}

	/**
	 * Recomputed from the root each time, so it follows moves; indexOf compares by entity through
	 * equals and returns -1 if no node matches.
	 */
	public int index() {
		return getRoot().foldTree().indexOf(this);
	}

	/** Lägger nodernas entiteter i listan i heap-ordning (barn på 2i och 2i+1) */
	private void entities(int index, List<Entity> entities) {
		while (entities.size() < index)
			entities.add(null);
		if (entities.size() > (index + 1))
			entities.set(index, entity);
		else
			entities.add(entity);
		if (!isLeaf()) {
			home.entities(index * 2, entities);
			away.entities(index * 2 + 1, entities);
		}
	}

	public List<Entity> getEntities() {
		// Capacity 2^depth fits a full tree: depth 3 gives 8 slots, the largest index being 7.
		List<Entity> entities = new ArrayList<Entity>((int) Math.pow(2, this
				.depth()));
		entities(1, entities);
		return entities;
	}

	/** Hur djupt trädet hänger */
	public int depth() {
		// A leaf has depth 1, and a final with two leaf semifinals has depth 2.
		if (isLeaf())
			return 1;
		return Math.max(home.depth() + 1, away.depth() + 1);
	}

	/**
	 * Applies to the whole subtree; MoveAction relies on this to grey out a source and its
	 * children.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (getHome() != null)
			getHome().setEnabled(enabled);
		if (getAway() != null)
			getAway().setEnabled(enabled);
		repaint();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (getHome() != null)
			getHome().setVisible(visible);
		if (getAway() != null)
			getAway().setVisible(visible);
		repaint();
	}

	public void drawBodyBg(Graphics g) {
		// Any text from the hidden provider selects the third triade color instead of the first as
		// the gradient start.
		boolean hidden = labelProvider[1].getText(entity).length() > 0;
		Color c;
		if (hidden)
			c = GUI.getSystemTriade()[2];
		else
			c = GUI.getSystemTriade()[0];

		g.setAlpha(calcAlpha(1f));
		Pattern p = new Pattern(Display.getDefault(), 0, 0, getSize().width, getSize().height,
				c, GUI.SWTColor(GUI.RGB_WHITE));
		g.setBackgroundPattern(p);
		g.fillRoundRectangle(new Rectangle(0, 0, width, height), 10, 10);
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		g.setLineWidth(1);
		g.drawRoundRectangle(new Rectangle(0, 0, width - 1, height - 1), 10, 10);
		// The pattern is created per paint and disposed once the fill no longer needs it.
		p.dispose();
	}

	public void drawBodyFg(Graphics g) {
		g.setAlpha(calcAlpha(1f));
		String winner = labelProvider[2].getText(entity);
		String looser = labelProvider[3].getText(entity);
		Font f = g.getFont();
		FontData[] fd = f.getFontData();
		fd[0].setHeight(7);
		Font small = new Font(Display.getCurrent(), fd);
		g.setFont(small);
		// Badges begin just past the 120-wide box, and each one moves x by 12. The winner and
		// loser are drawn only when their text is all digits, followed by the bronze match's.
		int x = 122;
		if (winner.matches("\\d+")) {
			g.setBackgroundColor(GUI.SWTColor(new RGB(200, 250, 200)));
			g.fillOval(x, 1, 12, 12);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.setLineWidth(Math.round(0.5f));
			g.drawOval(x, 1, 12, 12);
			g.drawString(winner, x + 3, 1);
			x += 12;
		}
		if (looser.matches("\\d+")) {
			g.setBackgroundColor(GUI.SWTColor(new RGB(250, 200, 200)));
			g.fillOval(x, 1, 12, 12);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.setLineWidth(Math.round(0.5f));
			g.drawOval(x, 1, 12, 12);
			g.drawString(looser, x + 3, 1);
			x += 12;
		}
		if (bronzeRoot != null) {
			winner = labelProvider[2].getText(bronzeRoot);
			looser = labelProvider[3].getText(bronzeRoot);
			if (winner.matches("\\d+")) {
				g.setBackgroundColor(GUI.SWTColor(new RGB(200, 250, 200)));
				g.fillOval(x, 1, 12, 12);
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
				g.setLineWidth(Math.round(0.5f));
				g.drawOval(x, 1, 12, 12);
				g.drawString(winner, x + 3, 1);
				x += 12;
			}
			if (looser.matches("\\d+")) {
				g.setBackgroundColor(GUI.SWTColor(new RGB(250, 200, 200)));
				g.fillOval(x, 1, 12, 12);
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
				g.setLineWidth(Math.round(0.5f));
				g.drawOval(x, 1, 12, 12);
				g.drawString(looser, x + 3, 1);
				x += 12;
			}
		}
		// The temporary 7-point font is disposed and the original restored before the label is
		// drawn.
		small.dispose();
		g.setFont(f);

		boolean hidden = !labelProvider[1].getText(entity).equals("");
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		String string = "";
		if (entity instanceof Match) {
			string = labelProvider[4].getText(entity);
		} else {
			if (showRealTeams)
				string = labelProvider[5].getText(entity);
			else
				string = labelProvider[0].getText(entity);
		}
		if (bronzeRoot != null)
			string += " + " + labelProvider[4].getText(bronzeRoot);
		// A temporary GC measures the label in the component's font.
		GC gc = new GC(Display.getDefault());
		gc.setFont(getFont());
		int strWidth = gc.stringExtent(string + "").x;
		gc.dispose();
		// squeeze the text horizontally so it fits inside the box
		if (strWidth > (width - 16)) {
			float scale = (width - 16f) / strWidth;
			g.scale(scale, 1);
		}
		g.drawString(string, 8, 0);
	}

	public void drawHoover(Graphics g) {
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
		g.setLineWidth(3);
		g.setAlpha(calcAlpha(0.5f));
		g.drawRoundRectangle(new Rectangle(1, 1, width - 3, height - 3), 10, 10);
	}

	public void drawSelected(Graphics g) {
		g.setAlpha(calcAlpha(0.1f));
		g.setBackgroundColor(GUI.SWTColor(GUI.RGB_BLUE_DARK));
		g.fillRoundRectangle(new Rectangle(0, 0, width, height), 10, 10);
	}

	public void drawSelectedNotHoover(Graphics g) {
		g.setAlpha(calcAlpha(0.8f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLUE_DARK));
		g.setLineWidth(3);
		g.drawRoundRectangle(new Rectangle(1, 1, width - 3, height - 3), 10, 10);
	}

	/**
	 * Matches get a round and position from the node's current heap index. A list-index round rank
	 * is Util.log2(index) cast to int, and the position is index minus 2^roundRank; with a base-2
	 * log, index 5 gives round 2, position 1. Missing rounds are appended to the caller's list
	 * first.
	 */
	public void save(int playoffId, List<Round> rounds) {
		int index = index();
		if (entity instanceof NewMatch || entity instanceof Match) {
			int roundRank = (int) Util.log2(index);
			for (int j = rounds.size(); j <= roundRank; j++)
				rounds.add(j, EntityFactory.construct(RoundImpl.class, playoffId, j));
			if (entity instanceof NewMatch)
				entity = EntityFactory.construct(MatchImpl.class, rounds.get(roundRank).getId(), index
					- (int) (Math.pow(2, roundRank)));
			else {
				Match match = (Match) entity;
				match.setRound(rounds.get(roundRank));
				match.setRoundRank(index - (int) (Math.pow(2, roundRank)));
			}
		} else if (entity instanceof BaseTeam) {
			BaseTeam team = (BaseTeam) entity;
			query01.runQuery(playoffId, index, team);
		}
	}

	/**
	 * Nodes compare by entity, which drives foldTree().contains and indexOf in index(). A node
	 * without an entity equals nothing.
	 */
	public boolean equals(Object o) {
		if (entity == null)
			return false;
		if (o instanceof TreeNode) {
			TreeNode node = (TreeNode) o;
			return entity.equals(node.entity);
		}
		return false;
	}

	public int hashCode() {
		if (entity == null)
			return 0;
		return entity.hashCode();
	}

	/**
	 * A viewer with no widgets, passed to the label providers. Its refresh repaints whichever node
	 * the static map holds for the object.
	 */
	private static class StructView extends StructuredViewer {

		protected Widget doFindInputItem(Object arg0) {
			return null;
		}

		protected Widget doFindItem(Object arg0) {
			return null;
		}

		protected void doUpdateItem(Widget arg0, Object arg1, boolean arg2) {
		}

		protected List getSelectionFromWidget() {
			return new ArrayList();
		}

		protected void internalRefresh(Object arg0) {
		}

		public void reveal(Object arg0) {
		}

		protected void setSelectionToWidget(List arg0, boolean arg1) {
		}

		public Control getControl() {
			return Display.getCurrent().getActiveShell();
		}

		public void refresh(Object object) {
			if (nodes.containsKey(object))
				nodes.get(object).repaint();
		}

	}

	private static final long serialVersionUID = 1L;

	@Override
	protected void drawFooterBg(Graphics g) { }

	@Override
	protected void drawFooterFg(Graphics g) { }

	@Override
	protected void drawHeaderBg(Graphics g) { }

	@Override
	protected void drawHeaderFg(Graphics g) { }

	@Override
	public Entity getEntity() {
		return entity;
	}

	/**
	 * Each call runs query02, so toString also queries the database.
	 */
	public int getRank() {
		return query02.getIntValue(getEntity());
	}

	public String toString() {
		return "" + getEntity() + ":" + getRank();
	}

	public String getLabel() {
		return labelProvider[0].getText(entity);
	}

	/**
	 * Applies to the whole subtree; drawBodyFg then labels non-match nodes with provider 5 instead
	 * of 0.
	 */
	public void showRealTeams(boolean showRealTeams) {
		this.showRealTeams = showRealTeams;
		if (home != null) {
			home.showRealTeams(showRealTeams);
		}
		if (away != null) {
			away.showRealTeams(showRealTeams);
		}
	}

}
