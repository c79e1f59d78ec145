/*
 * Ranks users by privilege level. A user counts as god only when a cached query finds a users row
 * with that id whose email is in a fixed list. getRank walks the checks from highest to lowest
 * rank and returns the first one that matches. The other checks compare a user's email against
 * fixed addresses, and one also checks cup ownership.
 */
package common.privileges;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;

import db.Query;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.api.ApiConsumerImpl;

public class HierarchyGuard {
	@Cached(Taints.persistant)
	private static final Query query_getGodIds = new Query(HierarchyGuard.class, 0, "SELECT id FROM users WHERE id = %d AND email IN ('staff1@company-a.example', 'staff2@company-a.example', 'staff3@club.example', 'staff4@company-b.example', 'staff5@company-b.example', 'staff6@company-b.example', 'staff7@company-c.example', 'staff8@company-c.example' )");
	
	/**
	 * exist(id) fills the %d placeholder, so it is true only when that user row exists and its
	 * email is in the list.
	 */
	private static boolean isGodId(int id) {
		return query_getGodIds.exist(id);
	}
	public enum Ranks {
		god(), king(), count(), leader(), peasant(), slave()
	}

	public static boolean isGod() {
		return isGod(Context.getContext().getUserId());
	}

	public static boolean isGod(User user) {
		if (user == null) {return false;}
		int id = user.getId();
		return isGod(id);
	}
	public static boolean isGod(int userId) {
		return HierarchyGuard.isGodId(userId);
	}

	/**
	 * Both conditions must hold: the email check, and the consumer returned by getSportswik()
	 * having the cup.
	 */
	public static boolean isSportswikGod(Cup cup, User user) {
		if (isSportswikGod(user)) {
			return ApiConsumerImpl.getSportswik().hasCup(cup);
		}
		return false;
	}
	
	public static boolean isSportswikGod(User user) {
		return Util.emailMatches(user.getEmail(), "partner@partner.example");
	}
	
	/**
	 * The order decides ties: a cup admin who is also a team leader is king. Example: a non-null
	 * user who is not god, owns no cup, is no club contact and has only removed referee posts, but
	 * is a team leader, gets leader. slave is returned only for null.
	 */
	public static Ranks getRank(User user) {
		if (user == null) {
			return Ranks.slave;
		}
		if (isGod(user)) {
			return Ranks.god;
		}
		if (!CupImpl.getCupsByAdmin(user).isEmpty()) {
			return Ranks.king;
		}
		if (!RegistrationClubImpl.byContactPerson(user.getEmail()).isEmpty()) {
			return Ranks.count;
		}
		if (LocalRefereePostWrapper.getByEmail(user.getEmail()).without("removed").size() > 0) {
			return Ranks.count;
		}
		if (!TeamleaderImpl.byEmail(user.getEmail()).isEmpty()) {
			return Ranks.leader;
		}
		return Ranks.peasant;
	}

	/**
	 * Reads the current context user and compares emails with String.equals, an exact,
	 * case-sensitive match, against two fixed addresses.
	 */
	public static boolean isAhusAnders() {
		return Context.getContext().getUser().getEmail().equals("customer@beach.example") || Context.getContext().getUser().getEmail().equals("customer@other.example");
	}
}
