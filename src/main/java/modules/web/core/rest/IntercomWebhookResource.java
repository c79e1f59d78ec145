/*
 * Receives signed Intercom webhook notifications and mirrors each conversation into Copper as
 * activities, one per customer email, for the opening message and for every comment or note part.
 * postConversation checks the HMAC signature and parses the JSON. It then fetches the full
 * conversation to find its customers, resolves their emails through the shared user cache, and
 * hands each message to addToCopper, which formats a Markdown body and passes an activity to
 * CopperManager. syncEntireConversation follows the same path for a conversation fetched by id,
 * with no webhook involved.
 */
package modules.web.core.rest;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import common.PasswordManager;
import common.Util;
import common.intercom.IntercomFetchedUser;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.prosperworks.Copper;
import common.prosperworks.CopperManager;

import db.construction.schemas.RelIntercomConversationPartCopperActivityId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import modules.common.impl.messages.MessageBody;
import modules.web.core.rest.providers.GsonProvider;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.StringUtils;

@Path("intercom-webhook")
public class IntercomWebhookResource {
	/**
	 * Maps an Intercom admin id to a Copper user id; an author missing here leaves the activity's
	 * user_id null.
	 */
	private static Map<String, Integer> intercomAdminUsersToCopperUserId = new HashMap<String, Integer>();
	/**
	 * Display names for the same admin ids, consulted by getAuthorName before the user cache.
	 */
	private static Map<String, String> intercomAdminUsersNames = new HashMap<String, String>();
	/**
	 * Unbounded, non-expiring cache of Intercom users by id, shared by the webhook and
	 * getAuthorName.
	 */
	static LoadingCache<String, IntercomFetchedUser> intercomUserCache;
	static {
		intercomAdminUsersToCopperUserId.put("702734", 357612);
		intercomAdminUsersToCopperUserId.put("709584", 358127);
		intercomAdminUsersToCopperUserId.put("1774526", 699545);
		intercomAdminUsersToCopperUserId.put("702804", 301131);
		intercomAdminUsersToCopperUserId.put("1878820", 391219);
		intercomAdminUsersToCopperUserId.put("1815598", 352349);
		intercomAdminUsersToCopperUserId.put("1751293", 352367);
		intercomAdminUsersNames.put("702734", "Kim");
		intercomAdminUsersNames.put("709584", "Robin");
		intercomAdminUsersNames.put("1774526", "Jamie");
		intercomAdminUsersNames.put("702804", "Noa");
		intercomAdminUsersNames.put("1878820", "Alva");
		intercomAdminUsersNames.put("1815598", "Tove");
		intercomAdminUsersNames.put("1751293", "Sigge");
		// The loader substitutes an empty user for a null fetch because a Guava loader may not
		// return null; makeBlankNull turns that empty user (null id) back into null. Unknown ids
		// are therefore cached too and never fetched again.
		intercomUserCache = CacheBuilder.newBuilder().build(new CacheLoader<String, IntercomFetchedUser>() {
			public IntercomFetchedUser load(String id) throws Exception {
				IntercomFetchedUser ifu = IntercomManager.me().fetchUser(id);
				return ifu != null ? ifu : new IntercomFetchedUser();
			};
		});
	}

	public static void syncEntireConversation(String conversationId) {
		Map<String, Object> fetchedConversation = IntercomManager.me().fetchConversation(conversationId);
		syncEntireConversation(fetchedConversation);
	}
	
	/**
	 * Expects the full conversation map from IntercomManager with customers, assignee,
	 * conversation_message and conversation_parts.conversation_parts. Customer users are fetched
	 * directly rather than through the cache, and the inbox URL is built from the conversation id.
	 */
	public static void syncEntireConversation(Map<String, Object> item) {
		String conversationId = (String) item.get("id");
		String web_url = "https://app.intercom.io/a/apps/YOUR_APP_ID/inbox/all/conversations/" + conversationId;
		String assigneeId = (String) ((Map<String, Object>) item.get("assignee")).get("id");
		List<String> emails = new ArrayList<String>();
		for (String id : getCustomerIds(item)) {
			IntercomFetchedUser fetchedUser = IntercomManager.me().fetchUser(id);
			if (fetchedUser != null && !StringUtils.isBlank(fetchedUser.email)) {
				emails.add(Util.normalizeEmail(fetchedUser.email));
			}
		}
		Map<String, Object> conversation_message = (Map<String, Object>) item.get("conversation_message");
		String subject = (String) conversation_message.get("subject");
		subject = MessageBody.stripHTML(subject);
		String messageBody = (String) conversation_message.get("body"); //this is the original message
		messageBody = MessageBody.stripHTML(messageBody);
		// Gson parses JSON numbers in a raw Map as Double, so the timestamp is read through Number
		// and truncated to long; the opening message takes the conversation's own created_at.
		long messageCreatedAt = ((Number) item.get("created_at")).longValue();
		Map<String, Object> messageAuthor = (Map<String, Object>) conversation_message.get("author");
		String messageId = (String) conversation_message.get("id");
		String messageAuthorId = (String) messageAuthor.get("id");
		String messageAuthorName = getAuthorName(messageAuthorId);
		Integer messageCopperUserId = intercomAdminUsersToCopperUserId.get(messageAuthorId);

		// With no customer email nothing is synced; with two emails every message becomes two
		// activities, one per email parent.
		for (String email : emails) {
			addToCopper(true, conversationId, messageId, email, messageBody, messageCreatedAt, messageCopperUserId, messageAuthorName, web_url, emails,
					subject);
		}
		Map<String, Object> conversation_parts_object = (Map<String, Object>) item.get("conversation_parts");
		List conversation_parts = (List) conversation_parts_object.get("conversation_parts");
		for (Object partObject : conversation_parts) {
			Map<String, Object> conversation_part = (Map<String, Object>) partObject;
			Map<String, Object> author = (Map<String, Object>) conversation_part.get("author");
			String conversationPartId = (String) conversation_part.get("id");
			String authorId = (String) author.get("id");
			String authorName = getAuthorName(authorId);
			Integer copperUserId_ifAdmin = intercomAdminUsersToCopperUserId.get(authorId);
			// Comment parts become conversation activities and note parts become note activities;
			// any other part type is skipped.
			if ("comment".equals(conversation_part.get("part_type"))) {
				String body = (String) conversation_part.get("body");
				body = MessageBody.stripHTML(body);
				long created_at = ((Number) conversation_part.get("created_at")).longValue();
				for (String email : emails) {
					addToCopper(true, conversationId, conversationPartId, email, body, created_at, copperUserId_ifAdmin, authorName, web_url, emails,
							subject);
				}
			}
			if ("note".equals(conversation_part.get("part_type"))) {
				String body = (String) conversation_part.get("body");
				body = MessageBody.stripHTML(body);
				long created_at = ((Number) conversation_part.get("created_at")).longValue();
				for (String email : emails) {
					addToCopper(false, conversationId, conversationPartId, email, body, created_at, copperUserId_ifAdmin, authorName, web_url, emails,
							subject);
				}
			}
		}
	}

	/**
	 * Prefers the static admin name, then the cached Intercom user's name, and falls back to
	 * "-unknown-" when the lookup produced the empty placeholder user.
	 */
	private static String getAuthorName(String authorId) {
		String name = intercomAdminUsersNames.get(authorId);
		if (name != null) {
			return name;
		}
		{
			IntercomFetchedUser ifu = makeBlankNull(intercomUserCache.getUnchecked(authorId));
			if (ifu != null) {
				return ifu.name;
			}
		}
		return "-unknown-";
	}

	/**
	 * Maps the cache's empty placeholder, recognised by its null id, to null.
	 */
	private static IntercomFetchedUser makeBlankNull(IntercomFetchedUser ifu) {
		if (ifu.id == null) {
			return null;
		}
		return ifu;
	}

	/**
	 * Handles only notification_event payloads whose data item is a conversation; ping topics
	 * return at once and other payload types are logged. The body is taken as a raw string because
	 * the signature is computed over the exact text received, not over a reserialised map.
	 */
	@POST
	public void postConversation(String raw, @HeaderParam("X-Hub-Signature") String signature) {
		// Intercom signs each notification: X-Hub-Signature is "sha1=" and the hex HMAC-SHA1 of the body, keyed with the app's client secret
		String secret = PasswordManager.get(PasswordManager.PasswordDomain.intercom).getData("client-secret");
		// A blank secret also yields 403, so no notification is processed unless a secret is
		// configured.
		if (StringUtils.isBlank(secret) || !OrganizerResource.codeMatches(signature, "sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, secret).hmacHex(raw))) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		Map<String, Object> payload = GsonProvider.GSON.fromJson(raw, Map.class);
		if ("notification_event".equals(payload.get("type"))) {
			String topic = (String) payload.get("topic");
			if ("ping".equals(topic)) {
				return; //do nothing
			}
			Map<String, Object> data = (Map<String, Object>) payload.get("data");
			if (data != null && "notification_event_data".equals(data.get("type"))) {
				Map<String, Object> item = (Map<String, Object>) data.get("item");
				if ("conversation".equals(item.get("type"))) {
					// The inbox link comes from the payload's links, unlike
					// syncEntireConversation, which builds it.
					String web_url = (String) ((Map<String, Object>) item.get("links")).get("conversation_web");
					String assigneeId = (String) ((Map<String, Object>) item.get("assignee")).get("id");
					String conversationId = (String) item.get("id");
					// Customers are read from a fresh fetch of the conversation, while the message
					// and the parts still come from the notification item.
					Map<String, Object> fetchedConversation = IntercomManager.me().fetchConversation(conversationId);
					List<String> emails = new ArrayList<String>();
					for (String id : getCustomerIds(fetchedConversation)) {
						// getUnchecked does not return null here: an unknown user arrives as the
						// empty placeholder, whose blank email is skipped.
						IntercomFetchedUser fetchedUser = intercomUserCache.getUnchecked(id);
						if (!StringUtils.isBlank(fetchedUser.email)) {
							emails.add(Util.normalizeEmail(fetchedUser.email));
						}
					}
					Map<String, Object> conversation_message = (Map<String, Object>) item.get("conversation_message");
					String subject = (String) conversation_message.get("subject");
					subject = MessageBody.stripHTML(subject);
					String messageBody = (String) conversation_message.get("body"); //this is the original message
					messageBody = MessageBody.stripHTML(messageBody);
					long messageCreatedAt = ((Number) item.get("created_at")).longValue();
					Map<String, Object> messageAuthor = (Map<String, Object>) conversation_message.get("author");
					String messageId = (String) conversation_message.get("id");
					String messageAuthorId = (String) messageAuthor.get("id");
					String messageAuthorName = getAuthorName(messageAuthorId);
					Integer messageCopperUserId = intercomAdminUsersToCopperUserId.get(messageAuthorId);

					for (String email : emails) {
						addToCopper(true, conversationId, messageId, email, messageBody, messageCreatedAt, messageCopperUserId, messageAuthorName, web_url,
								emails, subject);
					}
					Map<String, Object> conversation_parts_object = (Map<String, Object>) item.get("conversation_parts");
					List conversation_parts = (List) conversation_parts_object.get("conversation_parts");
					for (Object cp : conversation_parts) {
						Map<String, Object> conversation_part = (Map<String, Object>) cp;
						String conversationPartId = (String) conversation_part.get("id");
						Map<String, Object> author = (Map<String, Object>) conversation_part.get("author");
						String authorId = (String) author.get("id");
						IntercomFetchedUser authorUser = intercomUserCache.getUnchecked(authorId);
						Integer copperUserId_ifAdmin = intercomAdminUsersToCopperUserId.get(authorId);
						// Part author names come straight from the payload rather than from
						// getAuthorName.
						String authorName = (String) author.get("name");
						if ("comment".equals(conversation_part.get("part_type"))) {
							String body = (String) conversation_part.get("body");
							body = MessageBody.stripHTML(body);
							long created_at = ((Number) conversation_part.get("created_at")).longValue();
							for (String email : emails) {
								addToCopper(true, conversationId, conversationPartId, email, body, created_at, copperUserId_ifAdmin, authorName,
										web_url, emails, subject);
							}
						}
						if ("note".equals(conversation_part.get("part_type"))) {
							String body = (String) conversation_part.get("body");
							body = MessageBody.stripHTML(body);
							long created_at = ((Number) conversation_part.get("created_at")).longValue();
							for (String email : emails) {
								addToCopper(false, conversationId, conversationPartId, email, body, created_at, copperUserId_ifAdmin, authorName,
										web_url, emails, subject);
							}
						}
					}
				}
			}
		} else {
			Logga.Debug("IntercomWebHook", "unhandled type: " + payload.get("type"));
		}

	}

	/**
	 * Builds one Copper activity for a single conversation part and one customer email. The
	 * activity id is whatever RelIntercomConversationPartCopperActivityId.exists returns for this
	 * part id and email pair, and syncActivityForIntercom receives both Intercom ids and the email
	 * alongside the activity.
	 */
	private static void addToCopper(boolean isComment, String intercomConversationId, String intercomConversationPartId, String email, String body,
			long created_at, Integer copperUserId, String authorName, String web_url, List<String> emails, String subject) {
		body = makeBody(isComment, body, authorName, subject, emails, web_url);
		Copper.CopperActivity ca = new Copper.CopperActivity();
		ca.id = RelIntercomConversationPartCopperActivityId.exists(intercomConversationPartId, email);
		ca.activity_date = created_at;
		ca.details = body;
		// The activity is attached to the Copper parent found for this customer email.
		ca.parent = Copper.CopperActivityParent.forEmail(email);
		if (isComment) {
			ca.type = Copper.CopperActivityTypeEnum.INTERCOM_CONVERSATION.getActivityType();
		} else {
			ca.type = Copper.CopperActivityTypeEnum.INTERCOM_NOTE.getActivityType();
		}
		ca.user_id = copperUserId;
		CopperManager.me().syncActivityForIntercom(ca, intercomConversationId, intercomConversationPartId, email);
	}

	/**
	 * Collects the ids of the conversation's customers in order, skipping entries whose id is null
	 * or blank.
	 */
	private static List<String> getCustomerIds(Map<String, Object> fetchedConversation) {
		List<String> ids = new ArrayList<String>();
		List list = (List) fetchedConversation.get("customers");
		for (Object o : list) {
			Map<String, Object> m = (Map<String, Object>) o;
			String id = (String) m.get("id");
			if (!StringUtils.isBlank(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Produces Markdown such as "Agent skrev en note: \n> hi\n\n---\n**Order** (conversation with
	 * the joined emails) \n[Öppna i intercom](url)"; comments omit " en note".
	 */
	private static String makeBody(boolean isComment, String body, String authorName, String subject, List<String> emails, String web_url) {
		return new StringBuilder().append(authorName).append(" skrev ").append(isComment ? "":" en note").append(": \n").append(blockquote(body)).append("\n")
				.append("\n").append("---\n")
				.append(subjectConversationLine(subject, emails))
				.append("[Öppna i intercom](").append(web_url).append(")")
				.toString();
	}

	private static String subjectConversationLine(String subject, List<String> emails) {
		if (StringUtils.isBlank(subject)) {
			return "Conversation with " + Util.join(emails, ", ") + " \n";
		}
		return "**" + subject + "** (conversation with " + Util.join(emails, ", ") + ") \n";
	}

	/**
	 * Prefixes every line with "> " and ends each quoted line with two spaces so Markdown keeps
	 * the breaks: "a\nb" becomes "> a  \n> b".
	 */
	private static String blockquote(String body) {
		return "> " + body.replace("\n", "  \n> ");
	}

}
