/*
 * Builds a playoff bracket tree under a "Playoff" response node. The playoff comes either from a
 * team id, matched as either side of any match in the playoff's division, or directly from a
 * playoff id. Ladder matches use heap order: the final is at 1, and the feeders of match i are at
 * 2i and 2i+1. createTree walks this layout recursively and fillNode sets each match's attributes.
 * The largest index reached gives the size and width attributes.
 */
package modules.web.service.applet;

import common.Util;
import common.name.NameCache;
import common.tree.TreeNode;

import db.Query;

import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class TeamPlayoff implements Service {

	/**
	 * The team id fills both %d slots, and DISTINCT keeps one playoff row when the team plays
	 * several matches in it.
	 */
	private static final Query getPlayoff = new Query(TeamPlayoff.class, 0,
			"SELECT DISTINCT p.* FROM cm.entityView_playoffs AS p, cash.matches AS m " +
			"\tWHERE p.id = m.divisionId AND (m.homeId = %d OR m.awayId = %d)");

	public TeamPlayoff(WebRequest wr) {}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		TreeNode parent = resp.root.addChild("Playoff");

		Playoff p = null;

		if (params.containsKey("tid")) {
			int tid = Util.toInt(params.get("tid"));
			p = getPlayoff.getEntity(tid, tid);
		} else {
			int pid = Util.toInt(params.get("pid"));
			p = PlayoffImpl.SQL.getEntity(pid);
		}

		if (p == null) {
			return;
		}

		parent.setAttribute("header", p.getName().format("<'stage.name'> <'category.name'>"));

		Map<Integer, Match> matches = p.getLadderMatches();

		TreeNode fin = parent.addChild("m");
		fillNode(fin, matches.get(1));
		// size stays 0 when there is only a final; otherwise it is the largest index, e.g. keys 1
		// to 7 give 7.
		int size = 0;
		if (matches.containsKey(2)) {
			size = createTree("h", fin, 2, matches);
		}

		if (matches.containsKey(3)) {
			size = Math.max(createTree("a", fin, 3, matches), size);
		}

		parent.setAttribute("size", size);
		// The cast binds before the multiplication, so only the integer part of Util.log2(size) is
		// doubled.
		parent.setAttribute("width", (int)Util.log2(size) * 2);
	}

	private void fillNode(TreeNode node, Match m) {
		CachedMatch match = MatchCache.me().getMatch(m.getId());

		node.setAttribute("hid", match.getHomeId());
		node.setAttribute("aid", match.getAwayId());
		node.setAttribute("mid", match.getMatchId());

		String label = null;

		Language lang = LanguageImpl.getByCode.getEntity("sv");
		label = NameCache.me().getName(
				match.getMatchId(), MatchImpl.class, lang.getId(),
				"<*'matchActor_short' format='source(home)'*> <'home.goals' pre='('>-<'away.goals' post=')'> <*'matchActor_short' format='source(away)'*>\n" +
				"kl. <'date' format='date(dd/MM HH:mm)'> <*'arena_simple' format='source(arena)'*>"
				);
		String homeName = NameCache.me().getName(
				match.getMatchId(), MatchImpl.class, lang.getId(),
				"<*'baseTeam_simple' format='source(home)'*>");
		String awayName = NameCache.me().getName(
				match.getMatchId(), MatchImpl.class, lang.getId(),
				"<*'baseTeam_simple' format='source(away)'*>");

		// Finished is checked before live, so a finished match never gets the home and away name
		// children.
		if (match.isFinished()) {
			node.setAttribute("finished", "true");
		} else if (match.isLive()) {
			node.setAttribute("started", "true");
			TreeNode home = node.addChild("home");
			TreeNode away = node.addChild("away");

			home.setAttribute("name", homeName);
			away.setAttribute("name", awayName);
		}

		node.setAttribute("label", label);
	}

	/**
	 * Returns the largest index in the subtree at i: a leaf returns i, and i=3 with children 6 and
	 * 7 present returns 7.
	 */
	private int createTree(String name, TreeNode parent, int i, Map<Integer, Match> matches) {

		int result = i;

		TreeNode node = parent.addChild(name);
		fillNode(node, matches.get(i));

		if (matches.containsKey(i * 2)) {
			result = Math.max(createTree("h", node, i * 2, matches), result);
		}
		if (matches.containsKey(i * 2 + 1)) {
			result = Math.max(createTree("a", node, i * 2 + 1, matches), result);
		}

		return result;
	}

}
