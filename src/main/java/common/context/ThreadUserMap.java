/*
 * Binds a user id to the current thread in a static concurrent map. Ids below 1 remove the
 * binding, and an unbound thread reads as 0.
 */
package common.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
*	Binds userIds to threads
*
**/
public class ThreadUserMap {
	private static Map<Thread, Integer> users = new ConcurrentHashMap<Thread, Integer>();

	public static void setUserId(int userId){
		Thread t = Thread.currentThread();
		if(userId < 1) users.remove(t);
		else users.put(t, userId);
	}
	
	public static int getUserId(){
		Thread t = Thread.currentThread();
		Integer userId = users.get(t);
		return userId == null ? 0 : userId.intValue();
	}
}
