/*
 * Decides which arena locations a user may see and reach. Users whose arena strategy is Limited
 * get only the locations linked to them for the cup, and only those that carry the Arena
 * capability feature. All other users get every arena location of the edition. hasAccessToArena is
 * the central check, and the current-user variants read the user from Context. setLimitedLocations
 * brings the stored links in line with a wanted list by means of a diff.
 */
package modules.common;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.privileges.HierarchyGuard;

import db.Query;

import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.User;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;

public class UserArenaLimitation {

	/***************************************************************************
	 * Static queries
	 **************************************************************************/

	@Cached({Taints.location, Taints.general})
	private static final Query query_getLimitedLocationsByCupAndFeature = new Query(UserArenaLimitation.class, 1, 
		"SELECT DISTINCT l.* FROM entityView_locations AS l, \n" +
		"\t\t\t\trel_userArenaLimitation AS rel, \n" +
        "               rel_locationCapabilities AS lc, \n" +
        "               capabilities AS c \n" +
        "       WHERE l.id = lc.locationId AND\n" +
        "             l.cupId = %d AND\n" +
        "             lc.capabilityId = c.id AND\n" +
        "             c.feature = '%s' AND\n" +
		"             rel.userId = %d AND\n" +
		"             rel.locationId = l.id \n");

	@Taint
	private static final Query query_addLimitedArena = new Query(UserArenaLimitation.class, 2, "SELECT public.addLimitedArena(0, %d, %d)");
	
	@Taint
	private static final Query query_removeLimitedArena = new Query(UserArenaLimitation.class, 3, "DELETE FROM rel_userArenaLimitation WHERE userId = %d AND locationId = %d");
	
	/***************************************************************************
	 * Public static interface
	 **************************************************************************/
	
	public static boolean isLimited(User user) {
		return user.getUserArenaStrategy() == User.UserArenaStrategy.Limited;
	}
	
	public static List<Location> getLimitedArenas(Cup cup, User user) {
		return query_getLimitedLocationsByCupAndFeature.getEntities(Location.class, cup, Capability.Feature.Arena, user);
	}
	
	/**
	 * For a limited user, the list is built from the edition's cup and not from the edition
	 * itself.
	 */
	public static List<Location> getAvailableArenas(Edition edition, User user) {
		
		if (UserArenaLimitation.isLimited(user))
			return getLimitedArenas(edition.getCup(), user);
		else
			return LocationImpl.getLocationsByEditionFeature(edition, Capability.Feature.Arena);
	}

	/**
	 * Checks run in a fixed order: a god user passes first, then a user who is not limited passes
	 * for any arena, even a null one. A null arena is refused only for limited users.
	 */
	public static boolean hasAccessToArena(final Edition edition, final User user, final Arena arena) {
		if (HierarchyGuard.isGod(user))
			return true;
		
		if (UserArenaLimitation.isLimited(user)) {
			if (arena == null) 
				return false;
			
			List<Location> locations = getAvailableArenas(edition, user);
			
			// Uses Location.contains, so access is granted when the arena lies within any of the
			// user's allowed locations, not only when it equals one of them.
			for (Location l : locations) {
				if (l.contains(arena))
					return true;
			}
			
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean currentUserHasAccessToMatch(final Match match) {
		// The arena is the location that MatchTimeWrapper reports for the match, and access is
		// checked against the match's own edition.
		Location loc = new MatchTimeWrapper(match).getLocation();
		return UserArenaLimitation.hasAccessToArena(match.getEdition(), Context.getContext().getUser(), (Arena) loc);
	}
	
	public static boolean currentUserHasAccessToArena(final Arena arena) {
		// No edition is passed in, so the arena's cup's latest edition is used for the check.
		return UserArenaLimitation.hasAccessToArena(arena.getCup().getLatestEdition(), Context.getContext().getUser(), arena);
	}

	/**
	 * Compares the stored links with the wanted list: locations in diff.added get a new link, and
	 * those in diff.deleted have theirs removed. For example, stored {A, B} with wanted {B, C}
	 * links C and unlinks A.
	 */
	public static void setLimitedLocations(final Cup cup, final User user, final List<Location> arenas) {
		Util.ListDiff<Location> diff = Util.diff(getLimitedArenas(cup, user), arenas);
		
		for (Location l : diff.added) {
			UserArenaLimitation.query_addLimitedArena.runQuery(user, l);
		}
		
		for (Location l : diff.deleted) {
			UserArenaLimitation.query_removeLimitedArena.executeQuery(user, l);
		}
	}
	
}
