/*
 * Declares a website menu entry that points at a page and sits in a tree through parent and child
 * links. It carries a rank, trash, hidden, publish and lock flags, per-language titles and URLs,
 * and a type.
 */
package modules.web.website.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;

@SuppressWarnings("unused")
public interface MenuItem extends Entity {
	WebSite getWebSite();
	
	Page getPage();
	int getPageId();
	
	int getRank();
	void setRank(int rank);
	/**
	 * Sits beside setRank(int) and the no-argument setRank(), so an implementation can give these
	 * three ways of setting the rank different rules.
	 */
	void forceSetRank(int rank);
	void setRank();
	
	MenuItem getParent();
	int getParentId();
	void setParent(MenuItem parent);
	
	/**
	 * The no-argument overload leaves it to the implementation whether trashed children are
	 * included.
	 */
	List<MenuItem> getChildren(boolean showTrashed);
	List<MenuItem> getChildren();
	
	boolean isTrashed();
	boolean isHidden();
	boolean isPublished();
	boolean isLocked();
	void setTrashed(boolean trashed);
	
	PageContent getPageContent(Language language);
	
	String getTitle(Language language);
	String getUrl(Language language);
	
	MenuItemType getType();
	void setType(MenuItemType type);
	
	enum MenuItemType {
		Page,
		
		Start,
		Results,
		Changelist,
		Gallery,
		Guestbook,
		Registration,
		External,
		File,
	}
}
