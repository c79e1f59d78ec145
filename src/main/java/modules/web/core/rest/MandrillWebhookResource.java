/*
 * Handles Mandrill delivery webhooks: a signed POST carries a JSON list of events, and each event
 * with a message maps onto the state of the stored outgoing message it names. HEAD returns 200 so
 * the URL answers a probe. Events are read with one shared Gson into the nested static classes,
 * whose field names must match the JSON keys.
 */
package modules.web.core.rest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.log.Logga;

import java.util.Base64;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import modules.common.iface.messages.Message;
import modules.common.iface.messages.Message.MessageState;
import modules.common.impl.messages.MessageImpl;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

@Path("mandrill")
public class MandrillWebhookResource {
	@HEAD
	public Response head() {
		return Response.ok().build();
	}

	@POST
	@Consumes("application/x-www-form-urlencoded")
	public void postMailStatus(
			@FormParam("mandrill_events") String mandrill_events,
			@HeaderParam("X-Mandrill-Signature") String signature) {
		// Mandrill signs the URL the webhook is registered under, then each POST key and its value
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);
		// The signed string joins the configured webhook URL, the key "mandrill_events" and its
		// value with nothing between them; a mismatch is answered with 403.
		if (!signed(pwd.getData("mandrill-webhookkey"), pwd.getData("mandrill-webhookUrl") + "mandrill_events" + mandrill_events, signature))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		try {
			Logga.Debug("Mandrill Webhook", "Mandrill events: "+mandrill_events);
			
			List<MandrillEvent> events = gson.fromJson(mandrill_events, new TypeToken<List<MandrillEvent>>() {}.getType());
		
			for (MandrillEvent e : events) {
				handleEvent(e);
			}
			
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
	
	private static boolean signed(String key, String data, String signature) {
		// The signature is the Base64 of a raw HMAC-SHA1, not hex, and an empty key never
		// verifies.
		return !Util.isNullOrEmpty(key) && OrganizerResource.codeMatches(signature, Base64.getEncoder().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(data)));
	}
	
	private void handleEvent(MandrillEvent e) {
		MandrillEventType eventType = Util.toEnumStrict(e.event, MandrillEventType.class);
		if (e.msg != null) {
			// The event's msg._id is used as the stored external reference for the lookup.
			Message mail = MessageImpl.byExternalReference(e.msg._id);
			// send means delivered; reject, spam, deferral and hard_bounce mark it failed with a
			// short status text; soft_bounce, open, click and unsub leave it unchanged.
			if (eventType == MandrillEventType.send) {
				mail.setMessageState(MessageState.DELIVERED);
			} else if (eventType == MandrillEventType.reject) {
				mail.setMessageState(MessageState.FAILED);
				mail.setStatus("Rejected");				
			} else if (eventType == MandrillEventType.spam) {
				mail.setMessageState(MessageState.FAILED);
				mail.setStatus("Marked as spam");
			} else if (eventType == MandrillEventType.deferral) {
				mail.setMessageState(MessageState.FAILED);
				mail.setStatus("Couldn't deliver, retrying later...");
			} else if (eventType == MandrillEventType.hard_bounce) {
				mail.setMessageState(MessageState.FAILED);
				mail.setStatus("Couldn't deliver");
			}
		}
	}
	
	public static class MandrillEvent {
		public String event;
		public String _id;
		public MandrillEventMessage msg;
	}
	public static class MandrillEventMessage {
		public String subject;
		public String email;
		public String state;
		public String _id;
	}
	
	public enum MandrillEventType {
		send, deferral, hard_bounce, soft_bounce, open, click, spam, unsub, reject
	}

	private static Gson gson = new Gson();
}
