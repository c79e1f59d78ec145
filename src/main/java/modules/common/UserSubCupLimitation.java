/*
 * Restricts a user to a subset of a cup's subcups through link rows in
 * cm.rel_userSubCupLimitation. A user counts as limited for a cup exactly when at least one link
 * exists. Otherwise every subcup of the cup is available. setLimitedSubCups writes links only for
 * a real subset. An empty, null or complete selection removes all links, which makes the user
 * unlimited again.
 */
package modules.common;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.privileges.HierarchyGuard;

import db.Query;

import java.util.Collection;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class UserSubCupLimitation {

	/***************************************************************************
	 * Static queries
	 **************************************************************************/

	@Cached({Taints.location, Taints.general})
	private static final Query query_getLimitedSubCupsByCup = new Query(UserSubCupLimitation.class, 1,
		"SELECT subcups.* " +
			"FROM cm.subcups, cm.rel_userSubCupLimitation AS rel " +
			"WHERE subcups.id = rel.subcupId " +
			"AND cupId = %d " +
			"AND userId = %d");

	@Taint
	private static final Query query_addLimitedSubCup = new Query(UserSubCupLimitation.class, 2, "SELECT cm.addLimitedSubCup(0,%d,%d)");

	@Taint
	private static final Query query_removeLimitedSubCup = new Query(UserSubCupLimitation.class, 3, "DELETE FROM cm.rel_userSubCupLimitation WHERE userid=%d AND subcupId=%d");

	/***************************************************************************
	 * Public static interface
	 **************************************************************************/

	public static boolean isLimited(Cup cup, User user) {
		// Limitation is inferred from the presence of link rows, not from a flag on the user.
		return query_getLimitedSubCupsByCup.exist(cup, user); 
	}
	
	public static List<SubCup> getLimitedSubCups(Cup cup, User user) {
		return query_getLimitedSubCupsByCup.getEntities(SubCup.class, cup, user);
	}
	
	public static List<SubCup> getAvailableSubCups(Cup cup, User user) {
		if (UserSubCupLimitation.isLimited(cup, user)) {
			return getLimitedSubCups(cup, user);
		} else {
			return cup.getSubCups();
		}
	}
	
	/**
	 * Keeps only those edition subcups that are also available in the cup, using equals. It
	 * changes and returns the list that edition.getSubCups() handed back.
	 */
	public static List<SubCup> getAvailableSubCups(Edition edition, User user) {
		List<SubCup> subcups = edition.getSubCups();
		subcups.retainAll(getAvailableSubCups(edition.getCup(), user));
		return subcups;
	}
	
	/**
	 * A god user passes first. A user without links passes for any subcup, and a limited user
	 * passes only for a subcup in the linked list.
	 */
	public static boolean hasAccessToSubCup(Edition edition, User user, SubCup sc) {
		if (HierarchyGuard.isGod(user)) {
			return true;
		}
		if (isLimited(edition.getCup(), user)) {
			List<SubCup> subcups = getAvailableSubCups(edition.getCup(), user);
			return subcups.contains(sc);
		} else {
			return true;
		}
	}
	
	public static void setLimitedSubCups(Cup cup, User user, Collection<SubCup> subcups) {
		// A null or empty selection, or one containing every subcup of the cup, falls through to
		// removing all links, since keeping them would be the same as no limit.
		if (subcups != null && !subcups.isEmpty() && !subcups.containsAll(cup.getSubCups())) {
			Util.ListDiff<SubCup> diff = Util.diff(getLimitedSubCups(cup, user), subcups);
			
			for (SubCup l : diff.added) {
				UserSubCupLimitation.query_addLimitedSubCup.runQuery(user, l);
			}
			
			for (SubCup l : diff.deleted) {
				UserSubCupLimitation.query_removeLimitedSubCup.executeQuery(user, l);
			}
		} else {
			for (SubCup l : getLimitedSubCups(cup, user)) {
				UserSubCupLimitation.query_removeLimitedSubCup.executeQuery(user, l);
			}
		}
	}
	
}
