/*
 * Decides, for each optional box of a website, whether it renders in the sidebar or in the main
 * table. The decision uses the box's configured location and whether the current page is the start
 * page. Each public method reads one box's location from the site and passes it to one of two
 * private mappings, and the "xmas" skin overrides the Default location.
 */
package modules.web.website.impl;

import modules.web.website.iface.WebSite;

public class WebSiteBoxManager {

	private WebSiteImpl webSite;

	public WebSiteBoxManager(WebSiteImpl webSite) {
		this.webSite = webSite;
	}

	/**
	 * Default shows in the sidebar except on the start page, or always under the "xmas" skin.
	 * Sidebar always shows here, StartMain only off the start page, and AlwaysMain never.
	 */
	private boolean showInSidebar(WebSite.WebSiteBoxLocations location, boolean startPage) {
		if(webSite.getSkin().equals("xmas")){
		}
		
		switch (location) {
		case Default:
			if(webSite.getSkin().equals("xmas")){
				return true;
			}
			return !startPage;
		case Sidebar:
			return true;
		case StartMain:
			return !startPage;
		case AlwaysMain:
			return false;
		default:
			return false;
		}
	}

	/**
	 * For every named location this is the exact complement of showInSidebar, so such a box
	 * appears in exactly one of the two places on any page.
	 */
	private boolean showInTable(WebSite.WebSiteBoxLocations location, boolean startPage) {
		switch (location) {
		case Default:
			if(webSite.getSkin().equals("xmas")){
				return false;
			}
			return startPage;
		case Sidebar:
			return false;
		case StartMain:
			return startPage;
		case AlwaysMain:
			return true;
		default:
			return false;
		}
	}

	public boolean showFacebookBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getFacebookBoxLocation(), startPage);
	}

	public boolean showTwitterBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getTwitterBoxLocation(), startPage);
	}

	public boolean showInstagramBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getInstagramBoxLocation(), startPage);
	}

	/**
	 * A Default news box on a non-"xmas" site goes in the table on the start page and in the
	 * sidebar on every other page.
	 */
	public boolean showNewsBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getNewsBoxLocation(), startPage);
	}

	public boolean showArticlesBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getArticlesBoxLocation(), startPage);
	}

	public boolean showGalleryBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getGalleryBoxLocation(), startPage);
	}
	
	public boolean showCommentsBoxInSideBar(boolean startPage) {
		return showInSidebar(webSite.getCommentsBoxLocation(), startPage);
	}
	
	public boolean showFacebookBoxInTable(boolean startPage) {
		return showInTable(webSite.getFacebookBoxLocation(), startPage);
	}

	public boolean showTwitterBoxInTable(boolean startPage) {
		return showInTable(webSite.getTwitterBoxLocation(), startPage);
	}

	public boolean showInstagramBoxInTable(boolean startPage) {
		return showInTable(webSite.getInstagramBoxLocation(), startPage);
	}

	public boolean showNewsBoxInTable(boolean startPage) {
		return showInTable(webSite.getNewsBoxLocation(), startPage);
	}

	public boolean showArticlesBoxInTable(boolean startPage) {
		return showInTable(webSite.getArticlesBoxLocation(), startPage);
	}

	public boolean showGalleryBoxInTable(boolean startPage) {
		return showInTable(webSite.getGalleryBoxLocation(), startPage);
	}

	public boolean showCommentsBoxInTable(boolean startPage) {
		return showInTable(webSite.getCommentsBoxLocation(), startPage);
	}
	
}
