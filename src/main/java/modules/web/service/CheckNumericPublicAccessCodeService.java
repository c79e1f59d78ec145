/*
 * Turns a numeric public access code from the npac parameter into the absolute registration
 * profile URL for the cup of the form that owns the code. The URL is returned as profileUrl in a
 * JSON response with status 0.
 */
package modules.web.service;

import java.util.Map;

import modules.regman.iface.RegClubForm;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

public class CheckNumericPublicAccessCodeService implements Service {

	private WebRequest wr;
	
	public CheckNumericPublicAccessCodeService(WebRequest wr) {
		super();
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		// Every call first waits 100 ms; an interrupt only prints its trace.
		try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
		
		resp.format = ServiceResponse.OutputFormat.JSON;
		
		String npac = params.get("npac");
		
		if (StringUtils.isEmpty(npac)) {
			resp.root.setAttribute("status", 1);
			resp.root.setContent("Invalid code");
			resp.setStatus(1, "Invalid code");
			return;
		}
		
		// Trimming comes after the emptiness check, so a value of only spaces reaches the lookup
		// as an empty string.
		npac = npac.trim();
			
        try {

        	TeamSubPostWrapper tspw = TeamSubPostWrapper.fromNumericPublicAccessCode(npac);
        	
        	RegClubForm<?> form = tspw.getParent().getForm();
        	
			UrlGenerator ug = new UrlGenerator(UrlGenerator.HostType.Registration, wr);
			ug.getIdsGenerator().cup(form.getEdition().getCup().getId());
			String profileUrl = ug.path("/reg/profile").getAbsoluteUrl();
			
			resp.jsonRoot.put("profileUrl", profileUrl);
			
		} catch (TeamSubPostWrapper.NumericPublicAccessCode.NumericPublicAccessCodeException npace) {
			resp.setStatus(1, "Invalid code");
			return;
		}
		
		resp.setStatus(0, "OK");
		
	}

}
