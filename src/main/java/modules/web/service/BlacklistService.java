/*
 * Lets a holder of an email's secret code blacklist that email for the request's cup, or undo it.
 * The JSON body is parsed, the code is checked through Blacklisted, and then the matching call is
 * made.
 */
package modules.web.service;

import com.google.gson.Gson;

import common.mail.Blacklisted;

import java.io.InputStreamReader;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;

public class BlacklistService implements Service {

	private WebRequest wr;

	/**
	 * Gson fills these fields by name from the body. Absent keys leave code at 0 and undo false,
	 * so a body without undo blacklists.
	 */
	public static class BlacklistRequest {
		
		String email;
		int code;
		boolean undo;
		
	}
	
	public BlacklistService(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		try {
		
			BlacklistRequest req = new Gson().fromJson(new InputStreamReader(wr.getRequest().getInputStream()), BlacklistRequest.class);
		
			Cup cup = wr.getCup();
			
			// A missing email or a wrong code lands in the catch below, which rewraps it as "Bad
			// request".
			if (req.email == null || !Blacklisted.isValidSecret(cup, req.email, req.code)) {
				
				resp.setResponseCode(400);
				throw new RuntimeException("Wrong code");
				
			}
			
			if (req.undo) {
				
				Blacklisted.unblacklist(cup, req.email);
				
			} else {
				
				Blacklisted.blacklist(cup, req.email);
				
			}
			
		} catch (Exception e) {
			resp.setResponseCode(400);
			throw new RuntimeException("Bad request",e);
		}
		
	}

}
