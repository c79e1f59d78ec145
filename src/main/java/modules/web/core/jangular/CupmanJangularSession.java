/*
 * Holds the user and post for a Jangular request. They are either given directly or loaded through
 * EntityFactory from a session's user and post ids. A null session leaves both null.
 */
package modules.web.core.jangular;

import common.session.Session;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;

public class CupmanJangularSession {
	public CupmanJangularSession(User user, Post post) {
		this.user = user;
		this.post = post;
	}
	
	public CupmanJangularSession(Session session) {
		User u = null;
		Post p = null;
		if (session != null) {
			u = EntityFactory.get(session.getUserId(), UserImpl.class);
			p = EntityFactory.get(session.getPostId(), PostImpl.class);
		}
		user = u;
		post = p;
	}
	public final User user;
	public final Post post;
}
