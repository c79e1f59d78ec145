/*
 * Serves the website admin API under the "website" path: sub-resource locators hand off to the
 * section resources, and PUT handlers write site settings to the current WebSite or to its Cup.
 * Every handler except boxLocations first calls ensureWebAdmin, which throws 403 unless the
 * request has a user who holds the cup's webAdmin resource. The sub-resources come from Jersey's
 * ResourceContext, so their own @Context fields are injected before they run. Changing the domain
 * also registers it with CustomDomains and clears persistent-tainted cache entries, both locally
 * and by broadcast.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.cup.iface.Cup;
import modules.web.CustomDomains;
import modules.web.core.WebRequest;
import modules.web.core.rest.website.CarouselResource;
import modules.web.core.rest.website.CustomCSSResource;
import modules.web.core.rest.website.CustomHeadHtmlResource;
import modules.web.core.rest.website.DisabledWebsiteResource;
import modules.web.core.rest.website.HiddenWebsiteResource;
import modules.web.core.rest.website.MenuResource;
import modules.web.core.rest.website.MetaPropertiesResource;
import modules.web.core.rest.website.NewsResource;
import modules.web.core.rest.website.SponsorsResource;
import modules.web.website.iface.WebSite;

import org.apache.commons.lang.StringUtils;

@Path("website")
public class WebsiteAdminResource {
	/**
	 * Per-request context injected by Jersey; every handler reads the website, user and cup
	 * through it.
	 */
	@Context WebRequest wr;
	@Context ResourceContext resourceContext;

	/**
	 * A locator has no HTTP method annotation, so Jersey calls it to get the object that handles
	 * the rest of the path; checking here covers every request under "sponsors". The locators
	 * below follow the same pattern.
	 */
	@Path("sponsors")
	public SponsorsResource sponsors() {
		ensureWebAdmin();
		return resourceContext.getResource(SponsorsResource.class);
	}

	@Path("carousel")
	public CarouselResource carousel() {
		ensureWebAdmin();
		return resourceContext.getResource(CarouselResource.class);
	}

	@Path("news")
	public NewsResource news() {
		ensureWebAdmin();
		return resourceContext.getResource(NewsResource.class);
	}

	@Path("menu")
	public MenuResource menu() {
		ensureWebAdmin();
		return resourceContext.getResource(MenuResource.class);
	}

	@Path("metaproperties")
	public MetaPropertiesResource metaProperties() {
		ensureWebAdmin();
		return resourceContext.getResource(MetaPropertiesResource.class);
	}

	@Path("customcss")
	public CustomCSSResource customCssProperties() {
		ensureWebAdmin();
		return resourceContext.getResource(CustomCSSResource.class);
	}

	@Path("customheadhtml")
	public CustomHeadHtmlResource customHeadHtmlProperties() {
		ensureWebAdmin();
		return resourceContext.getResource(CustomHeadHtmlResource.class);
	}

	@Path("disabled")
	public DisabledWebsiteResource disabled() {
		ensureWebAdmin();
		return resourceContext.getResource(DisabledWebsiteResource.class);
	}

	@Path("hidden")
	public HiddenWebsiteResource hidden() {
		ensureWebAdmin();
		return resourceContext.getResource(HiddenWebsiteResource.class);
	}

	@Path("settings/domainName")
	@PUT
	@Consumes("text/plain")
	public void setDomainName(String domainName) {
		// The admin check runs before anything is written, so a rejected call changes nothing.
		ensureWebAdmin();
		wr.getWebSite().setDomain(domainName);
		// The new domain is stored on the site first and then registered with CustomDomains (flag
		// true).
		CustomDomains.add(domainName, true);
		// Entries keyed under the persistent taint are cleared locally, then broadcastClear sends
		// the same clear for the same key, so cached data is rebuilt with the new domain.
		CacheManager.me().clear(new CacheKey(Taints.persistant));
		CacheManager.me().broadcastClear(new CacheKey(Taints.persistant));
	}

	/**
	 * Each field holds the resolved address as text, or "unknown" when the lookup fails.
	 */
	public static class DomainTestResult {
		public String topIp;
		public String wwwIp;
	}

	@Path("settings/domainName/test")
	@GET
	public DomainTestResult testDomainNames() {
		ensureWebAdmin();
		// The domain is read from the site, not from the request, so this tests what is already
		// stored.
		String domain = wr.getWebSite().getDomain();
		DomainTestResult result = new DomainTestResult();
		try {
			InetAddress top = InetAddress.getByName(domain);
			result.topIp = top.getHostAddress();
		} catch (UnknownHostException e) {
			result.topIp = "unknown";
		}
		try {
			InetAddress www = InetAddress.getByName("www." + domain);
			result.wwwIp = www.getHostAddress();
		} catch (UnknownHostException e) {
			result.wwwIp = "unknown";
		}
		return result;
	}


	/**
	 * Request body for the combined Facebook PUT; the single-field endpoints below set each value
	 * on its own.
	 */
	public static class WebSiteAdminFacebookSettings {
		public String likeUrl;
		public boolean showStream;
		public WebSite.WebSiteBoxLocations location;
	}



	@Path("settings/facebook/likeurl")
	@Consumes("text/plain")
	@PUT
	public void setFacebookLikeUrl(String likeUrl) {
		ensureWebAdmin();
		// The like URL is stored on the cup, while stream visibility and box location are stored
		// on the website.
		wr.getWebSite().getCup().setFacebookLikeUrl(likeUrl);
	}

	@Path("settings/facebook/showstream")
	@Consumes("text/plain")
	@PUT
	public void setFacebookShowStream(boolean value) {
		ensureWebAdmin();
		wr.getWebSite().setShowFacebookStreamOnStartPage(value);
	}

	@Path("settings/facebook/location")
	@Consumes("text/plain")
	@PUT
	public void setFacebookBoxLocation(WebSite.WebSiteBoxLocations value) {
		ensureWebAdmin();
		wr.getWebSite().setFacebookBoxLocation(value);
	}

	@Path("settings/facebook")
	@PUT
	public void setFacebookSettings(WebSiteAdminFacebookSettings settings) {
		ensureWebAdmin();
		wr.getWebSite().getCup().setFacebookLikeUrl(settings.likeUrl);
		wr.getWebSite().setShowFacebookStreamOnStartPage(settings.showStream);
		wr.getWebSite().setFacebookBoxLocation(settings.location);
	}


	public static class WebSiteAdminTwitterSettings {
		public String twitterUsername;
		public WebSite.WebSiteBoxLocations location;
	}

	@Path("settings/twitter/twitterUsername")
	@Consumes("text/plain")
	@PUT
	public void setTwitterUsername(String value) {
		ensureWebAdmin();
		wr.getWebSite().getCup().setTwitterUsername(value);
	}

	@Path("settings/twitter/location")
	@Consumes("text/plain")
	@PUT
	public void setTwitterBoxLocation(WebSite.WebSiteBoxLocations value) {
		ensureWebAdmin();
		wr.getWebSite().setTwitterBoxLocation(value);
	}

	@Path("settings/twitter")
	@PUT
	public void setTwitterSettings(WebSiteAdminTwitterSettings settings) {
		ensureWebAdmin();
		wr.getWebSite().getCup().setTwitterUsername(settings.twitterUsername);
		wr.getWebSite().setTwitterBoxLocation(settings.location);
	}

	public static class WebSiteAdminInstagramSettings {
		public String instagramUserId;
		public String instagramTags;
		public WebSite.WebSiteBoxLocations location;
	}

	@Path("settings/instagram/instagramUserId")
	@Consumes("text/plain")
	@PUT
	public void setInstagramUserId(String value) {
		ensureWebAdmin();
		// Blank input (null, empty or whitespace only) is stored as "" rather than passed through.
		if(StringUtils.isBlank(value)) {
			wr.getWebSite().getCup().setInstagramUserId("");
		}else {
			wr.getWebSite().getCup().setInstagramUserId(value);
		}
	}

	@Path("settings/instagram/instagramTags")
	@Consumes("text/plain")
	@PUT
	public void setInstagramTags(String value) {
		ensureWebAdmin();
		// A blank value stores an empty list, which clears all tags.
		if(StringUtils.isBlank(value)) {
			wr.getWebSite().getCup().setInstagramTags(new ArrayList<String>());
		}else {
			// Splits on single commas or spaces, drops blank pieces, trims the rest and strips one
			// leading "#". Example: "#foo, bar" gives "#foo", "", "bar", which becomes ["foo",
			// "bar"].
			String[] parts=value.split("[, ]");
			List<String> tags=new ArrayList<>();
			for(String p : parts) {
				if(!StringUtils.isBlank(p)) {
					p=p.trim();
					if(p.startsWith("#")) {
						p=p.substring(1);
					}
					tags.add(p);
				}
			}
			wr.getWebSite().getCup().setInstagramTags(tags);
		}
	}

	@Path("settings/instagram/location")
	@Consumes("text/plain")
	@PUT
	public void setInstagramBoxLocation(WebSite.WebSiteBoxLocations value) {
		ensureWebAdmin();
		wr.getWebSite().setInstagramBoxLocation(value);
	}

	@Path("settings/instagram")
	@PUT
	public void setInstagramSettings(WebSiteAdminInstagramSettings settings) {
		ensureWebAdmin();
		setInstagramBoxLocation(settings.location);
		setInstagramTags(settings.instagramTags);
		setInstagramUserId(settings.instagramUserId);
	}

	public static class WebSiteAdminCommentSettings {
		public boolean commentsEnabled;
		public WebSite.WebSiteBoxLocations location;
	}

	/**
	 * Three overloads share this name and are told apart by path; this one takes a JSON body with
	 * both fields.
	 */
	@Path("settings/comments")
	@PUT
	public void setCommentsEnabled(WebSiteAdminCommentSettings value) {
		ensureWebAdmin();
		wr.getWebSite().setCommentsEnabled(value.commentsEnabled);
		wr.getWebSite().setCommentsBoxLocation(value.location);
	}

	@Path("settings/comments/commentsEnabled")
	@PUT
	public void setCommentsEnabled(boolean value) {
		ensureWebAdmin();
		wr.getWebSite().setCommentsEnabled(value);
	}

	@Path("settings/comments/location")
	@PUT
	public void setCommentsEnabled(WebSite.WebSiteBoxLocations value) {
		ensureWebAdmin();
		wr.getWebSite().setCommentsBoxLocation(value);
	}

	/**
	 * No admin check; returns every box location value so clients can offer the choices.
	 */
	@GET
	@Path("boxLocations")
	public WebSite.WebSiteBoxLocations[] getPlacements() {
		return WebSite.WebSiteBoxLocations.values();
	}


	/**
	 * An anonymous request is never an admin; otherwise the request's cup decides whether the user
	 * holds webAdmin.
	 */
	private boolean isWebAdmin() {
		if(wr.getUser()!=null) {
			return wr.getCup().hasResource(wr.getUser(), Cup.Resources.webAdmin);
		}else{
			return false;
		}
	}
	/**
	 * Throwing WebApplicationException ends the request with 403 Forbidden before the caller goes
	 * on.
	 */
	private void ensureWebAdmin() {
		if(!isWebAdmin()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

	}
}
