/*
 * Evaluation context for Jangular templates; it exposes, as @Provides fields, the web request set
 * in the constructor and a route that the caller assigns afterwards.
 */
package modules.web.core.jangular;

import modules.web.core.WebRequest;

import net.cupmanager.jangular.annotations.Provides;
import net.cupmanager.jangular.injection.EvaluationContext;

public class CupManagerJangularContext extends EvaluationContext {
	
	@Provides
	public WebRequest wr;

	@Provides
	public CupmanagerRoute route;
	
	public CupManagerJangularContext(WebRequest wr) {
		this.wr = wr;
	}
	
	
}
