/*
 * Wraps one servlet request and its response for the web layer. prepare() parses the path, copies
 * the query parameters, resolves the ids through WebIds and strips a leading id segment from the
 * target. It then builds the page head and attaches a session, taken first from a setSessionId
 * parameter and otherwise from the session cookie. Most getters read the ids, so prepare() has to
 * run before them. The Velocity context is built on first use and bundles the ids, user, session
 * guard and tools bound to this request. Cookie, redirect and cache-header helpers write to the
 * response, with cookies scoped to the parent of the request host.
 */
package modules.web.core;

import common.Util;
import common.bench.TimingProgressListener;
import common.cache.CacheSession;
import common.cache.Taints;
import common.context.Context;
import common.context.ThreadContextMap;
import common.log.Logga;
import common.session.Session;
import common.session.SessionGuard;
import common.session.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.DomainSecret;
import modules.web.WebPageCache;
import modules.web.core.iface.Site;
import modules.web.core.impl.WebContext;
import modules.web.core.rest.RegResource;
import modules.web.core.rest.RestUtilsWithoutDeps;
import modules.web.tools.AdvertiserTool;
import modules.web.tools.AssetTool;
import modules.web.tools.BaptizerTool;
import modules.web.tools.BlacklistTool;
import modules.web.tools.CompressorTool;
import modules.web.tools.EconomyTool;
import modules.web.tools.EntityTool;
import modules.web.tools.FormatTool;
import modules.web.tools.GothiaTool;
import modules.web.tools.IcalTool;
import modules.web.tools.LodgingTool;
import modules.web.tools.NameTool;
import modules.web.tools.OnboardingUnsubscribeTool;
import modules.web.tools.PayexTool;
import modules.web.tools.RegmanTool;
import modules.web.tools.SearchTool;
import modules.web.tools.SecurityTool;
import modules.web.tools.ServiceTool;
import modules.web.tools.StatisticsTool;
import modules.web.tools.WebSiteTool;
import modules.web.tools.WebTool;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.postgresql.util.Base64;

public class WebRequest {

	/**
	 * Name of the cookie holding the session id; setSession and clearSession write it, and
	 * fetchSessionId reads it.
	 */
	public final static String cookieSessionName = "CupManSessionId";
	private WebPath path;
	private WebIds ids;
	private HttpServletRequest req;
	private HttpServletResponse resp;
	private WebContext wc;
	private VelocityContext velContext;

	/**
	 * Keeps the last two dot-separated labels: "a.b.c" splits into three parts and yields "b.c". A
	 * host with fewer than two labels is returned unchanged.
	 */
	public static String getTopDomain(String domain) {
		List<String> parts = Arrays.asList(domain.split("\\."));
		if(parts.size() < 2)
			return domain; // nothing to do here
		parts = parts.subList(parts.size()-2, parts.size());
		String topDomain = Util.join(parts, ".");
		return topDomain;
	}

	/**
	 * Returns the object stored under "WebRequest" in the current thread's context properties,
	 * cast to this type; null if nothing is stored there.
	 */
	public static WebRequest getCurrent() {
		return (WebRequest) ThreadContextMap.getThreadContext().getProperties().get("WebRequest");
	}

	/**
	 * Filled in prepare() with one value per name, the first one getParameter returns.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String[] args = new String[0];
	private Map<String, String> settings = new HashMap<String, String>();
	private Map<String, Object> requestProperties = new HashMap<String, Object>();
	private CacheSession cacheSession;
	private boolean hasRedirected;
	private boolean notFound;
	private WebPageHead head;
	private Session session;
	private String baseUrl = "";
	private TimingProgressListener tpl;
	/**
	 * Page cache timeout, where zero means unset; setCacheTimeout only ever lowers it once set.
	 */
	private long cacheTimeout;


	public WebRequest(WebContext wc, HttpServletRequest req, HttpServletResponse resp) {
		this.wc = wc;
		this.req = req;
		this.resp = resp;
		this.cacheSession = new CacheSession();
	}

	public void prepare() {
		getTimingProgressListener().begin("WebPath");
		path = new WebPath(req);
		getTimingProgressListener().endBegin("WebIds");
		// Parameters are gathered before WebIds is constructed with this request.
		Enumeration<String> e = req.getParameterNames();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			params.put(key, req.getParameter(key));
		}
		ids = new WebIds(path, this);
		ids.init(getWebSite());
		if(ids.wasIds()) {
			// remove number of ids
			List<String> parts = WebPath.divide(path.getTarget());
			parts.remove(0); // remove /id/3 (for example) or /rest/5
			path.setTarget(WebPath.buildPath(parts)); // corrective surgery
		}
		getTimingProgressListener().endBegin("Rest");
		head = new WebPageHead(this);
		head.addMetaProperty("og:url", getRequestedURL(), WebPageHead.MetaPropertyType.Facebook);
		getTimingProgressListener().endBegin("fetchSession");
		// an explicit session id parameter takes precedence over the cookie; the session it hands over
		// is renewed, so that the id in the link never becomes the browser's own
		String setSessionId = params.get("setSessionId");
		if(setSessionId != null) {
			Session _session = SessionManager.me().getSession(setSessionId);
			if(_session != null) {
				Session renewed = SessionManager.me().newSession();
				// A user id of zero counts as no user, so only a logged-in user is carried over;
				// the post id is copied either way.
				if(_session.getUserId() != 0)
					SessionManager.me().setUserId(renewed, _session.getUserId());
				SessionManager.me().setPostId(renewed, _session.getPostId());
				// The old session is removed once its data has been copied to the renewed one.
				SessionManager.me().remove(_session);
				// setSession also writes the renewed id into the session cookie; the session is
				// looked up again by id before it is stored.
				setSession(SessionManager.me().getSession(renewed.getId()));
			}
		}
		// Reached when there was no setSessionId or it matched no session.
		if(session == null)
			fetchSession();
		getTimingProgressListener().end();
	}

	/**
	 * slightly expensive.
	 */
	public String getRequestedURL() {
		return getScheme() + "://" + getDomain() + getPath().getRequestedURI();
	}

	/**
	 * uses String concatenation to support cachekeys;
	 */
	public String getRequestedURL_cachekey() {
		// Unlike getRequestedURL, this uses the raw server name, path info and query string; a
		// missing query string becomes the text "null" through concatenation.
		return req.getServerName() + req.getPathInfo() + "?" + req.getQueryString();
	}

	/**
	 * For REST requests, RegResource adds the REST code parameters to the builder.
	 */
	public UriBuilder getUriBuilder() {
		UriBuilder builder = UriBuilder.fromPath(getRequestedURL());
		if(getIds().isREST()) {
			builder = RegResource.setRestCodeParams(builder, this);
		}
		return builder;
	}


	public WebContext getContext() {
		return wc;
	}

	public WebPath getPath() {
		return path;
	}

	/**
	 * Prefixes paths under the result and regman roots, e.g. root /pages/result with path /x
	 * reports /result/x, and root /pages/regman gives /reg/x.
	 */
	public String getAnalyticsPath() {
		String path = getPath().getPath();
		String root = getPath().getRoot();
		if(root.equals("/pages/result"))
			path = "/result" + path;
		if(root.equals("/pages/regman"))
			path = "/reg" + path;
		return path;
	}

	public WebIds getIds() {
		return ids;
	}

	/**
	 * Layers a per-request context over the shared one from WebContext, so names put here take
	 * precedence over shared ones. Each tool is a new instance bound to this request.
	 * getLanguage() must not be null, since its code is read directly.
	 */
	private void buildVelocityContext() {
		VelocityContext vc = new VelocityContext(wc.getVelocityContext());
		WebIds ids = getIds();
		vc.put("site", ids.getSite());
		vc.put("user", getUser()); // help cache usage?
		vc.put("environment", Cup.Environment.getCurrent());
		vc.put("sessionGuard", getSessionGuard());
		vc.put("lang", ids.getLanguage());
		vc.put("langCode", ids.getLanguage().getCode());
		vc.put("edition", ids.getEdition());
		vc.put("cup", ids.getCup());
		vc.put("subCup", ids.getSubCup());
		vc.put("tournament", TournamentImpl.get(ids.getEdition(), ids.getSubCup()));
		vc.put("wr", this);
		vc.put("params", params);
		vc.put("baseUrl", ids.getGenerator().withSlash());
		vc.put("ids", ids.getIds());
		vc.put("nameTool", new NameTool(this));
		vc.put("entityTool", new EntityTool(this));
		vc.put("blacklistTool", new BlacklistTool(this));
		vc.put("onboardingUnsubscribeTool", new OnboardingUnsubscribeTool(this));
		vc.put("searchTool", new SearchTool(this));
		vc.put("serviceTool", new ServiceTool(this));
		vc.put("webTool", new WebTool(this));
		vc.put("john", new BaptizerTool(this, getCup(), getLanguage()));
		vc.put("formatTool", new FormatTool(this));
		vc.put("lodgingTool", new LodgingTool(this));
		vc.put("webSiteTool", new WebSiteTool(this));
		vc.put("regmanTool", new RegmanTool(this));
		vc.put("payexTool", new PayexTool(this));
		vc.put("icalTool", new IcalTool(this));
		vc.put("gothiaTool", new GothiaTool(this));
		vc.put("compressorTool", new CompressorTool());
		vc.put("assets", new AssetTool());
		vc.put("statTool", new StatisticsTool(this));
		vc.put("adTool", new AdvertiserTool(this));
		vc.put("economyTool", new EconomyTool(this));
		vc.put("guard", new SecurityTool(this));
		this.velContext = vc;
	}

	/**
	 * Built on the first call and reused, so the tools keep their state for the rest of the
	 * request.
	 */
	public VelocityContext getVelocityContext() {
		if(velContext == null)
			buildVelocityContext();
		return velContext;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}
	public String[] getArgs() {
		return args;
	}

	public Language getLanguage() {
		return getIds().getLanguage();
	}


	public Locale getLocale() {
		return new Locale(getLanguage().getCode());
	}


	public Edition getEdition() {
		Edition edition = getIds().getEdition();
		return edition;
	}

	public Organizer getOrganizer() {
		return getIds().getOrganizer();
	}

	/**
	 * Falls back to the cup of the website matched by the host when the ids carry no cup; null if
	 * neither has one.
	 */
	public Cup getCup() {
		Cup cup = getIds().getCup();
		if(cup == null) {
			WebSite webSite = getWebSite();
			if(webSite != null)
				cup = webSite.getCup();
		}
		return cup;
	}
	
	/**
	 * Resets only the cup id in the thread's global context to zero; the ids held by this request
	 * are untouched.
	 */
	public void noCup() {
		Context.getContext().setCupId(0);
	}

	public Site getSite() {
		return getIds().getSite();
	}

	public SubCup getSubCup() {
		SubCup sc = getIds().getSubCup();
		return sc;
	}

	/**
	 * Without a sub-cup in the ids, takes the edition's first sub-cup; an edition with no sub-cups
	 * makes get(0) throw.
	 */
	public SubCup inferSubCup(Edition ed) {
		SubCup sc = getSubCup();
		if (sc == null) {
			sc = ed.getSubCups().get(0);
		}
		return sc;
	}


	/**
	 * Returns the first cookie whose name matches exactly, or null when there is no match or the
	 * request carries no cookies.
	 */
	public Cookie getCookie(String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies == null) return null;
		for(Cookie c : cookies)
			if(c.getName().equals(name))
				return c;
		return null;
	}

	private String fetchSessionId() {
		Cookie cookie = getCookie(cookieSessionName);
		if(cookie != null)
			return cookie.getValue();
		return null;
	}

	/**
	 * An unknown session id leaves session null and is only logged.
	 */
	private void fetchSession() {
		if(WebButler.shouldCache(this))
			return; // never fetch session if likely cached
		String sessionId = fetchSessionId();
		if(sessionId != null) {
			getTimingProgressListener().begin("SessMan");
			session = SessionManager.me().getSession(sessionId);
			getTimingProgressListener().end();
			if(session == null)
				Logga.Debug("Session", "There was no session with the given id");
			else
				Logga.Debug("Session", "Found session. UserId:" + session.getUserId());
		}
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Checked in order: an email code valid for the form, then a team's numeric public access
	 * code, then the ordinary session. The first match wins, and the session fallback is used even
	 * when the session is null.
	 */
	public SessionGuard getSessionGuard() {
		/*
		 * if both email and code are present, then a password is possibly not present,
		 * so sessionguard requires specific verification for the given user.
		 */
		if(params.containsKey("email") &&
		   params.containsKey("code") &&
		   params.containsKey("formId")) {
			String email = params.get("email");
			String code = params.get("code");
			int formId = Util.toInt(params.get("formId"));
			boolean valid = Util.equals(code, RestUtilsWithoutDeps.makeEmailTeamsCode(formId, email));
			if(valid)
				return SessionGuard.Build.from(email);
		}
		// A code that failed the email check above is still tried here as a team access code when
		// teamId is present.
		if(params.containsKey("code") &&
				params.containsKey("teamId")) {
			int teamId = Util.toInt(params.get("teamId"));
			Team team = EntityFactory.get(teamId, TeamImpl.class);
			TeamSubPostWrapper tspw = team.getSubPostWrapper();
			String correctCode = tspw.getNumericPublicAccessCode();
			if(Util.equals(params.get("code"), correctCode)) {
				return SessionGuard.Build.from(tspw);
			}
		}
		return SessionGuard.Build.from(getSession());
	}

	/**
	 * The leading dot scopes cookies to the top domain and its subdomains, e.g. host a.b.c gives
	 * ".b.c".
	 */
	private String getCookieDomain() {

		return "." + getTopDomain();
	}

	/**
	 * Creates a new session and sets its cookie only when none is attached and create is true.
	 */
	public Session getSession(boolean create) {
		Session s = getSession();
		if(s == null && create) {
			s = SessionManager.me().newSession();
			setSession(s);
		}
		return s;
	}
	/**
	 * With no max age set, the cookie lasts until the browser closes.
	 */
	public void setCookie(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setDomain(getCookieDomain());
		cookie.setPath("/");
		resp.addCookie(cookie);
	}
	public void setCookie(String name, String value, int maxAgeSeconds) {
		Cookie cookie = new Cookie(name, value);
		cookie.setDomain(getCookieDomain());
		cookie.setPath("/");
		cookie.setMaxAge(maxAgeSeconds);
		resp.addCookie(cookie);
	}

	/**
	 * The session must be non-null because its id is read for the cookie.
	 */
	public void setSession(Session session) {
		this.session = session;
		Cookie cookie = new Cookie(cookieSessionName, session.getId());
		cookie.setDomain(getCookieDomain());
		cookie.setPath("/");
		resp.addCookie(cookie);
	}
	/**
	 * A max age of zero tells the browser to delete the cookie. The domain and path match those
	 * set by setSession so that the deletion applies to the same cookie.
	 */
	public void clearSession() {
		Cookie cookie = new Cookie(cookieSessionName, "");
		cookie.setMaxAge(0);
		cookie.setDomain(getCookieDomain());
		cookie.setPath("/");
		resp.addCookie(cookie);
		this.session = null;
	}

	/**
	 * Loads the user for the session's user id; with no session it returns null without a lookup.
	 */
	public User getUser() {
		Session s = getSession();
		if(s != null)
			return (User) UserImpl.SQL.getEntity(s.getUserId());
		return null;
	}

	/**
	 * Keeps the smallest timeout requested: from 0, a call with 600 stores 600; a later 300
	 * replaces it, and a later 900 does not.
	 */
	public void setCacheTimeout(long timout) {
		if(this.cacheTimeout == 0 || this.cacheTimeout > timout)
			this.cacheTimeout = timout;
	}
	/**
	 * Registers the page cache under the request's cache value before starting the cache session;
	 * cacheFinish reads that registered page, so it must follow this.
	 */
	public void cacheBegin() {
		cacheSession.registerCache(wc.getPageCache(), WebPageCache.getCacheValue(req)); // TODO: DECOUPLE!!
		cacheSession.cacheBegin();
	}
	/**
	 * Stamps the response content type and the smallest requested timeout on the cached page
	 * before the cache session finishes.
	 */
	public void cacheFinish() {
		WebPageCache.CachePage page = cacheSession.getCacheSessionValue(wc.getPageCache());
		page.contentType = resp.getContentType();
		page.timeout = this.cacheTimeout;
		cacheSession.cacheFinish();
	}
	public void cacheMe(String taint, int... ids) {
		cacheSession.cacheMe(taint, ids);
	}

	public void cacheMe(Taints taint, int... ids) {
		cacheSession.cacheMe(taint, ids);
	}


	public void noCache() {
		cacheSession.taint();
		setCacheHeaders(false);
	}

	public CacheSession getCacheSession() {
		return this.cacheSession;
	}


	public String getUserAgent() {
		return req.getHeader("User-Agent");
	}

	public boolean isAdmin() {

		return ids.isAdmin();
	}

	public HttpServletRequest getRequest() {
		return req;
	}

	public HttpServletResponse getResponse() {
		return resp;
	}

	/**
	 * Case-insensitive check of the Via header, where a missing header counts as empty.
	 */
	public boolean isViaSquid() {
		String via = Util.coalesce(req.getHeader("Via"), "");
		return via.toLowerCase().contains("squid");
	}

	public boolean hasRedirected() {
		return hasRedirected;
	}

	/**
	 * Marks the request as redirected first. Only the last path segment before "?" is URL-encoded,
	 * and the query after it is kept as is.
	 */
	public void sendRedirect(String path, Map<String, String> addParams) throws IOException {
		this.hasRedirected = true;
		String[] parts = path.split("/");
		String end = parts[parts.length-1];
		String[] ends = end.split("\\?");
		// Whitespace becomes %20 before encoding, which URLEncoder turns into %2520; that is
		// turned back later. %23 is restored to "#" so a fragment survives. For example, "a b?x=1"
		// becomes "a%2520b", then "a%20b?x=1".
		parts[parts.length-1] = URLEncoder.encode(ends[0].replaceAll("\\s", "%20"), "utf-8").replace("%23", "#"); // only keep hash
		if(ends.length == 2)
			parts[parts.length-1] = parts[parts.length-1] + "?" + ends[1];

		path = "";
		for(String part : parts)
			path += part + "/";
		// Drops the slash appended after the last part by the join loop.
		path = path.substring(0, path.length()-1);
		path = path.replaceAll("%2520", "%20");
		// Each extra parameter is joined with "?" or "&", depending on whether the path already
		// has a query. String.valueOf turns a null value into "null".
		if(addParams != null) {
			for(String key : addParams.keySet()) {
				String value = addParams.get(key);
				if(path.contains("?"))
					path += "&";
				else
					path +="?";
				path += URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(String.valueOf(value), "utf-8");
			}
		}
		// TODO: doesnt actually check if that's needed, just assumes
		if(!path.startsWith("http"))
			path = getScheme() + "://" + getDomain() + path;
		// The redirect response is marked uncachable before it is sent.
		setCacheHeaders(false);
		resp.sendRedirect(path);
	}
	/**
	 * Carries all of the current request's parameters over to the target.
	 */
	public void sendRedirect(String path) throws IOException {
		sendRedirect(path, params);
	}

	public void setCacheHeaders(boolean doCache) {
		HttpServletResponse resp = getResponse();
		Util.setCacheHeaders(resp, doCache);
	}

	public String getParam(String key) {
		return params.get(key);
	}
	public int getIntParam(String key) {
		return Util.toInt(getParam(key));
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Map<String, String> getSettings() {
		// currently not saved anywhere!
		return settings;
	}

	public void setNotFound() {
		this.notFound = true;
	}
	public boolean isNotFound() {
		return notFound;
	}

	public boolean isOnWebSite() {
		return getWebSite() != null;
	}


	/**
	 * Takes the host part before "." plus the website domain, e.g. "x." followed by that domain
	 * gives "x"; any other host gives null.
	 */
	public String getCupCode() {
		String server = req.getServerName();
		int index = server.indexOf("." + Cup.Environment.getCurrent().websiteDomain()); // the website domain is an infix, needs period
		if(index > -1)
			return server.substring(0, index);
		return null;
	}

	public String getDomain() {
		return req.getServerName();
	}

	public String getTopDomain() {
		return WebRequest.getTopDomain(getDomain());
	}

	/**
	 * Looked up anew on every call from the cup code and the full host name.
	 */
	public WebSite getWebSite() {
		return WebSiteImpl.byCodeOrDomain(getCupCode(), getDomain());
	}

	public WebPageHead getHead() {
		return head;
	}

	public String getFacebookCookie(String key) {
		DomainSecret fb = DomainSecret.getDomainSecret(getTopDomain());
		// The cookie name is the domain's API key, with "_" and the key appended when the key is
		// non-empty.
		String fullCookie = (key == null || key.isEmpty()) ? fb.getFacebookApiKey() : (fb.getFacebookApiKey() + "_" + key);
		Cookie cookie = getCookie(fullCookie);
		if(cookie == null)
			return null;
		return cookie.getValue();
	}

	/**
	 * The fbsr_ cookie holds signature.payload. The payload is HMAC-SHA256-signed with the
	 * domain's app secret and compared with the signature part in URL-safe Base64 without padding.
	 */
	public boolean isValidFacebookUser() {
		DomainSecret secret = DomainSecret.getDomainSecret(getTopDomain());
		Cookie cookie = getCookie("fbsr_" + secret.getFacebookApiKey());
		if(cookie == null)
			return false;
		String[] cookieValues = cookie.getValue().split("\\.");
		String digested = digest(cookieValues[1], secret.getFacebookSecret());
		return digested.equals(cookieValues[0]);
	}

	/**
	 * HmacSHA256 and UTF-8 are required on every Java platform, so those exceptions are rethrown
	 * as Errors; a rejected key becomes a RuntimeException.
	 */
	private static String digest(String encoded, String secret) {
        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
            hmacSha256.init(key);
            byte[] mac = hmacSha256.doFinal(encoded.getBytes("UTF-8"));

            // We need to convert to Facebook's urlsafe Base 64. I.e. replace / with _ and + with -
            String s = Base64.encodeBytes(mac);
            return s.replace("/", "_").replace("+", "-").replace("=", "");
        } catch (NoSuchAlgorithmException e) { throw new Error("Never thrown", e); }
        catch (UnsupportedEncodingException e) { throw new Error("Never thrown", e); }
        catch (InvalidKeyException e) {  throw new RuntimeException("Invalid key", e); }
    }

	/**
	 * Only after the signature checks out, decodes the payload JSON and extracts the digits of
	 * user_id with a regex rather than a JSON parser.
	 */
	public String getFacebookUid() {
		if(isValidFacebookUser()) {
			DomainSecret secret = DomainSecret.getDomainSecret(getTopDomain());
			Cookie cookie = getCookie("fbsr_" + secret.getFacebookApiKey());
			String[] cookieValues = cookie.getValue().split("\\.");
			String json = new String(Base64.decode(cookieValues[1]));
			String ugly = Util.extract("\"user_id\"\\s*:\\s*\"\\d+", json);
			String uid = ugly.replaceAll("\"user_id\"\\s*:\\s*\"", "");
			return uid;

		}
		return null;
	}


	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * The mobile skin takes precedence over the website's own skin.
	 */
	public String getWebSiteSkin() {
		if(isMobile())
			return "mobile";
		return getWebSite().getSkin();
	}

	/**
	 * A mobile parameter with any value, an in-app request or mobile ids all count as mobile.
	 */
	public boolean isMobile() {
		return params.containsKey("mobile") || getIds().isInApp() || getIds().isMobile();
	}


	/**
	 * Each request gets its own copy of the shared listener on first use, so timings from
	 * different requests are not mixed.
	 */
	public TimingProgressListener getTimingProgressListener() {
		if(tpl == null)
			tpl = WebButler.tpl.copy();
		return tpl;
	}

	public void overrideEdition(Edition edition) {
		getIds().overrideEdition(edition);
	}

	public void overrideSubCup(SubCup subcup) {
		getIds().overrideSubCup(subcup);
	}

	public void removeOverride() {
		getIds().removeOverride();
	}

	/**
	 * Zero when no cup can be resolved.
	 */
	public int getCupId() {
		// TODO: ideally, this finds the cup id another way!
		return getCup() == null ? 0 : getCup().getId();
	}


	public Map<String, Object> getRequestProperties() {
		return this.requestProperties;
	}

	/**
	 * A proxy's X-Forwarded-Proto header overrides the connector's scheme. The result is
	 * lower-cased so that isHttps can compare it exactly.
	 */
	public String getScheme() {
		String scheme = req.getHeader("X-Forwarded-Proto");
		if(StringUtils.isBlank(scheme))
			scheme = req.getScheme();

		return scheme.toLowerCase();
	}

	public boolean isHttps() {
		return getScheme().equals("https");

	}

	public boolean hasCustomerAnalytics() {
		return StringUtils.isNotBlank(getGoogleAnalyticsCode());
	}

	public String getGoogleAnalyticsCode() {
		// TODO lookup website
		if(getCup() != null)
			return getCup().getGoogleAnalyticsCode();
		return null;
	}

}
