package modules.web.core.rewrite;

import modules.web.core.WebPath;
import modules.web.core.WebRequest;

/**
 * Rewriter calls rewrite only after matches returned true for the same request and path.
 */
public interface RewriteRule {
	/**
	 * Check if the rule should rewrite or not based on the path and other stuff in the web request. 
	 */
	public boolean matches(WebRequest wr, WebPath path);
	/**
	 * Rewrite the path based on the web request.
	 */
	public void rewrite(WebRequest wr, WebPath path);
}
