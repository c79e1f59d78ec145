/*
 * Lists the cup manager apps a user may open for a cup, in the fixed order Main, GlobalClubAdmin,
 * Results, each added only when its own permission check passes.
 */
package common;

import common.privileges.HierarchyGuard;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;

public enum CupManagerApps {
	Main, GlobalClubAdmin, Results;

	public static List<CupManagerApps> get(Cup cup, User user) {
		List<CupManagerApps> list = new ArrayList<CupManagerApps>();
		
		if(cup.hasResource(user, Cup.Resources.cupAdmin))
			list.add(Main);
		
		if(HierarchyGuard.isGod(user))
			list.add(GlobalClubAdmin);
		
		if(cup.hasResource(user, Cup.Resources.results))
			list.add(Results);
		
		return list;
	}
}
