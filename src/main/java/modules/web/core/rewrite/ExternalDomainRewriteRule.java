/*
 * Rewrite rule for domains registered as external: when no root is set yet and the domain is
 * known, its stored host type picks the root path.
 */
package modules.web.core.rewrite;

import db.DataSet;

import modules.web.ExternalDomain;
import modules.web.core.WebPath;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;

public class ExternalDomainRewriteRule implements RewriteRule {

	@Override
	public boolean matches(WebRequest wr, WebPath path) {
		// Only match if no root is set
		if (path.getRoot().isEmpty()) {
			return ExternalDomain.exists(path.getDomain());
		}
		return false;
	}

	@Override
	public void rewrite(WebRequest wr, WebPath path) {
		DataSet ds = ExternalDomain.get(path.getDomain());
		// Moves to the first row before reading; Rewriter calls rewrite only after matches has
		// confirmed the domain exists.
		ds.next();
		// None is the default passed to getEnum; None and any type without a case below leave the
		// root unchanged.
		UrlGenerator.HostType type = ds.getEnum("hostType", UrlGenerator.HostType.None);
		switch(type) {
			case Parts:
				path.setRoot("/parts");
				break;
			case Service:
				path.setRoot("/services");
				break;
			case Results:
				path.setRoot("/pages/result");
				break;	
			case Registration:
				path.setRoot("/pages/regman");
				break;
			case Login:
				path.setRoot("/login");
				break;		
		}
	}

}
