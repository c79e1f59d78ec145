/*
 * Parses a JSON body with an email, its secret code and a new email, and checks the code against
 * the cup's secret for that email before anything else; every failure answers 400.
 */
package modules.web.service;

import com.google.gson.Gson;

import common.mail.Blacklisted;

import java.io.InputStreamReader;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class ChangeEmailService implements Service {

	public static class ChangeEmailRequest {
		String email;
		int code;
		String newEmail;
	}
	
	private WebRequest wr;

	public ChangeEmailService(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		// Set before parsing, so the JSON format applies on every path, including the error one.
		resp.format = ServiceResponse.OutputFormat.JSON;
		
		try {
		
			ChangeEmailRequest req = new Gson().fromJson(new InputStreamReader(wr.getRequest().getInputStream()), ChangeEmailRequest.class);
		
			Cup cup = wr.getCup();
			
			// A missing email or a wrong code lands in the catch below, which sets the 400.
			if (req.email == null || !Blacklisted.isValidSecret(cup, req.email, req.code)) {
				
				throw new RuntimeException("Wrong code");
				
			}
			
			if (!StringUtils.equals(req.email, req.newEmail)) {
				
				throw new RuntimeException("NOT IMPLEMENTED YET!");
				
			}
			
		} catch (Exception e) {
			
			resp.setResponseCode(400);
			throw new RuntimeException(e);
			
		}
		
	}

}
