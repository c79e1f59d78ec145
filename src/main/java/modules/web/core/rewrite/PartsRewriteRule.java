/*
 * Rewrite rule that, for requests whose ids carry the parts flag, sets the configured root and
 * stores wrap=false in the request settings.
 */
package modules.web.core.rewrite;

import modules.web.core.WebPath;
import modules.web.core.WebRequest;

public class PartsRewriteRule implements RewriteRule {

    private String root;

    /**
     * New {@link PartsRewriteRule}
     * @param root Path part to set as root
     */
    public PartsRewriteRule(String root) {
        this.root = root;
    }

    @Override
    public boolean matches(WebRequest wr, WebPath path) {
        // Matches on the request ids alone, regardless of the domain or any root set by an earlier
        // rule.
        return wr.getIds().isParts();
    }

    @Override
    public void rewrite(WebRequest wr, WebPath path) {
	if (root == null) throw new RuntimeException("root was null");
	path.setRoot(root);
        wr.getSettings().put("wrap", "false");
    }
    
}
