/*
 * Forwards application events to the Intercom REST API: cup changes become company records, cup
 * admin changes and logins become user records, and notes can be posted to a user's last
 * conversation. Every request goes through the one IntercomSender made in the constructor, with
 * payloads serialised by a shared Gson instance. The onX callbacks each wrap building and sending
 * in try/catch, so a failure is passed to Logga.Crash and never reaches the caller.
 */
package common.intercom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.log.Logga;
import common.privileges.HierarchyGuard;

import java.util.HashMap;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;

public class ServerIntercomManager extends IntercomManager {
    private IntercomSender sender;
    private Gson gson = new GsonBuilder().create();

    public ServerIntercomManager() {
        // init() runs here, before any send or get on this sender can happen.
        sender = new IntercomSender();
        sender.init();
    }
    
    @Override
    public void sendEvent(IntercomEvent event) {
        sender.send("POST", "https://api.intercom.io/events", gson.toJson(event));
    }
    
    @Override
    public void sendUser(IntercomUser user) {
        sender.send("POST", "https://api.intercom.io/users", gson.toJson(user));
    }
    
    @Override
    public void sendCompany(IntercomCompany company) {        
        sender.send("POST", "https://api.intercom.io/companies", gson.toJson(company));
    }
    
    @Override
    public IntercomFetchedUser fetchUser(int cmUserId) {
        // The numeric id is appended to the users path as is; this is the same endpoint as the
        // String overload.
        return sender.get("https://api.intercom.io/users/" + cmUserId, IntercomFetchedUser.class);
    }
    
    @Override
    public IntercomFetchedUser fetchUser(String id) {
        return sender.get("https://api.intercom.io/users/" + id, IntercomFetchedUser.class);
    }

    @Override
    public HashMap fetchConversation(String intercomConversationId) {
        return sender.get("https://api.intercom.io/conversations/" + intercomConversationId, HashMap.class);
    }

    /**
     * Gson serialises these public fields by name, so the field names are the JSON keys of the
     * note request; the defaults post a note as the fixed admin id unless overridden.
     */
    public static class IntercomLastReply {
    	public String email;
    	public String body;
    	public String type = "admin";
    	public String admin_id = "702734";
    	public String message_type = "note";
    }
    
    @Override
    public void addNoteToLastConversation(String adminEmail, String email, String comment) {
    	IntercomLastReply addNotePayload = new IntercomLastReply();
    	addNotePayload.email = email;
    	addNotePayload.body = comment;
    	
    	// The admin id is picked by substrings of adminEmail, which must not be null. The checks
    	// are not exclusive, so when several match, the last matching one wins.
    	if (adminEmail.contains("lena@"))
    		addNotePayload.admin_id = "1774526";
    	if (adminEmail.contains("oskar"))
    		addNotePayload.admin_id = "709584";
    	if (adminEmail.contains("nils"))
    		addNotePayload.admin_id = "702804";
    	
    	sender.send("POST", "https://api.intercom.io/conversations/last/reply", gson.toJson(addNotePayload));
    }

	@Override
	public void onCupChanged(Cup cup) {
		try {
			IntercomCompany ic = IntercomBuilder.buildCompany(cup);
			// A null company from the builder means there is nothing to send for this cup.
			if(ic == null){
				return;
			}
			sendCompany(ic);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
	
	@Override
	public void onCupAdminChanged(User user, Cup cup) {
		try {
			// Users with god privileges are skipped and never pushed to Intercom as cup admins.
			if(HierarchyGuard.isGod(user)){
				return;
			}
			IntercomUser iu = IntercomBuilder.buildUser(user, cup);
			sendUser(iu);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
	
	@Override
	public void onCupAdminRemoved(User user, Cup cup) {
		try {
			// Uses the same exclusion as for added admins.
			if(HierarchyGuard.isGod(user)){
				return;
			}
			IntercomUser iu = IntercomBuilder.buildUserRemoved(user, cup);
			sendUser(iu);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
	
	@Override
	public void onUserLogin(User u, Language clientLanguage) {
		try {
			// The platform string is computed at login time and sent with the user record.
			IntercomUser iu = IntercomBuilder.buildUserLogin(u, clientLanguage, IntercomUser.makePlatformString());
			sendUser(iu);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
}
