package renterio.cup.playoff.tree;

import common.cache.Taint;

import db.DataSet;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;

import renterio.SelectionHandler;
import renterio.cup.playoff.PlayoffControl;

/**
 * This class is responsible for the managnement of a tree.
 * 
 * 
 * 
 */
public class TreeManager {

	/**
	 * This holds the selection handler
	 */
	private SelectionHandler sh;

	/**
	 * This query gets all matches and teams in a playoff tree, ordered by
	 * rank. The playoff tree is determined by the id specified by the
	 * playoffId parameter
	 */
	@Prepare
	public static final Query query01 = new Query(
			TreeManager.class,
			198,
			"(SELECT COALESCE(matches.id, view_teams.id) AS id, COALESCE(matches.class, view_teams.class) AS class, cm.view_playoff.rank AS rank"
					+ ", cm.matches.*, cm.view_teams.* "
					+ "\tFROM cm.view_playoff, cm.matches "
					+ " LEFT OUTER JOIN cm.view_teams ON cm.view_teams.id = cm.matches.id "
					+ " WHERE cm.view_playoff.playoffId = %d AND cm.view_playoff.id = cm.matches.id) "
					+ "UNION (SELECT COALESCE(matches.id, view_teams.id) AS id, COALESCE(matches.class, view_teams.class) AS class, cm.view_playoff.rank AS rank"
					+ ", cm.matches.*, cm.view_teams.* "
					+ "FROM cm.view_playoff, cm.view_teams "
					+ " LEFT OUTER JOIN cm.matches ON cm.view_teams.id = cm.matches.id "
					+ " WHERE cm.view_teams.id = cm.view_playoff.id"
					+ " AND cm.view_playoff.playoffId = %d) ORDER BY rank");

	/**
	 * This query removes a playoff node from the tree specified by
	 * playoffId
	 */
	@Taint
	private static final Query removeNode = new Query(
			TreeManager.class,
			5,
			"SELECT cm.deleteTreePart(0,%d,%d)");

	/**
	 * This query adds a team to the tree specified by playoffId
	 */
	@Taint
	private static final Query addNode = new Query(TreeManager.class,
			6,
			"SELECT cm.addTeamToTree(0,%d,%d,%d)");

	/**
	 * This query switches nodes
	 */
	@Taint
	private static final Query moveNode = new Query(TreeManager.class,
			7,
			"SELECT cm.switchTreeParts(0,%d,%d,%d)");

	/**
	 * This query moves nodes between trees
	 */
	@Taint
	private static final Query moveNodeBetweenTrees = new Query(
			TreeManager.class,
			123123,
			"SELECT cm.moveTreePartsBetweenTrees(0,%d,%d,%d,%d)");

	/**
	 * This query switches nodes between trees
	 */
	@Taint
	private static final Query switchNodeBetweenTrees = new Query(
			TreeManager.class, 8734,
			"SELECT cm.switchTreePartsBetweenTrees(0,%d,%d,%d,%d)");

	/**
	 * Returns the rank
	 */
	private static final Query getRank = new Query(TreeManager.class,
			8,
			"SELECT rank FROM cm.view_playoff WHERE id = %d");

	public static void turnChildren(Match match) {
		// The children of rank r sit at ranks 2r and 2r+1, so this swaps the two subtrees under
		// the match. For example, rank 3 swaps 6 and 7.
		int rank = getRank.getIntValue(match);
		moveNode.runQuery(match.getRound().getDivision(), rank * 2,
				rank * 2 + 1);
	}

	public TreeManager(SelectionHandler sh) {
		this.sh = sh;
	}

	public TreeNode getTree(Playoff group) {
		return getTree(group.getId());
	}

	/**
	 * This retrieves the playoff tree defined by the given group id
	 * 
	 * @param playoffId
	 *            The id of the group to retrieve the playoff tree for
	 * @return The playoff tree
	 */
	public TreeNode getTree(int playoffId) {
		// Both %d placeholders in query01 take the same playoff id.
		DataSet ds = query01.runQuery(playoffId, playoffId);
		List<Entity> entities = new ArrayList<Entity>();

		while (ds.next()) {
			// entities is indexed by rank, and nulls fill the gaps so each entity lands at the
			// index equal to its rank. This relies on the rows arriving ordered by rank.
			while (entities.size() < ds.getInt("rank")) {
				entities.add(null);
			}
			entities.add(EntityFactory.create(ds));
		}

		// No rows gives no tree rather than an empty node.
		if (entities.isEmpty()) {
			return null;
		}

		// The tree is built from index 1, so whatever sits at index 0 is not the root.
		TreeNode n = new TreeNode(entities, 1, sh);
		return n;
	}

	/**
	 * Alters a playoff tree
	 * 
	 * @param source
	 *            The node that was moved
	 * @param target
	 *            The node that <code>source</code> was moved on
	 * @param group
	 *            The playoff that the tree belongs to
	 */
	public void alterTree(TreeNode source, TreeNode target, Playoff group) {
		if (target == null) {
			// With no drop target, the source's subtree is removed from the tree.
			removeNode.runQuery(group, source.getRank());
		} else if (source.getParent() == null) {
			// The source is not inside a control, so its entity is added. Dropping it on itself
			// passes rank 0.
			addNode
					.runQuery(group, source == target ? 0 : target.getRank(),
							source.getEntity());
		} else {
			// Here the source's parent must be a PlayoffControl, or the cast throws.
			Playoff sourceGroup = ((PlayoffControl) source.getParent())
					.getPlayoff();

			if (!sourceGroup.equals(group)) {
				int rank = target.getRank();
				removeNode.runQuery(group, rank);
				// From another playoff, the target's subtree is removed and the entity is added at
				// the parent rank. For example, target 5 gives 2.
				addNode.runQuery(group, rank / 2, source.getEntity());
			} else {
				// Within one playoff the source and target subtrees swap ranks.
				moveNode.runQuery(group, source.getRank(), target.getRank());
			}
		}
	}
}
