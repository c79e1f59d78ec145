/*
 * Grants translation permission to the current context user when the user's id is in a fixed set
 * of ids or HierarchyGuard.isGod(user) returns true; otherwise returns false.
 */
package common.privileges;

import common.context.Context;

import modules.common.iface.User;

public class TranslationGuard {
	
	public static boolean hasPermission(){
		User user = Context.getContext().getUser();
		int userId = user.getId();
		if (userId == 298053 || userId == 500498 || userId == 148068 || 
				userId == 394249 || userId == 481837 || userId == 1137337 || 
				userId == 976481 || userId == 974569 || userId == 974569 ||
				userId == 14991768 || userId == 13907253 || userId == 20764489 || userId == 10273722 || HierarchyGuard.isGod(user)) {
			return true;
		}
		
		return false;
	}
}
