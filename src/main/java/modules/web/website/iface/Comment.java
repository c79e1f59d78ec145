/*
 * Declares a comment entity with its admin user, IP, body, creation date, hidden flag and report
 * count. It is attached to a context entity, cup and edition. A parent link and the reply lists
 * let comments form threads, and the boolean overload of getReplies can limit the result to
 * displayable replies.
 */
package modules.web.website.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

@SuppressWarnings("unused")
public interface Comment extends Entity {
	String getUid();
	
	User getAdminUser();
	
	String getIp();
	
	boolean isHidden();
	void setHidden(boolean hidden);
	
	String getBody();
	Date getCreation();
	
	<T extends Entity> T getContext();
	
	Cup getCup();
	Edition getEdition();
	
	Comment getParent();
	void setParent(Comment comment);
	int getParentId();
	
	int getReportCount();
	
	void report();
	
	/**
	 * The no-argument overload leaves filtering to the implementation, while the boolean overload
	 * lets the caller ask for displayable replies only.
	 */
	List<Comment> getReplies();
	List<Comment> getReplies(boolean onlyDisplayable);
}
