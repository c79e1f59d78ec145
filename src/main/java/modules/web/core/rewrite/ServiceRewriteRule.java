/*
 * Works like the parts rule but keys on the service flag: it sets the configured root and stores
 * wrap=false in the request settings.
 */
package modules.web.core.rewrite;

import modules.web.core.WebPath;
import modules.web.core.WebRequest;

public class ServiceRewriteRule implements RewriteRule {

	private String root;

	public ServiceRewriteRule(String root) {
		this.root = root;
	}

	@Override
	public boolean matches(WebRequest wr, WebPath path) {
		// Ignores the current root, so rewrite overwrites any root set by rules applied before it.
		return wr.getIds().isService();
	}

	@Override
	public void rewrite(WebRequest wr, WebPath path) {
		if (root == null) throw new RuntimeException("root was null");
		path.setRoot(root);
		wr.getSettings().put("wrap", "false");
	}

}
