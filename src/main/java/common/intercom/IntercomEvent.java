/*
 * Describes one tracked event: its name, creation time in seconds, the user's email and an
 * optional metadata map. The static factories build common events. Company events add the cup's id
 * and name through addCompanyData, date changes also record old and new dates in seconds, and
 * personal events carry no metadata. The only constructor sets user_id to null, so events identify
 * the user by email alone.
 */
package common.intercom;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

public class IntercomEvent implements Serializable {

	private static final long serialVersionUID = -2647966428206636754L;

	public final String event_name;
	public final long created_at;
	public final Integer user_id;
	public final String email;
	public final Map<String, Object> metadata;

	public IntercomEvent(String event_name, long created_at, String email, Map<String, Object> metadata) {
		this.event_name = event_name;
		this.created_at = created_at;
		this.user_id = null;
		this.email = email;
		this.metadata = metadata;   
	}

	private static void addCompanyData(Cup cup, Map<String, Object> map) {
		map.put("company_id", cup.getId());
		map.put("company_name", cup.getNameString());
	}
	
	public static IntercomEvent tournamentDateChanged(String email, Edition edition, long old_start_date, long old_end_date, long new_start_date, long new_end_date) {
		Map<String,Object> md = new HashMap<String, Object>();
		md.put("old_start_date", old_start_date / 1000);
		md.put("old_end_date", old_end_date / 1000);
		md.put("new_start_date", new_start_date / 1000);
		md.put("new_end_date", new_end_date / 1000);
		
		addCompanyData(edition.getCup(), md);
		
		return new IntercomEvent("tournament_date_changed", System.currentTimeMillis() / 1000, email, md);
	}

	public static IntercomEvent newEditionCreated(String email, Edition edition) {
		Map<String,Object> md = new HashMap<String, Object>();
		md.put("edition_name", edition.getNameString());
		addCompanyData(edition.getCup(), md);
		// Stamped with the edition's creation time rather than the current time used by the other
		// factories.
		return new IntercomEvent("new_edition_created", edition.getCreated() / 1000, email, md);
	}

	public static IntercomEvent makePersonalEvent(String email, String event_name) {
	    return new IntercomEvent(event_name, System.currentTimeMillis() / 1000, email, null);
    }
	
	public static IntercomEvent makeCompanyEvent(String email, Cup cup, String event_name) {
		Map<String,Object> md = new HashMap<String, Object>();
		addCompanyData(cup, md);
	    return new IntercomEvent(event_name, System.currentTimeMillis() / 1000, email, md);
    }
}
