/*
 * Rewrite rule that gives requests on a given domain suffix a fixed root path, but only while no
 * root has been set yet.
 */
package modules.web.core.rewrite;

import modules.web.core.WebPath;
import modules.web.core.WebRequest;

public class DomainRewriteRule implements RewriteRule {

	private String domainEnding;
	private String root;

	public DomainRewriteRule(String domainEnding, String root) {
		this.domainEnding = domainEnding;
		this.root = root;
	}

	@Override
	public boolean matches(WebRequest wr, WebPath path) {
                // Only match if no root is set
                if (path.getRoot().isEmpty()) {
                    return path.getDomain().endsWith(domainEnding);
                }
                return false;
	}

	@Override
	public void rewrite(WebRequest wr, WebPath path) {
		if (root == null) throw new RuntimeException("root was null");
		path.setRoot(root);
	}

}
