/*
 * Checks and hands out per-email codes for onboarding unsubscribe links, and reports whether an
 * address has unsubscribed.
 */
package modules.web.tools;

import common.mail.OnboardingUnsubscribe;

import modules.web.core.WebRequest;

public class OnboardingUnsubscribeTool {
	private WebRequest wr;
	
	public OnboardingUnsubscribeTool(WebRequest web2Request){
		this.wr = web2Request;
	}	
	
	/**
	 * Valid only when code equals the code computed for this email.
	 */
	public boolean isValidCode(String email, int code){
		return OnboardingUnsubscribe.getCode(email)==code;
	}
	
	public boolean isUnsubscribed(String email){
		return OnboardingUnsubscribe.isUnsubscribed(email);
	}
	
	public int getCode(String email){
		return OnboardingUnsubscribe.getCode(email);
	}
}
