/*
 * Declares page content in one language: title, menu title, text, URL, author, last-edit time and
 * hidden flag, plus attached web files. Each instance refers back to its page and its language.
 */
package modules.web.website.iface;

import common.name.Name;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;

@SuppressWarnings("unused")
public interface PageContent extends Entity {
	Page getPage();
	Language getLanguage();
	
	User getAuthorUser();
	void setAuthorUser(User author);
	
	Date getLastEdited();
	void setLastEdited(Date date);
	/**
	 * Unlike setLastEdited(Date), which takes the time from the caller, this overload leaves the
	 * time to the implementation.
	 */
	void setLastEdited();
	
	String getTitle();
	void setTitle(String title);
	String getMenuTitle();
	String renderMenuTitle();
	void setMenuTitle(String menuTitle);
	String getText();
	void setText(String text);
	/**
	 * The caller chooses the maximum preview length, as with NewsItem.getPreview.
	 */
	String getPreview(int maxLength);
	
	String getUrl();
	void setUrl(String url);
	
	Name getName();
	
	void attachFile(WebFile file);
	
	List<WebFile> getFiles();
	
	void setHidden(boolean hidden);
	boolean isHidden();
}
