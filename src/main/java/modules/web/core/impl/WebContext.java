/*
 * Holds the web state for one base path: a page cache, a template manager, statistics, an optional
 * URL rewriter and a Velocity context. The constructor registers both the page cache and the
 * site-embedding listener with the global cache manager at web priority. The Velocity context is
 * built on the first getVelocityContext call. That build initializes Velocity from
 * velocity.properties and puts helper tools under fixed names, which templates use to reach them.
 */
package modules.web.core.impl;

import common.TemporaryCodes;
import common.Util;
import common.cache.CacheManager;

import modules.cup.wrap.MatchCache;
import modules.web.WebPageCache;
import modules.web.core.TemplateManager;
import modules.web.core.WebStatistics;
import modules.web.core.rewrite.Rewriter;
import modules.web.tools.AddressTool;
import modules.web.tools.EnumTool;
import modules.web.tools.FormPartTool;
import modules.web.tools.ListTool;
import modules.web.tools.LogTool;
import modules.web.tools.TransitTool;
import modules.web.tools.UtilTool;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class WebContext {
	private String basePath;
	private VelocityContext velContext;
	private WebPageCache cache;
	private WebStatistics stats = new WebStatistics();
	private Rewriter rewriter;
	private TemplateManager templateMgr;

	public WebContext(String basePath) {
		this.basePath = basePath;
		// The page cache gets this context, and registering it lets the cache manager's clear
		// events reach it.
		this.cache = new WebPageCache(this);
		CacheManager.me().register(cache, CacheManager.CacheListenerPriorities.web);
		CacheManager.me().register(SiteEmbedding.getCacheManagerListener(), CacheManager.CacheListenerPriorities.web);
		templateMgr = new TemplateManager(basePath);
	}

	public void setRewriter(Rewriter rewriter) {
		this.rewriter = rewriter;
	}

	public Rewriter getRewriter() {
		return rewriter;
	}

	public WebStatistics getStatistics() {
		return stats;
	}

	public String getBase() {
		return this.basePath;
	}

	private void buildVelocityContext() {
		try {
			Velocity.init("velocity.properties");
			velContext = new VelocityContext();
			velContext.put("formPartTool", new FormPartTool());
			velContext.put("transitTool", new TransitTool());
			velContext.put("log", new LogTool());
			// Math and TemporaryCodes are put as Class objects, so templates can call their static
			// members.
			velContext.put("math", Math.class);
			velContext.put("listTool", new ListTool());
			velContext.put("addressTool", new AddressTool(this));
			velContext.put("matchTool", MatchCache.me());
			velContext.put("utilTool", new UtilTool());
			velContext.put("util", new Util());
			velContext.put("enums", new EnumTool());
			velContext.put("temporaryCodes", TemporaryCodes.class);
		} catch (Exception e) {
			// If Velocity.init throws, velContext stays null and the next getVelocityContext call
			// tries again. A failure after the context is created leaves it partly filled.
			e.printStackTrace();
		}
	}

	public VelocityContext getVelocityContext() {
		// Built once; later calls return the same object, so values that callers put into it stay
		// for later uses.
		if (velContext == null) {
			buildVelocityContext();
		}
		return velContext;
	}

	public WebPageCache getPageCache() {
		return cache;
	}

	public TemplateManager getTemplateManager() {
		return templateMgr;
	}
}
