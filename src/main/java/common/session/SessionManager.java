/*
 * Abstract session store reached through me(), which fetches the implementation from the
 * configured Context on the first call and returns that same cached instance afterwards. The three
 * setters route into update() with fixed column names, so subclasses implement only the raw
 * integer field write.
 */
package common.session;

import common.context.Context;

public abstract class SessionManager {
	private static SessionManager instance;
	/**
	 * @return An implementation of SessionManager, depending on 
	 * the configured context.
	 */
	public synchronized static SessionManager me() {
		if ( instance == null ) {
			instance = Context.getContext().getSessionManager();
		}
		return instance;
	}
	
	
	public abstract Session newSession();
	public abstract Session getSession(String id);
	public abstract void remove(Session session);
	public void setPostId(Session s, int postId) {
		update(s.getId(), "postId", postId);
	}
	public void setUserId(Session s, int userId) {
		update(s.getId(), "userId", userId);
	}
	public void setTeamleaderPostId(Session s, int teamleaderPostId) {
		update(s.getId(), "teamleaderPostId", teamleaderPostId);
	}
	public abstract void update(String sessionId, String field, int value);
}
