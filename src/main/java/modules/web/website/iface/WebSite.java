/*
 * Declares a cup's website: owner, code, domain and host, title, languages, menu and news. It also
 * covers page contents looked up by name, skin, colors, images and carousel, and where each side
 * box is placed. Custom CSS, head HTML, meta properties and several on/off switches complete it.
 * Menu and box handling go through the returned MenuManager and WebSiteBoxManager.
 */
package modules.web.website.iface;

import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.web.core.WebRequest;
import modules.web.core.impl.Instagram;
import modules.web.website.MenuManager;
import modules.web.website.WebSiteMenu;
import modules.web.website.impl.WebImageImpl;
import modules.web.website.impl.WebSiteBoxManager;

@SuppressWarnings("unused")
public interface WebSite extends Entity {
	Cup getCup();
	void setCup(Cup cup);
	
	User getRegistratorUser();
	void setRegistratorUser(User registratorUser);
	
	String getCode();
	void setCode(String code);
	
	String getDomain();
	void setDomain(String domain);
	
	WebAlbum getContentImagesAlbum();
	
	String getHost();
	/**
	 * Takes the current request as well, which getHost() above has no access to.
	 */
	String getHost(WebRequest request);
	
	String getTitle();
	void setTitle(String title);
	
	Language getDefaultLanguage();
	List<Language> getLanguages();
	
	List<MenuItem> getMenuItems(boolean includeTrashed);
	
	MenuManager getMenuManager();
	WebSiteMenu getMenu(WebRequest request);
	
	List<NewsItem> getNewsItems();
	List<NewsItem> getNewsItems(int days);
	List<NewsItem> getArticles();
	List<NewsItem> getArticles(int monthAgo);
	
	PageContent getContents(String name);
	/**
	 * The single-argument overload has no language parameter, unlike this one, which picks the
	 * content for a given language.
	 */
	PageContent getContents(String name, Language language);
	
	String getUrl();
	
	
	String getSkin();
	void setSkin(String skinName);
	
	List<String> getColors();
	/**
	 * Colors go in as one String but come out as a List of String, so the setter's text must be in
	 * the form the implementation splits into entries.
	 */
	void setColors(String colors);
	
	List<WebImageImpl> getImages();
	/**
	 * Takes the image links as one String, while getImages returns WebImageImpl objects and
	 * getImagesString returns the text form.
	 */
	void setImages(String imageLinksList);
	String getImagesString();
	
	/**
	 * The carousel has two setters: a String here and a ready list of CarouselImage below.
	 */
	void setCarousel(String carousel);
	List<CarouselImage> getCarouselImages();
	void setCarouselImages(List<CarouselImage> carouselImages);
	/**
	 * The timeout is a long with no unit in its name; getFrontPageNewsTimeoutInDays further down
	 * gives a value in days.
	 */
	long getFrontPageNewsTimeout();
	void setFrontPageNewsTimeout(long timeout);
	
	Instagram getInstagram();
	
	/**
	 * Each side box (news, articles, comments, gallery, Facebook, Twitter, Instagram) has its own
	 * getter and setter taking a WebSiteBoxLocations value.
	 */
	WebSiteBoxLocations getNewsBoxLocation();
	void setNewsBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getArticlesBoxLocation();
	void setArticlesBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getCommentsBoxLocation();
	void setCommentsBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getGalleryBoxLocation();
	void setGalleryBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getFacebookBoxLocation();
	void setFacebookBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getTwitterBoxLocation();
	void setTwitterBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxLocations getInstagramBoxLocation();
	void setInstagramBoxLocation(WebSiteBoxLocations location);
	
	WebSiteBoxManager getBoxManager();
	
	/**
	 * Takes the wanted URL and a page to exclude, and returns the URL to use as a String.
	 */
	String findFreeUrl(String desirableUrl, Page excludedPage);
	
	boolean isDisabled();
	void setDisabled(boolean disabled);
	
	boolean showFacebookStreamOnStartPage();
	void setShowFacebookStreamOnStartPage(boolean showFacebookStream);
	
	boolean isCommentsEnabled();
	void setCommentsEnabled(boolean enabled);
	
	/**
	 * Takes a domain string and answers whether it is accepted as this website's host.
	 */
	boolean isValidWebsiteHost(String domain);
	
	/**
	 * Meta properties form a map from name to value; add and remove are keyed on the name.
	 */
	Map<String, String> getMetaProperties();
	void addMetaProperty(String name, String value);
	void removeMetaProperty(String name);
	
	String getCustomCSS();
	boolean hasCustomCSS();
	void setCustomCSS(String customCss);
	
	String getCustomHeadHtml();
	boolean hasCustomHeadHtml();
	void setCustomHeadHtml(String customHeadHtml);
	
	long getFrontPageNewsTimeoutInDays();
	
	WebImageImpl getFacebookImage();
	
	
	/**
	 * Pairs an image with the link URL it leads to. The fields are public and final, so neither
	 * reference can be reassigned after construction, and the getters return the same values as
	 * the fields.
	 */
	class CarouselImage {
		public final WebImageImpl image;
		public final String linkUrl;
		
		public CarouselImage(WebImageImpl image, String linkUrl) {
			this.image = image;
			this.linkUrl = linkUrl;
		}
		
		public WebImageImpl getImage() {
			return image;
		}
		
		public String getLinkUrl() {
			return linkUrl;
		}
	}
	
	/**
	 * Values for the box-location setters above: Default and Hidden sit beside the three
	 * placements Sidebar, AlwaysMain and StartMain.
	 */
	enum WebSiteBoxLocations {
		Default, Hidden, Sidebar, AlwaysMain, StartMain,
	}
}
