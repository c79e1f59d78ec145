/*
 * Reads and adds comments scoped to one context entity, cup and edition. Adding delegates to
 * `CommentImpl.create` with either an admin user or a uid string. Reads build a condition string
 * from context, cup and edition, then pass it with a hidden flag of 1 or 0 to a `CommentImpl`
 * query.
 */
package modules.web.website.impl;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.iface.Comment;

public class Guestbook {

	private Cup cup;
	private Edition edition;
	private Entity context;
	/**
	 * Set through `hidden` before reading. It is used by `getComments` and `getChildlessComments`
	 * only.
	 */
	private boolean showHidden = false;
	
	public Guestbook(Cup cup, Edition edition, Entity context) {
		this.cup = cup;
		this.edition = edition;
		this.context = context;
	}
	
	public void hidden(boolean showHidden) {
		this.showHidden = showHidden;
	}
	
	public Comment addComment(String body, User adminUser, String ip) {		
		return CommentImpl.create(body, adminUser, ip, context, cup, edition);		
	}
	
	public Comment addComment(String body, String uid, String ip) {		
		return CommentImpl.create(body, uid, ip, context, cup, edition);		
	}
	
	public List<Comment> getComments() {
		// 999999 acts as a practically unbounded limit.
		return getComments(999999);
	}
	

	public List<Comment> getComments(int limit) {
		int _hidden = showHidden?1:0;
		String condition = CommentImpl.generate_ContextCupEdition_Condition(context, cup, edition);
		return CommentImpl.byCondition.getEntities(Comment.class, condition, _hidden, limit);
	}
	

	public List<Comment> getChildlessComments(int limit) {
		int _hidden = showHidden?1:0;
		String condition = CommentImpl.generate_ContextCupEdition_Condition(context, cup, edition);
		return CommentImpl.query_noChildren_byCondition.getEntities(Comment.class, condition, _hidden, limit);
	}
	

	/**
	 * Uses its own `hidden` argument instead of `showHidden`, passes no limit, and prints the
	 * condition and flag to standard output.
	 */
	public List<Comment> getReportedComments(boolean hidden, int limit) {
		String condition = CommentImpl.generate_ContextCupEdition_Condition(context, cup, edition);
		int _hidden = hidden?1:0;
		
		System.out.println(String.format("%s  %d", condition, _hidden));
		return CommentImpl.query_getReportedComments.getEntities(Comment.class, condition, _hidden);
	}
}
