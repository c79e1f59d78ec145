/*
 * Models one tournament website row and serves as its read and write gateway. Static lookups
 * resolve a site from a short code, a domain name or its cup, and createWebSite builds a new site
 * together with its start page, result menu tree and content-image album. The constructor copies
 * one result row into fields. Each setter updates the field and then persists the same column, so
 * the loaded object stays in step with the database without a reload. Hosts, titles and languages
 * are derived on demand from the code, the custom domain and the owning cup.
 */
package modules.web.website.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.NameImpl;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.CustomDomains;
import modules.web.core.TemplateManager;
import modules.web.core.WebRequest;
import modules.web.core.impl.Instagram;
import modules.web.core.util.WebTemplate;
import modules.web.website.MenuManager;
import modules.web.website.WebSiteMenu;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebAlbum;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.menu.MenuItemImpl;
import modules.web.website.impl.menu.ResultMenuItemImpl;

import org.apache.commons.lang.StringUtils;

@EntityTable("web.webSites")
@Taint(Taints.webPage)
@Cached({Taints.webPage})
public class WebSiteImpl extends EntityImpl implements WebSite {
	private static final long serialVersionUID = -1174702142234259278L;

	private static final Gson gson = new Gson();

	@Cached(Taints.webPage)
	public static final Query SQL = new Query(WebSiteImpl.class, 0, "SELECT * FROM web.entityView_webSites WHERE id = %d");

	@Cached(Taints.webPage)
	private static final Query query_getByCode = new Query(WebSiteImpl.class, 1, "SELECT * FROM web.entityView_webSites WHERE lower(code) = lower('%s')");

	// With format-style substitution the doubled percent becomes one literal percent, so the
	// pattern is '%.'||domain: host "news.myclub.test" matches domain "myclub.test" as a
	// subdomain, and the last clause matches the bare domain exactly; the domain != '' guard keeps
	// sites without a domain out of the suffix match.
	@Cached(Taints.webPage)
	private static final Query query_getByDomain = new Query(WebSiteImpl.class, 2, ""
			+ "SELECT * FROM web.entityView_webSites "
			+ "	WHERE ('%s' LIKE ('%%.'||domain) AND domain != '')"
			+ "	  OR  domain = '%s'");

	// Combines the code lookup and the domain lookup in one query; the domain is passed twice,
	// once for the suffix pattern and once for the exact match.
	@Cached(Taints.webPage)
	private static final Query query_getByCodeOrDomain = new Query(WebSiteImpl.class, 3, ""
			+ "SELECT * FROM web.entityView_webSites "
			+ "	WHERE lower(code) = lower('%s') "
			+ "	OR ('%s' LIKE ('%%.'||domain) AND domain != '')"
			+ "	OR domain = '%s'");

	@Cached(Taints.webPage)
	private static final Query query_getByCup = new Query(WebSiteImpl.class, 5, "SELECT * FROM web.entityView_webSites WHERE cupId = %d");

	@Taint(Taints.webPage)
	private static final Query query_addMetaProperty = new Query(WebSiteImpl.class, 6, "UPDATE web.websites SET metaproperties = metaproperties || hstore('%s', '%s') WHERE id = %d");
	@Taint(Taints.webPage)
	private static final Query query_removeMetaProperty = new Query(WebSiteImpl.class, 7, "UPDATE web.websites SET metaproperties = metaproperties - '%s'::text WHERE id = %d");

	@Taint(Taints.webPage)
	private static final Query query_setBoxLocation = new Query(WebSiteImpl.class, 8, "UPDATE web.websites SET boxlocations = COALESCE(boxlocations,hstore('')) || hstore('%s=>%s') WHERE id = %d");


	// Stored as an id; getCup loads the cup again on every call.
	private int cupId;
	private int registratorUserId;
	private String code;
	private String domain;
	private String title;
	// Comma-separated list of colors, read through getColors.
	private String colors;
	// Comma-separated image ids; positions matter because getFacebookImage picks by index.
	private String images;
	// Holds either a JSON array of InternalCarouselImage or a comma-separated id list; see
	// getCarouselImages.
	private String carousel;
	private String skin;
	private int contentImagesAlbumId;
	// Milliseconds; getFrontPageNewsTimeoutInDays converts it to whole days.
	private long frontPageNewsTimeout;
	private boolean disabled;
	// Mirrors the hstore column; addMetaProperty and removeMetaProperty change this map and the
	// column together.
	private Map<String, String> metaProperties;
	private String customcss;
	private String customheadhtml;
	// Maps box keys such as "news" or "twitter" to location names; a missing key falls back to a
	// per-box default.
	private Map<String, String> boxLocations;

	public static WebSite getByCode(String code) {
		return query_getByCode.getEntity(code);
	}

	public static WebSite getByDomain(String domain) {
		return query_getByDomain.getEntity(domain, domain);
	}

	public static WebSite byCodeOrDomain(String code, String domain) {
		return query_getByCodeOrDomain.getEntity(code, domain, domain);
	}

	public static WebSite byCup(Cup cup) {
		return query_getByCup.getEntity(cup);
	}

	// True only when the cup is set to link to a website and a site row for that cup actually
	// exists.
	public static boolean usesWebSite(Cup cup) {
		return (cup.getLinkTo() == Cup.LinkTo.WebSite && byCup(cup) != null);
	}

	// Steps run in order on the newly constructed entity: the custom domain is also registered
	// with CustomDomains, the menus are created, and the album getter is called so the
	// content-image album exists from the start, since it creates one when none is found. Empty
	// code or domain leaves that column untouched.
	public static WebSite createWebSite(Cup cup, String domain, String code, User registratorUser) {
		WebSiteImpl site = EntityFactory.construct(WebSiteImpl.class, cup);

		site.setRegistratorUser(registratorUser);
		if (!StringUtils.isEmpty(code)) {
			site.setCode(code);
		}
		if (!StringUtils.isEmpty(domain)) {
			site.setDomain(domain);
			CustomDomains.add(domain, true);
		}
		// setTitle stores nothing, so this call has no lasting effect; the title is always read
		// from the cup.
		site.setTitle(cup.getName().get("name"));
		site.createMenu();
		site.createResultMenu();
		site.getContentImagesAlbum();

		return site;
	}

	// Hstore columns arrive as maps; later box and meta-property updates edit these maps in place.
	public WebSiteImpl(DataSet rs) {
		super(rs);

		cupId = rs.getInt("cupId");
		registratorUserId = rs.getInt("registratorUserId");
		code = rs.getString("code");
		domain = rs.getString("domain");
		title = rs.getString("title");
		colors = rs.getString("colors");
		images = rs.getString("images");
		carousel = rs.getString("carousel");
		skin = rs.getString("skin");
		disabled = rs.isTrue("disabled");
		contentImagesAlbumId = rs.getInt("contentImagesAlbumId");
		frontPageNewsTimeout = rs.getLong("frontPageNewsTimeout");
		metaProperties = rs.getHstoreValues("metaproperties");
		customcss = rs.getString("customcss");
		customheadhtml = rs.getString("customheadhtml");
		boxLocations = rs.getHstoreValues("boxLocations");
	}

	@Override
	public Cup getCup() {
		return CupImpl.SQL.getEntity(cupId);
	}
	@Override
	public void setCup(Cup cup) {
		cupId = cup.getId();

		set("web.webSites", "cupId", cupId);
	}

	@Override
	public User getRegistratorUser() {
		return EntityFactory.get(registratorUserId, UserImpl.class);
	}
	@Override
	public void setRegistratorUser(User user) {
		easySet("registratorUserId", user);
	}

	@Override
	public String getCode() {
		return code;
	}
	@Override
	public void setCode(String code) {
		this.code = code;

		set("web.webSites", "code", code);
	}

	@Override
	public String getDomain() {
		return domain;
	}
	@Override
	public void setDomain(String domain) {
		this.domain = domain;

		set("web.webSites", "domain", domain);
	}

	// A getter with a side effect: when the stored id finds no album, it builds a page in the
	// default language with translated title, menu title and description authored by the current
	// context user, creates an album for the cup bound to that page, and persists the new id.
	@Override
	public WebAlbum getContentImagesAlbum() {
		WebAlbum album = WebAlbumImpl.SQL.getEntity(contentImagesAlbumId);

		if (album == null) {
			Page page = EntityFactory.construct(PageImpl.class, this);
			PageContent pc = page.getContent(getDefaultLanguage(), true);
			pc.setTitle(NameImpl.translate("Web.WebSite.ContentImagesAlbumTitle").get(getDefaultLanguage()));
			pc.setMenuTitle(NameImpl.translate("Web.WebSite.ContentImagesAlbumTitle").get(getDefaultLanguage()));
			pc.setText(NameImpl.translate("Web.WebSite.ContentImagesAlbumDescription").get(getDefaultLanguage()));
			pc.setAuthorUser(Context.getContext().getUser());
			pc.setLastEdited();

			album = EntityFactory.construct(WebAlbumImpl.class, cupId, null, page);

			contentImagesAlbumId = album.getId();
			set("web.webSites", "contentImagesAlbumId", contentImagesAlbumId);
		}

		return album;
	}

	@Override
	public String getHost() {
		if (!StringUtils.isBlank(domain) && CustomDomains.isDomainOk(domain)) {
			return domain;
		}

		return code + "." + Cup.Environment.getCurrent().websiteDomain();
	}
	@Override
	public String getHost(WebRequest wr) {
		if (wr.getTopDomain().equals(domain) ||
				wr.getDomain().equals(domain)) {
			return "";
		} else if (wr.getDomain().equals(code + "." + Cup.Environment.getCurrent().websiteDomain())) {
			return "";
		}

		return getHost();
	}

	@Override
	public String getTitle() {
		return getCup().getNameString();
	}
	@Override
	public void setTitle(String title) {
		// The title is taken from the cup's name, so nothing is stored here
	}

	@Override
	public List<MenuItem> getMenuItems(boolean onlyVisible) {
		return MenuItemImpl.getTopItems(this, onlyVisible);
	}

	@Override
	public List<NewsItem> getNewsItems() {
		return NewsItemImpl.getLatestItems(this);
	}

	@Override
	public List<NewsItem> getNewsItems(int limit) {
		return NewsItemImpl.getLatestItems(this, limit);
	}

	@Override
	public List<NewsItem> getArticles() {
		return NewsItemImpl.getLatestArticles(this);
	}

	@Override
	public List<NewsItem> getArticles(int limit) {
		return NewsItemImpl.getLatestArticles(this, limit);
	}

	@Override
	public PageContent getContents(String url) {
		List<PageContent> pcs = PageContentImpl.byUrl(this, url);

		for (PageContent pc : pcs) {
			return pc;
		}

		return null;
	}

	@Override
	public PageContent getContents(String url, Language lang) {
		return getContents(url, lang, false);
	}

	// Fallback order: first a non-hidden content in the requested language, then one in the cup's
	// default language, then any language; with admin true hidden contents count too. Null only
	// when every step finds nothing.
	public PageContent getContents(String url, Language lang, boolean admin) {
		List<PageContent> pcs = PageContentImpl.byUrl(this, url);

		// Groups contents by language so each language can be tried separately; a missing group is
		// replaced with an empty list by coalesce so the loops simply skip it.
		Map<Language, Set<PageContent>> map = Util.map(pcs, new Util.Mapper<Language, PageContent>() {
			@Override
			public Language map(PageContent thing) {
				return thing.getLanguage();
			}
		});

		for (PageContent pc : Util.coalesce(map.get(lang), new ArrayList<PageContent>())) {
			if (!admin && pc.isHidden()) {
				continue;
			}

			return pc;
		}

		for (PageContent pc : Util.coalesce(map.get(getDefaultLanguage()), new ArrayList<PageContent>())) {
			if (!admin && pc.isHidden()) {
				continue;
			}

			return pc;
		}

		for (PageContent pc : pcs) {
			if (!admin && pc.isHidden()) {
				continue;
			}

			return pc;
		}

		return null;
	}

	@Override
	public Language getDefaultLanguage() {
		return getCup().getDefaultLanguage();
	}

	@Override
	public List<Language> getLanguages() {
		return getCup().getLanguages();
	}

	// Reports whether a url is claimed by a static page template rather than by page content.
	// "index" is always claimed.
	public static boolean templateExists(String url) {
		if (url.equals("index")) {
			return true;
		}

		Cup cup = null;
		Language lang = LanguageImpl.getDefault();
		WebTemplate wt = new TemplateManager("web/templates/websites/pages/").getTemplate(null, cup, url, lang);
		if (wt == null || wt.getTemplate() == null) {
			return false;
		}

		// When no specific template exists the manager resolves to the index template, whose name
		// ends with the default language id in parentheses; getting that name back therefore
		// counts as not existing.
		String templateName = wt.getTemplate().getName();
		return !(templateName.equals("web/templates/websites/index.vm(" + lang.getId() + ")"));
	}

	@Override
	public String findFreeUrl(String url, Page page) {
		PageContent pc = getContents(url);
		int seq = 1;

		String _url = url;

		while ((pc != null && !pc.getPage().equals(page)) || templateExists(_url)) {
			_url = url + "-" + seq;
			pc = getContents(_url);

			seq++;
		}

		return _url;
	}

	// Builds the start page in the default language at url "start" and attaches a Start menu item.
	// The menu title stores the translation key with a leading underscore, while the page title
	// stores the translated text.
	public void createMenu() {
		Page page = EntityFactory.construct(PageImpl.class, this);
		PageContent pc = EntityFactory.construct(PageContentImpl.class, page, getDefaultLanguage());

		pc.setTitle(NameImpl.translate("Web.Pages.StartPageTitle").get(getDefaultLanguage()));
		pc.setMenuTitle("_Web.Pages.StartPageTitle");
		pc.setText(NameImpl.translate("Web.Pages.StartPageDefaultText").get(getDefaultLanguage()));
		pc.setUrl("start");

		MenuItem item = EntityFactory.construct(MenuItemImpl.class, this, page);
		item.setType(MenuItem.MenuItemType.Start);
	}

	// Each result item gets its own empty page at the given url plus a Results menu item; the menu
	// title again stores the key with an underscore.
	private MenuItem createResultMenuItem(String key, String url) {
		Page page = EntityFactory.construct(PageImpl.class, this);
		PageContent pc = EntityFactory.construct(PageContentImpl.class, page, getDefaultLanguage());

		pc.setTitle(NameImpl.translate(key).get(getDefaultLanguage()));
		pc.setMenuTitle("_" + key);
		pc.setText("");
		pc.setUrl(url);

		ResultMenuItemImpl item = EntityFactory.construct(ResultMenuItemImpl.class, this, page);
		item.setType(MenuItem.MenuItemType.Results);

		return item;
	}

	// Builds a "result" parent with five children ranked 1 to 5 (latest, clubs, categories,
	// statistics, player statistics) beneath it. The map item is never given a parent, so it sits
	// at the top level beside the parent, ranked through the no-argument setRank.
	public void createResultMenu() {
		MenuItem parent = createResultMenuItem("Web.Pages.Result.ResultTitle", "result");
		parent.setRank();

		MenuItem i = createResultMenuItem("Web.Pages.Result.LatestTitle", "result/latest");
		i.setParent(parent);
		i.setRank(1);

		i = createResultMenuItem("Web.Pages.Result.RegisteredTitle", "result/clubs");
		i.setParent(parent);
		i.setRank(2);

		i = createResultMenuItem("Web.Pages.Result.CategoriesTitle", "result/categories");
		i.setParent(parent);
		i.setRank(3);

		i = createResultMenuItem("Web.Pages.Result.StatisticsTitle", "result/statistics");
		i.setParent(parent);
		i.setRank(4);

		i = createResultMenuItem("Web.Pages.Result.PlayerStatisticsTitle", "result/playerStatistics");
		i.setParent(parent);
		i.setRank(5);

		i = createResultMenuItem("Web.Pages.Result.MapTitle", "result/map");
		i.setRank();
	}

	@Override
	public MenuManager getMenuManager() {
		MenuManager mgr = new MenuManager(this);
		mgr.init();

		return mgr;
	}

	@Override
	public WebSiteMenu getMenu(WebRequest wr) {
		return new WebSiteMenu(this, wr);
	}

	@Override
	public String getUrl() {
		return "https://" + getHost();
	}

	@Override
	public String getSkin() {
		return skin;
	}
	@Override
	public void setSkin(String skin) {
		this.skin = skin;

		set("web.webSites", "skin", skin);
	}

	@Override
	public WebImageImpl getFacebookImage() {
		if ("xmas".equals(skin)) {
			if (getImages().size() > 1) {
				return getImages().get(1);
			}
		} else if ("spanne".equals(skin)) {
			if (getImages().size() > 2) {
				return getImages().get(2);
			}
		}

		return null;
	}

	@Override
	public List<String> getColors() {
		// The returned list answers out-of-range indexes instead of throwing: past the end it
		// gives the first color, or a fixed fallback color when empty. Example: "red,blue" gives
		// "red" for get(5).
		List<String> _colors = new ArrayList<String>() {
			@Override
			public String get(int index) {
				if (index >= size()) {
					if (isEmpty()) {
						return "#B0D236";
					} else {
						return super.get(0);
					}
				}

				return super.get(index);
			}
		};

		for (String color : colors.split(",")) {
			_colors.add(color);
		}

		return _colors;
	}
	@Override
	public void setColors(String colors) {
		this.colors = colors;

		set("web.webSites", "colors", colors);
	}

	@Override
	public List<WebImageImpl> getImages() {
		// Out-of-range indexes give null here; entries that are not numeric also add null, so the
		// other images keep their positions.
		List<WebImageImpl> _images = new ArrayList<WebImageImpl>() {
			@Override
			public WebImageImpl get(int index) {
				if (index >= size()) {
					return null;
				}

				return super.get(index);
			}
		};

		if (images != null) {
			for (String _id : images.split(",")) {
				WebImageImpl wii = null;
				if (Util.isNumeric(_id)) {
					int id = Integer.parseInt(_id);
					wii = WebImageImpl.getImageById(id);
				}
				_images.add(wii);
			}
		}

		return _images;
	}

	@Override
	public String getImagesString() {
		return images;
	}
	@Override
	public void setImages(String images) {
		this.images = images;

		set("web.webSites", "images", images);
	}

	@Override
	public long getFrontPageNewsTimeout() {
		return frontPageNewsTimeout;
	}

	@Override
	public long getFrontPageNewsTimeoutInDays() {
		// One day is 86,400,000 ms and integer division drops the remainder: 172,800,000 gives 2
		// and 100,000,000 gives 1.
		return frontPageNewsTimeout / (60 * 60 * 1000 * 24);
	}

	@Override
	public void setFrontPageNewsTimeout(long ms) {
		frontPageNewsTimeout = ms;

		set("web.webSites", "frontPageNewsTimeout", frontPageNewsTimeout);
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}
	@Override
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;

		set("web.webSites", "disabled", disabled);
	}

	@Override
	public boolean showFacebookStreamOnStartPage() {
		return getSetting("showFacebookStreamOnStartPage").isTrue();
	}
	@Override
	public void setShowFacebookStreamOnStartPage(boolean value) {
		getSetting("showFacebookStreamOnStartPage").set(value);
	}

	@Override
	public boolean isCommentsEnabled() {
		// Stored inverted under a disabled flag; negating it means a setting that is not true
		// reads as comments enabled.
		return !getSetting("isCommentsDisabled").isTrue();
	}
	@Override
	public void setCommentsEnabled(boolean value) {
		getSetting("isCommentsDisabled").set(!value);
	}

	@Override
	public boolean isValidWebsiteHost(String host) {
		return (host.equals(getCode() + "." + Cup.Environment.getCurrent().websiteDomain()) ||
			host.equals(getDomain()));
	}

	@Override
	public Map<String, String> getMetaProperties() {
		return metaProperties;
	}

	@Override
	public void addMetaProperty(String key, String value) {
		// The in-memory map is changed first and then the hstore column is merged with the same
		// pair, so this object matches the row without reloading.
		metaProperties.put(key, value);

		query_addMetaProperty.executeQuery(key, value, id);
	}

	@Override
	public void removeMetaProperty(String key) {
		metaProperties.remove(key);

		query_removeMetaProperty.executeQuery(key, id);
	}

	@Override
	public String getCustomCSS() {
		return customcss;
	}

	@Override
	public boolean hasCustomCSS() {
		return !StringUtils.isEmpty(customcss);
	}

	@Override
	public void setCustomCSS(String customcss) {
		this.customcss = customcss;

		set("web.webSites", "customcss", customcss);
	}

	@Override
	public String getCustomHeadHtml() {
		return customheadhtml;
	}

	@Override
	public boolean hasCustomHeadHtml() {
		return !StringUtils.isEmpty(customheadhtml);
	}

	@Override
	public void setCustomHeadHtml(String customheadhtml) {
		easySet("customheadhtml", customheadhtml);
	}

	@Override
	public WebSite.WebSiteBoxLocations getNewsBoxLocation() {
		// The news, articles, comments and gallery boxes fall back to Default when the key is
		// missing; the facebook, twitter and instagram boxes below fall back to Sidebar.
		return Util.toEnum(boxLocations.get("news"), WebSite.WebSiteBoxLocations.Default);
	}
	@Override
	public void setNewsBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("news", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getArticlesBoxLocation() {
		return Util.toEnum(boxLocations.get("articles"), WebSite.WebSiteBoxLocations.Default);
	}
	@Override
	public void setArticlesBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("articles", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getCommentsBoxLocation() {
		return Util.toEnum(boxLocations.get("comments"), WebSite.WebSiteBoxLocations.Default);
	}
	@Override
	public void setCommentsBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("comments", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getGalleryBoxLocation() {
		return Util.toEnum(boxLocations.get("gallery"), WebSite.WebSiteBoxLocations.Default);
	}
	@Override
	public void setGalleryBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("gallery", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getFacebookBoxLocation() {
		return Util.toEnum(boxLocations.get("facebook"), WebSite.WebSiteBoxLocations.Sidebar);
	}
	@Override
	public void setFacebookBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("facebook", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getTwitterBoxLocation() {
		return Util.toEnum(boxLocations.get("twitter"), WebSite.WebSiteBoxLocations.Sidebar);
	}
	@Override
	public void setTwitterBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("twitter", location);
	}

	@Override
	public WebSite.WebSiteBoxLocations getInstagramBoxLocation() {
		return Util.toEnum(boxLocations.get("instagram"), WebSite.WebSiteBoxLocations.Sidebar);
	}
	@Override
	public void setInstagramBoxLocation(WebSite.WebSiteBoxLocations location) {
		setBoxLocation("instagram", location);
	}

	// Updates the map, then merges one key into the column; COALESCE turns a null column into an
	// empty hstore so the merge still yields a value. The entity itself fills the id placeholder,
	// as the cup does in byCup.
	private void setBoxLocation(String key, WebSite.WebSiteBoxLocations location) {
		boxLocations.put(key, location.toString());

		query_setBoxLocation.executeQuery(key, location.toString(), this);
	}

	@Override
	public WebSiteBoxManager getBoxManager() {
		return new WebSiteBoxManager(this);
	}

	@Override
	public void setCarousel(String carousel) {
		this.carousel = carousel;

		set("web.webSites", "carousel", carousel);
	}

	// Flat form written into the carousel column: only the image id and link url go through Gson,
	// and makeCarouselImage loads the image by id again when read.
	public static class InternalCarouselImage implements Serializable {
		private static final long serialVersionUID = 4695981083820021083L;

		public final int imageId;
		public final String linkUrl;

		public InternalCarouselImage(CarouselImage ci) {
			imageId = EntityImpl.id(ci.image);
			linkUrl = ci.linkUrl;
		}

		public CarouselImage makeCarouselImage() {
			WebImageImpl image = WebImageImpl.getImageById(imageId);
			return new CarouselImage(image, linkUrl);
		}
	}

	@Override
	public List<CarouselImage> getCarouselImages() {
		List<CarouselImage> _images = new ArrayList<>();

		if (carousel != null) {
			if (carousel.startsWith("[")) { //is JSON
				List<InternalCarouselImage> internalImages = gson.fromJson(carousel, new TypeToken<List<InternalCarouselImage>>(){}.getType());
				for (InternalCarouselImage ici : internalImages) {
					_images.add(ici.makeCarouselImage());
				}
			} else { //is comma-separated
				for (String _id : carousel.split(",")) {
					WebImageImpl wii = null;
					if (Util.isNumeric(_id)) {
						int id = Integer.parseInt(_id);
						wii = WebImageImpl.getImageById(id);
					}
					if (wii != null) {
						_images.add(new CarouselImage(wii, null));
					}
				}
			}
		}

		return _images;
	}
	@Override
	public void setCarouselImages(List<CarouselImage> images) {
		List<InternalCarouselImage> internalImages = Util.convertList(images, new Util.Converter<CarouselImage, InternalCarouselImage>() {
			@Override
			public InternalCarouselImage convert(CarouselImage s) {
				return new InternalCarouselImage(s);
			}
		});
		String json = gson.toJson(internalImages);
		setCarousel(json);
	}

	@Override
	public Instagram getInstagram() {
		return Instagram.me();
	}
}
