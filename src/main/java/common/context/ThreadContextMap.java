/*
 * Keeps one mutable ThreadContext per thread in a static concurrent map. The context is created on
 * a thread's first access, and the entry stays until that same thread calls clearThisThread.
 */
package common.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadContextMap {
	
	public static class ThreadContext{
		private int userId = 0;
		private int langId = 0;
		private int cupId = 0;
		private boolean readInBulk = true;
		private Map properties = new HashMap();
		
		public int getUserId() {
			return userId;
		}
		
		public void setUserId(int userId) {
			this.userId = userId;
		}
		
		public int getLanguageId() {
			return langId;
		}
		

		public void setLanguageId(int langId) {
			this.langId = langId;
		}
		

		public int getCupId() {
			return cupId;
		}

		public void setCupId(int cupId) {
			this.cupId = cupId;
		}

		public boolean readInBulk() {
			return readInBulk;
		}

		public void setReadInBulk(boolean readInBulk) {
			this.readInBulk = readInBulk;
		}
		
		public Map getProperties(){
			return properties;
		}
		
		public String toString(){
			return String.format("userid: %d, langid: %d, cupid: %d", userId, langId, cupId);
		}
	}
	
	/**
	 * Keyed by the Thread object, so a pooled thread that never clears sees the context left by
	 * its previous work.
	 */
	private static Map<Thread, ThreadContext> threadMap = new ConcurrentHashMap<Thread, ThreadContext>();
	
	public static ThreadContext getThreadContext(){
		Thread t = Thread.currentThread();
		ThreadContext ctx = threadMap.get(t);
		// The check and the put are not atomic, but only the current thread uses its own key, so
		// no other caller races for this entry.
		if(ctx == null){
			ctx = new ThreadContext();
			threadMap.put(t, ctx);
		}
		return ctx;
	}
	
	public static void clearThisThread(){
		threadMap.remove(Thread.currentThread());
	}
}
