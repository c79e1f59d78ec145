/*
 * Serves each HTTP request for the web module. serve answers 304 from the page cache or the
 * micro-cache when a conditional request matches. Otherwise handleUncached builds a WebRequest,
 * rewrites its path, sets up the thread context and routes the request to the REST handler, the
 * CupmanJangular handlers or a Velocity template. Template output goes through embedding, host
 * rewriting, JSONP wrapping and HTML post-processing before it is written with an explicit length.
 * Caching is opened with cacheBegin and closed in a finally block, and the thread context is
 * cleared both before and after each request.
 */
package modules.web.core;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;

import common.Util;
import common.bench.TimingProgressListener;
import common.cache.MicroCache;
import common.context.Context;
import common.context.DeveloperWebContext;
import common.context.ThreadContextMap;
import common.statslog.RequestStatisticsLog;
import common.translation.TranslationCollector;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import modules.cup.iface.Cup;
import modules.web.ExternalDomain;
import modules.web.RequestsLog;
import modules.web.WebPageCache;
import modules.web.core.impl.WebContext;
import modules.web.core.jangular.CupmanJangular;
import modules.web.core.jangular.CupmanJangularPartials;
import modules.web.core.util.WebTemplate;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.service.applet.DeviceRequestLog;
import modules.web.tools.SecurityTool;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.HttpFields;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class WebButler {
    public static TimingProgressListener tpl = new TimingProgressListener();

	/**
	 * One minute in milliseconds, passed to the micro-cache.
	 */
	private static final long MICROCACHE_LIMIT = 1000*60*1;
	
	public static String compressHtml(String html, WebRequest wr) {
       if(Context.getContext() instanceof DeveloperWebContext) {
       }
		if(!"false".equals(wr.getSettings().get("compress")) && wr.getCupId() != 690509) {
			HtmlCompressor compressor = new HtmlCompressor();
			compressor.setCompressCss(true);
			compressor.setCompressJavaScript(true);
		}
		// On ".max." domains the static asset host is rewritten to its ".max." form, so
		// "static.<base>" becomes "static.max.<base>".
		if (wr.getDomain().contains(".max.")) {
			html = html.replace("static."+Cup.Environment.getCurrent().baseDomain(), "static.max."+Cup.Environment.getCurrent().baseDomain());
		}
		
		return html;
	}

	/**
	 * Built with the one-minute limit and the paths /latest, /clubs and /statistics; serve
	 * consults it only after the page cache misses.
	 */
	private MicroCache microCache= new MicroCache(MICROCACHE_LIMIT, "/latest", "/clubs", "/statistics");

	private WebContext wc;

	private Handler restHandler;

	public WebButler(WebContext wc, Handler restHandler) {
		this.wc = wc;
		this.restHandler = restHandler;
	}

	public void serve(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException {
		// Cleared at the start as well, since a reused thread may still carry context from an
		// earlier request.
		ThreadContextMap.clearThisThread();
		resp.setCharacterEncoding("UTF-8");
		req.setCharacterEncoding("UTF-8");
		// Streaming and PDF responses skip the preliminary HTML type so their handlers can set
		// their own.
		if (!req.getRequestURI().contains("rest/streaming/")
				&& !req.getRequestURI().contains("lineup.pdf")
				&& !req.getRequestURI().contains("matchCard.pdf"))
			setPreliminaryContentType(req.getPathInfo(), resp);

		boolean isCached = isCached(req);
		if (isCached) {
			// A 304 carries only headers, so the content type is copied from the cached page and
			// no body is written.
			resp.setContentType(wc.getPageCache().get(WebPageCache.getCacheUrl(req)).contentType);
			resp.setStatus(304);
		} else {
			isCached = microCache.isCached(req);
			if (isCached) {
				resp.setContentType("text/html");
				resp.setStatus(304);
			} else
				handleUncached(req, resp);
		}
		RequestStatisticsLog.instance.observePage();
		if (!isCached)
			RequestStatisticsLog.instance.observeUncachedPage();
		ThreadContextMap.clearThisThread();
		TranslationCollector.endSession();
	}

	private void handleUncached(HttpServletRequest req, HttpServletResponse resp) {
		WebRequest wr = new WebRequest(wc, req, resp);

		// Stored in the thread context so code further down the call chain can reach the current
		// request.
		ThreadContextMap.getThreadContext().getProperties().put("WebRequest", wr);
		wr.prepare();
		// Rewriting runs before the cache decision and the routing, which both read the rewritten
		// path.
		wc.getRewriter().rewrite(wr, wr.getPath());
		
		boolean shouldCache = shouldCache(wr);
		wr.setCacheHeaders(shouldCache);

		// Stays -1 for anonymous users, for local-domain requests and when logging fails;
		// RequestsLog.append is still called with it.
		int requestLogId=-1;
		if (wr.getUser()!=null) {
		    String requestedUrl = Util.getUrl(wr.getRequest());
		    if (!requestedUrl.contains("local."+Cup.Environment.getCurrent().baseDomain())) {
		        try {
                    requestLogId = RequestsLog.add(wr.getUser().getId(), requestedUrl, System.currentTimeMillis(), wr.getUserAgent());
                } catch (Exception e) {}
		    }
		}
		
		Context.getContext().setUser(wr.getUser());
		Context.getContext().setLanguage(wr.getLanguage());
		// Only GET requests turn on bulk reading in the context.
		if (wr.getRequest().getMethod().equalsIgnoreCase("GET"))
			Context.getContext().setReadInBulk(true);
		else
			Context.getContext().setReadInBulk(false);

		if (wr.getCup() != null)
			Context.getContext().setCupId(wr.getCup().getId());
		else
			Context.getContext().setCupId(0);

		if (shouldCache) {
			wr.cacheBegin();
		}
		try {
			if (wr.getIds().isREST()) {
				try {
					wr.getRequest().setAttribute("WebRequest", wr);

					// Path info and URI are overwritten with the rewritten path, so the REST
					// handler routes on it rather than on the raw URI.
					Request base_request = (wr.getRequest() instanceof Request) ? (Request)wr.getRequest() : HttpConnection.getCurrentConnection().getRequest();
					base_request.setPathInfo(wr.getPath().getPath());
					base_request.setRequestURI(wr.getPath().getPath());
					
					if (resp instanceof Response) {
						Response response = (Response)resp;
						HttpFields fields = response.getHttpFields();
						// Removes the preliminary text/html type set in serve, leaving the REST
						// handler to choose its own.
						fields.remove("Content-Type");
					}
					
					wr.getResponse().setHeader("Access-Control-Allow-Origin", "*");
					wr.getResponse().setHeader("Access-Control-Allow-Methods", "GET,POST,PUT,DELETE,OPTIONS");
					// Along with allowing any origin, echoes back the headers the browser asked
					// for in a CORS preflight.
					String reqCorsHeaders = wr.getRequest().getHeader("Access-Control-Request-Headers");
					if (reqCorsHeaders != null)
						wr.getResponse().setHeader("Access-Control-Allow-Headers", reqCorsHeaders);
						
					restHandler.handle(wr.getPath().getPath(), wr.getRequest(), wr.getResponse(), Handler.REQUEST);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ServletException e) {
					e.printStackTrace();
				}
			} else if(CupmanJangular.accept(wr.getPath().getPath())) {

				// The regleague, reg and edit routes under /j/ are redirected to their /j/public/
				// form; every other accepted path goes to CupmanJangular.handle.
				if(wr.getPath().getRequestedURI().contains("/j/regleague")) {
					String newpath = wr.getPath().getRequestedURI().replace("/j/regleague", "/j/public/regleague");
					wr.sendRedirect(newpath);
				}
				else if(wr.getPath().getRequestedURI().contains("/j/reg")) {
					String newpath = wr.getPath().getRequestedURI().replace("/j/reg", "/j/public/reg");
					wr.sendRedirect(newpath);
				}
				else if(wr.getPath().getRequestedURI().contains("/j/edit")) {
					String newpath = wr.getPath().getRequestedURI().replace("/j/edit", "/j/public/edit");
					wr.sendRedirect(newpath);
				}
				else {
					wr.getRequest().setAttribute("WebRequest", wr);
					CupmanJangular.handle(wr.getPath().getPath(), req, resp);
				}


			} else if(CupmanJangularPartials.accept(wr.getPath().getPath())) {
				wr.getRequest().setAttribute("WebRequest", wr);
				CupmanJangularPartials.handle(wr.getPath().getPath(), req, resp);
			} else {
				TemplateManager templateMgr = wc.getTemplateManager();
				WebTemplate template = templateMgr.getTemplate(wr, wr.getPath(), wr.getIds().getLanguage());
				// A missing template marks the request not found, and the 404 branch below handles
				// it.
				if (template == null)
					wr.setNotFound();
				
				if (!wr.isNotFound()) {
					wr.setArgs(template.getArgs());
					if (DeviceRequestLog.isDeviceService(wr)) {

						// When the device log refuses the request, it sets its own response and
						// nothing else is written.
						boolean allow = DeviceRequestLog.logRequest(wr);
						if (!allow) {
							DeviceRequestLog.setResponse(wr);
							return;
						}
					}
					StringWriter stringWriter = new StringWriter();
					template.evaluate(wr.getVelocityContext(), stringWriter);
					String content = stringWriter.toString();
					content = content.trim();
					
					// Checked again because evaluating the template can mark the request not found
					// or redirect it.
					if (!wr.isNotFound()) {
						if (wr.hasRedirected()) {
							// Redirects are not stored: the cache session is unlocked and
							// shouldCache is cleared, so the finally block does not record them.
							wr.getCacheSession().unlock(); // dont save cached redirects
							shouldCache = false;
						} else {
							 // Embedded pages get the Embedder header and footer around the
							 // filtered content.
							 if(shouldEmbed(wr)) {
								Embedder e = new Embedder(wr);
								String header = e.getHeader();
								String footer = e.getFooter();
								content = header + e.filterContent(content) + footer;
								content = content.trim();
							} else if(isWrapFalse(wr)){
								SecurityTool st = new SecurityTool(wr);
								if(st.shouldTestLogin()) {
								}
								
							}
							 
							 System.out.println(wr.getCupId());

                                if("true".equals(wr.getIds().getParameter("gfoc")) || wr.getCupId() == 6551715)
                                    content = GreatFirewallOfChina.filter(content);
							 
                            if(wr.isHttps())
                                content = makeHTTPSLinks(content);

							// JSONP turns the body into JavaScript and sets text/javascript, so
							// the HTML check below skips it.
							if(shouldJsonp(wr)) {
								content = jsonp(wr, content);
								resp.setContentType("text/javascript");
							}
							 
							if(resp.getContentType().startsWith("text/html"))
								content = compressHtml(content, wr);

							content = content.trim();

                            byte[] contentBytes = content.getBytes("UTF-8");

                            // The length is counted in UTF-8 bytes rather than characters, and the
                            // header is set only for a non-empty body.
                            if (contentBytes.length > 0) {
                                resp.setHeader("Content-Length", contentBytes.length+"");
                            }

                            resp.getOutputStream().write(contentBytes);

                            // Records the first 200 characters of the body against the request log
                            // entry.
                            RequestsLog.append(requestLogId, System.currentTimeMillis(), content.substring(0,Math.min(content.length(),200)));


							if (DeviceRequestLog.isDeviceService(wr))
								DeviceRequestLog.saveResponse(wr, "", content);
						}
					}
				}

				if (wr.isNotFound()) {
					resp.setStatus(404);
					// The 404 page is rendered straight to the response writer.
					template = templateMgr.getTemplate(wr, "/pages/404.vm", wr.getIds().getLanguage());
					template.evaluate(wr.getVelocityContext(), resp.getWriter());
				}
			}
		} catch (Exception e) {
			// Errors are printed with the request URL and not rethrown, so serve still records
			// statistics and clears the context.
			System.err.println(req.getRequestURL());
			e.printStackTrace();
		} finally {
			if (shouldCache) {
				// cacheFinish runs on every path, errors included, once cacheBegin has run.
				// Conditional /latest requests are also put in the micro-cache so that a repeat
				// can be answered with 304.
				wr.cacheFinish();
				if (req.getPathInfo().contains("/latest") && req.getHeader("If-modified-since") != null) {
					System.out.println("Adding to microcache "+WebPageCache.getCacheUrl(req));
					microCache.put(req);
				}
				
				
			}
		}

		RequestsLog.append(requestLogId, System.currentTimeMillis());
	}

    private String makeHTTPSLinks(String content) {
        // Rewrites absolute http links to the results, static, reg and parts hosts of the current
        // environment to https.
        content = content.replace("http://results."+Cup.Environment.getCurrent().baseDomain(), "https://results."+Cup.Environment.getCurrent().baseDomain());
        content = content.replace("http://static."+Cup.Environment.getCurrent().baseDomain(), "https://static."+Cup.Environment.getCurrent().baseDomain());
        content = content.replace("http://reg."+Cup.Environment.getCurrent().baseDomain(), "https://reg."+Cup.Environment.getCurrent().baseDomain());
        content = content.replace("http://parts."+Cup.Environment.getCurrent().baseDomain(), "https://parts."+Cup.Environment.getCurrent().baseDomain());
        return content;
    }

    private void setPreliminaryContentType(String pathInfo, HttpServletResponse resp) {
		resp.setContentType("text/html; preliminary=true"); 
	}

	private String jsonp(WebRequest wr, String content) {
		// Content that is already JavaScript or JSON is wrapped as is; anything else is escaped
		// into a string literal.
		boolean isJs = wr.getResponse().getContentType().startsWith("text/javascript") || wr.getResponse().getContentType().startsWith("application/json");
		String callback = wr.getParam("callback");
		// only identifier characters may reach the script response
		if(callback != null)
			callback = callback.replaceAll("[^A-Za-z0-9_$.]", "");
		if(isJs)
			return callback+"("+content+");";
		// Backslashes are doubled before quotes and newlines are escaped, so the added backslashes
		// are not doubled again. With callback cb, a"b\c becomes cb("a\"b\\c");.
		content = content.replaceAll("\r", "");
		content = content.replace("\\", "\\\\");
		content = content.replaceAll("\"", "\\\\\"");
		content = content.replaceAll("\n", "\\\\n");
		return callback+"(\""+content+"\");";
	}
	
	public static boolean shouldCache(WebRequest wr) {
		UrlGenerator urlGenerator = new UrlGenerator(wr);
		UrlGenerator.HostType hostType = urlGenerator.getHostType();
		// Starts from the host type, where only None, Parts and Results hosts are cacheable; the
		// later checks can only turn caching off.
		boolean shouldCache = hostType == UrlGenerator.HostType.None
				|| hostType == UrlGenerator.HostType.Parts 
				|| hostType == UrlGenerator.HostType.Results; 
		
		// Robots, /j/ and /_partials/ paths are never cached.
		if(wr.getPath().getPath().equals("/robots.txt"))
			return false;
		
		if(wr.getPath().getPath().startsWith("/j/"))
			return false;
		
		if(wr.getPath().getPath().startsWith("/_partials/"))
			return false;
			
		if (wr.isAdmin())
			shouldCache = false;
		
		// A REST request is cached only when it is a GET whose URL contains "tournamentapp", and
		// even then only if the host and later checks allow it.
		if (wr.getIds().isREST()) {
			boolean shouldCacheRest = false;
			if (wr.getRequest().getMethod().equals("GET") && wr.getRequestedURL().contains("tournamentapp"))
				shouldCacheRest = true;
			
			if (!shouldCacheRest)
				return false;
			
		}
		
		// Services are cached only when isCachableService accepts them, which means paths
		// containing GetAppDataService.
		if (wr.getIds().isService() && !isCachableService(wr))
			shouldCache = false;
		
		if(wr.getDomain().equalsIgnoreCase("local."+Cup.Environment.getCurrent().baseDomain()))
			shouldCache = false;
		
		return shouldCache;
	}

	private static boolean isCachableService(WebRequest wr) {
		String path = wr.getPath().getPath();
		
		if(path.contains("GetAppDataService"))
			return true;

		return false;
	}

	private boolean shouldEmbed(WebRequest wr) {
		String domain = wr.getPath().getDomain();
		// Embedding applies to the results, results.max and reg hosts, to registered external
		// domains and to mobile requests, unless wrap=false is given as a parameter or a setting.
		boolean embed =  domain.equals("results."+Cup.Environment.getCurrent().baseDomain())
				|| domain.equals("results.max."+Cup.Environment.getCurrent().baseDomain())
				|| domain.equals("reg."+Cup.Environment.getCurrent().baseDomain())
				|| ExternalDomain.exists(domain)
				|| wr.isMobile();

		if("false".equals(wr.getIds().getParameter("wrap")))
			embed = false;

		// Concatenation turns a missing setting into the string "null", so the comparison never
		// sees null.
		String s = wr.getSettings().get("wrap")+"";
		if("false".equals(s))
			embed = false;

		return embed;
	}

	/**
	 * Applies the same two wrap=false tests as shouldEmbed, on their own.
	 */
	public boolean isWrapFalse(WebRequest wr) {
		if("false".equals(wr.getIds().getParameter("wrap")))
			return true;

		String s = wr.getSettings().get("wrap")+"";
		if("false".equals(s))
			return true;

		return false;
	}

	private boolean shouldJsonp(WebRequest wr) {
		return "true".equals(wr.getParam("jsonp"));
	}


	private boolean isCached(HttpServletRequest req) {
		String ifModSince = req.getHeader("If-modified-since");
		// A hit needs an If-modified-since header and a cached page that has not timed out.
		if (ifModSince != null && wc.getPageCache().has(WebPageCache.getCacheUrl(req))) {
			WebPageCache.CachePage page = wc.getPageCache().get(WebPageCache.getCacheUrl(req));
			if (page != null && !page.hasTimouted())
				return true;
		}
		return false;
	}
}
