package modules.web.core.rewrite;

import java.util.ArrayList;
import java.util.List;

import modules.web.core.WebPath;
import modules.web.core.WebRequest;

/**
 * Rewrites paths before they are used, applying every matching rule in order.
 * @see RewriteRule
 */
public class Rewriter {

    private List<RewriteRule> rules = new ArrayList<RewriteRule>();

    /**
     * Adds a {@link RewriteRule} to this rewriter
     * @param rule Rule to add
     */
    public void addRule(RewriteRule rule) {
	rules.add(rule);
    }

    /**
     * Rewrites a path based on the rules applied on this rewriter
     * @param wr {@link WebRequest}
     * @param path {@link WebPath} to rewrite
     */
    public void rewrite(WebRequest wr, WebPath path) {
	// Every matching rule runs, in the order added. Rules that check for an empty root stop
	// matching once a root is set, but parts and service rules still match and override it.
	for(RewriteRule rule : rules) {
	    if (rule.matches(wr, path)) {
		rule.rewrite(wr, path);
	    }
	}
    }

}
