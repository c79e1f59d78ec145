/*
 * Jersey resource at path "form" whose {formId} sub-path looks up a form entity by id through
 * EntityFactory. Its response type wraps a list of lodging alternatives.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.regman.iface.CupForm;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.ExternalLodgingAlternative;

@Path("form")
public class FormResource {
	@Context ResourceContext context;
	@Context WebRequest wr;
	
	
	
	/**
	 * Response holder for the lodging alternatives of one form.
	 */
	public static class ExternalLodgingAlternativeResponse {
		public List<ExternalLodgingAlternative> lodgingAlternatives;		
	}
	
	
	@Path("{formId}")
	public ExternalLodgingAlternativeResponse get(@PathParam("formId") int formId) {
		CupForm form = EntityFactory.get(formId);
		
		
		
		return null;
	}
	
}
