/*
 * Map from a fixed set of field keys to strings that holds one notification's content. The
 * constructor fills subject and body, and callers may add url, tabCode and pushNotificationId.
 * limit defaults to 256 and is only stored and returned here.
 */
package modules.notify.impl.deliver;

import java.util.HashMap;

public class PushPayload extends HashMap<PushPayload.PayloadFields, String> {

	public static enum PayloadFields {
		subject, body, url, tabCode, pushNotificationId
	}
	
	private static final long serialVersionUID = 5025617906135157797L;

	private int limit = 256;
	
	public PushPayload(String subject, String message) {
		put(PayloadFields.subject, subject);
		put(PayloadFields.body, message);
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return limit;
	}
	
	
	public String getSubject() {
		return get(PayloadFields.subject);
	}
	
	public String getBody() {
		return get(PayloadFields.body);
	}
}
