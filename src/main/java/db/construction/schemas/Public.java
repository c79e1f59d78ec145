/*
 * Declares the PostgreSQL tables of the public schema, plus the raw statements the column builders
 * cannot express. create() declares each table with newTable and then assigns its cols array. That
 * array mixes column parts from the inherited helpers with pK, fK, eK, param and unique parts that
 * name other tables, including tables in the cm and web schemas. custom() creates the two
 * sequences that several id defaults call through nextval, and the hstore extension. PostgreSQL
 * resolves the sequence named in a nextval default when the table is created, so entitySeq and
 * logSeq must exist before log, undos, logItems and entities are created.
 */
package db.construction.schemas;

import db.DatabaseException;
import db.Query;
import db.construction.DatabaseRebuilder;
import db.construction.table.Column;
import db.construction.table.SchemaManager;
import db.construction.table.Table;
import db.construction.table.TablePart;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * A Schema subclass for the "public" schema. newTable and the column helpers such as text,
 * integer, bigintTime and custom are not declared here, so they come from Schema or its
 * supertypes.
 */
public class Public extends Schema {
	
	/**
	 * Holds the same SQL text as the first statement of custom(). With MINVALUE 6 and no START
	 * clause, PostgreSQL starts an ascending sequence at its minimum, so the first entity id
	 * handed out is 6 and values 1 to 5 never come from it.
	 */
	private static final Query createEntitySeq = new Query(Public.class, 0, "CREATE SEQUENCE entitySeq MINVALUE 6");
	/**
	 * Holds the same SQL text as the second statement of custom(). logSeq keeps default bounds, so
	 * its first value is 1.
	 */
	private static final Query createLogSeq = new Query(Public.class, 1, "CREATE SEQUENCE logSeq");

	/**
	 * Passes the fixed schema name "public" and the manager up to Schema.
	 */
	public Public(SchemaManager manager) {
		super("public", manager);
	}

	/**
	 * Declares the schema's tables. Each table only gets its columns and constraints through the
	 * cols assignment that follows its newTable call.
	 */
	@Override
	void create() {
		Table log = newTable("log");
		// log, undos and logItems all take their id default from the one public.logSeq. As long as
		// inserts leave id to the default, an id value appears in only one of the three tables:
		// for example, log gets 1, then undos 2, then logItems 3.
		log.cols = new TablePart[] { custom("id", "INTEGER NOT NULL PRIMARY KEY DEFAULT nextval('public.logSeq')"), bigintTime("time"), text("procName"), text("position") };

		Table undos = newTable("undos");
		undos.cols = new TablePart[] { custom("id", "INTEGER NOT NULL PRIMARY KEY DEFAULT nextval('public.logSeq')"), longText("data"), bool("undone") };

		Table environments = newTable("environments");
		// environments has no numeric id; its pK part names the text column code.
		environments.cols = new TablePart[] { text("code"), text("baseDomain"), text("websiteDomain"), pK("code") };

		Table logItems = newTable("logItems");
		// The fK parts here name users and undos, which are declared further down in this method.
		// The order of newTable calls therefore does not follow the order in which tables refer to
		// one another.
		logItems.cols = new TablePart[] { custom("id", "INTEGER NOT NULL PRIMARY KEY DEFAULT nextval('public.logSeq')"), integer("class"), integer("cupId"), integer("editionid", true), integer("subcupid", true), integer("userId"), text("ip"), bigintTime("date"), text("action"),
				text("module"), longText("data"), integer("undoId"), fK("cupid", "cm.cups", "id"), fK("editionId", "cm.editions", "id"), fK("subcupid", "cm.subcups", "id"), fK("userId", "users", "id"), fK("undoId", "undos", "id") };

		Table entities = newTable("entities");
		// This default names entitySeq without a schema prefix, unlike the public.logSeq defaults
		// above. PostgreSQL looks the name up through the search path when the table is created,
		// and ids come from 6 upward.
		entities.cols = new TablePart[] { custom("id", "INTEGER NOT NULL PRIMARY KEY DEFAULT nextval('entitySeq')"), integer("class") };

		Table settings = newTable("settings");
		// Built as a Column directly so the value gets an empty-string default. It is unbounded: the
		// Excel imports store their serialized column choices and value maps here.
		settings.cols = new TablePart[] { integer("entityId"), text("name"), new Column("value", "TEXT", "''", false), pK("entityId", "name"), eK("entityId") };

		Table searchTags = newTable("searchTags");
		searchTags.cols = new TablePart[] { integer("entityId"), text("value"), pK("entityId", "value"), eK("entityId") };

		Table images = newTable("images");
		images.cols = new TablePart[] { id, text("imageType"), longText("imageData"), eK("id") };

		Table sponsors = newTable("sponsors");
		// The helpers take different second arguments. longText("link", true) gets a boolean,
		// text("sponsorPlacement", "Default") gets a string, and cupId is wrapped in param.
		sponsors.cols = new TablePart[] { id, text("name"), longText("link", true), param(integer("cupId")), integer("imageId", true), text("imageName"), text("sponsorType"), text("sponsorPlacement", "Default"), text("customSponsorType", true),
				integer("webImageId", true), eK("id"), fK("imageId", "images", "id"), fK("webImageId", "web.webFiles", "id"), fK("cupId", "cm.cups", "id") };

		Table sponEntities = newTable("rel_sponsoredEntities");
		// rel_sponsoredEntities names sponsors and entities through its fK parts. rank is a plain
		// integer with no unique part, so two sponsored entities can share a rank.
		sponEntities.cols = new TablePart[] { integer("sponsorId"), integer("entityId"), integer("rank"), pK("sponsorId", "entityId"), fK("sponsorId", "sponsors", "id"), fK("entityId", "entities", "id") };

		Table languages = newTable("languages");
		languages.cols = new TablePart[] { id, param(text("code")), param(text("name")), eK("id") };

		Table currencies = newTable("currencies");
		currencies.cols = new TablePart[] { id, param(text("code")), param(text("name")), eK("id") };

		Table descriptions = newTable("rel_entityDescriptions");
		// The pK part lists four columns: cupId, entityId, context and languageId. fK parts tie
		// them to cm.cups, entities and languages.
		descriptions.cols = new TablePart[] { integer("cupId"), integer("entityId"), text("context"), integer("languageId"), longText("description"), pK("cupId", "entityId", "context", "languageId"), fK("cupId", "cm.cups", "id"),
												fK("entityId", "entities", "id"), fK("languageId", "languages", "id") };

		Table nations = newTable("nations");
		// nations names languages and currencies through defLangId and defCurrId. Both tables are
		// declared just above, and later organisationRegister refers to nations.
		nations.cols = new TablePart[] { id, param(text("name")), param(text("code")), param(integer("defLangId")), integer("rank", true), param(integer("defCurrId")), text("area", true), text("code3", true), text("alpha3", true), eK("id"),
											fK("defLangId", "languages", "id"), fK("defCurrId", "currencies", "id") };

		Table addresses = newTable("addresses");
		// entityId is the only column in the addresses pK part. Every other column takes the true
		// flag.
		addresses.cols = new TablePart[] { integer("entityId"), text("street", true), text("code", true), text("city", true), integer("nationId", true), decimal("longitude", true), decimal("latitude", true),
												integer("imageId", true), pK("entityId"), fK("entityId", "entities", "id"), fK("nationId", "nations", "id"), fK("imageId", "images", "id") };

		Table postalCodeRegister = newTable("postalCodeRegister");
		postalCodeRegister.cols = new TablePart[] { text("nationCode"), text("postalCode"), text("placeName", true), text("adminName1", true), text("adminName2", true), decimal("lat", true), decimal("lng", true),
														bigintTime("lastUpdatedAt"), pK("nationCode", "postalCode") };

		Table colors = newTable("colors");
		colors.cols = new TablePart[] { id, text("name"), integer("red"), integer("green"), integer("blue"), integer("antiRed"), integer("antiGreen"), integer("antiBlue"), eK("id") };

		Table users = newTable("users");
		// users is named by fK parts in logItems, loginLog, sessions, rel_userArenaLimitation,
		// requestsLog, messages, temporaryCodes and rel_userEditionSettings. Renaming the table
		// means changing each of those strings.
		users.cols = new TablePart[] { id, text("username_old"), text("password"), bool("hasReceivedPassword"), text("userArenaStrategy"), param(text("email", true)), eK("id") };

		// Read by the referee post search (persons.id, persons.name) and named by foreign keys.
		Table persons = newTable("persons");
		persons.cols = new TablePart[] { id, param(text("name")), eK("id") };

		Table loginLog = newTable("loginLog");
		loginLog.cols = new TablePart[] { integer("userId"), text("context"), bigintTime("loginDate"), longText("userAgent"), fK("userId", "users", "id") };

		Table useAccLog = newTable("user_accessLog");
		// user_accessLog consists of columns only, with no pK, fK or eK part.
		useAccLog.cols = new TablePart[] { integer("userId"), text("context"), integer("editionId"), integer("cupId"), integer("languageId"), bigintTime("accessDate") };

		Table sessions = newTable("sessions");
		sessions.cols = new TablePart[] { text("sessionid"), integer("userid", true), integer("postId"), integer("teamleaderPostId"), bigintTime("created"), bigintTime("lastAccess"), pK("sessionid"), fK("userid", "users", "id") };

		Table userArenaLimit = newTable("rel_userArenaLimitation");
		// Refers to locations, which is built further down in a variable named areas.
		userArenaLimit.cols = new TablePart[] { integer("userId"), integer("locationId"), pK("userId", "locationId"), fK("userId", "users", "id"), fK("locationId", "locations", "id") };

		Table requestsLog = newTable("requestsLog");
		// SERIAL gives requestsLog its own implicit sequence, separate from logSeq, and its pK
		// part names that id.
		requestsLog.cols = new TablePart[] { custom("id", "SERIAL"), integer("userId"), longText("url"), bigintTime("requestDate"), bigintTime("responseDate"), longText("responseSnippet"), longText("userAgent"), pK("id"), fK("userId", "users", "id") };

		Table externalRequestsLog = newTable("externalRequestsLog");
		externalRequestsLog.cols = new TablePart[] { custom("id", "SERIAL"), longText("url"), bigintTime("requestDate"), bigintTime("responseDate"), integer("responseStatus", true), longText("responseSnippet", true), longText("payload", true),
														longText("tag"), longText("apikey", true), pK("id") };

		Table versions = newTable("versions");
		// Besides id and eK, versions carries a unique part on name.
		versions.cols = new TablePart[] { id, param(text("name")), bigint("published", true), text("hash", true), bool("checkpoint", true), eK("id"), unique("name") };

		Table versionComments = newTable("versionComments");
		versionComments.cols = new TablePart[] { integer("versionId"), text("comment"), fK("versionId", "versions", "id") };

		Table texts = newTable("texts");
		// Here SERIAL and the PRIMARY KEY clause sit in one custom type string, so texts has no pK
		// part.
		texts.cols = new TablePart[] { custom("id", "SERIAL NOT NULL PRIMARY KEY"), integer("defaultLangId", true), fK("defaultLangId", "languages", "id") };

		Table translations = newTable("translations");
		translations.cols = new TablePart[] { integer("textId"), integer("languageId", true), longText("text"), bigint("lastSavedTimestamp"), pK("textId", "languageId"), fK("textId", "texts", "id"),
				fK("languageId", "languages", "id") };

		Table translationsLog = newTable("translationsLog");
		// This fK part names languages with its schema prefix, while most tables use the bare
		// name. Both forms reach the same table while public is on the search path.
		translationsLog.cols = new TablePart[] { text("code"), integer("languageId"), text("translation"), text("url"), text("example"), integer("readCount"), bigint("lastReadTimestamp"), pK("code", "languageId"),
				fK("languageId", "public.languages", "id") };
		
		Table staticTexts = newTable("staticTexts");
		// staticTexts uses the longText column name as its pK part and names texts through textId.
		staticTexts.cols = new TablePart[] { longText("name"), integer("textId"), pK("name"), fK("textId", "texts", "id") };

		Table apps = newTable("apps");
		apps.cols = new TablePart[] { id, param(integer("cupId")), param(text("androidName")), param(text("appleName")), param(text("appleCertFilePath")), param(text("applePassword")), bool("camera", true),
										text("iosBundleVersionInReview", true), eK("id"), fK("cupId", "cm.cups", "id") };

		Table areas = newTable("locations");
		// The variable is named areas, but the table is created as "locations". Other tables' fK
		// parts use the name locations. Two unique parts pair lft and rgt each with cupId.
		areas.cols = new TablePart[] { id, text("name"), param(integer("cupId", true)), integer("lft", true), integer("rgt", true), integer("parentId"), unique("lft", "cupId"), unique("rgt", "cupId"), bigint("stationsLastUpdated", true), eK("id"),
											fK("cupId", "cm.cups", "id") };

		areas.indexable();

		Table directions = newTable("rel_directions");
		// rel_directions names locations twice, once for each end. It has no pK or unique part, so
		// nothing in its parts stops the same location pair from appearing in several rows.
		directions.cols = new TablePart[] { integer("location1Id"), integer("location2Id"), text("travelMode"), bigint("duration"), bigint("distance"), text("polyline"), bigint("created"), fK("location1Id", "locations", "id"), fK("location2Id", "locations", "id") };

		Table stations = newTable("stations");
		stations.cols = new TablePart[] { id, param(integer("resrobotId")), param(integer("locationId")), param(text("name")), param(decimal("lat")), param(decimal("lng")), param(text("transports")), longText("departures", true),
												bigint("departuresLastUpdated", true), eK("id"), fK("locationId", "locations", "id") };

		Table travelPaths = newTable("travelPaths");
		// travelPaths names locations for both ends and adds a unique part over fromAreaId and
		// toAreaId.
		travelPaths.cols = new TablePart[] { id, param(integer("fromAreaId")), param(integer("toAreaId")), param(integer("distance")), eK("id"), unique("fromAreaId", "toAreaId"), fK("fromAreaId", "locations", "id"),
												fK("toAreaId", "locations", "id") };

		Table capabilities = newTable("capabilities");
		capabilities.cols = new TablePart[] { id, param(text("feature")), eK("id") };

		Table locationCapabilities = newTable("rel_locationCapabilities");
		// Both fK parts here use schema-qualified names, public.locations and public.capabilities.
		locationCapabilities.cols = new TablePart[] { integer("locationId"), integer("capabilityId"), pK("locationId", "capabilityId"), fK("locationId", "public.locations", "id"),
				fK("capabilityId", "public.capabilities", "id") };

		Table locationContactPersons = newTable("locationContactPersons");
		locationContactPersons.cols = new TablePart[] { id, param(integer("editionId")), param(integer("locationId")), text("name"), text("title"), text("homePhone", true), text("workPhone", true),
															text("mobilePhone", true), text("otherPhone", true), eK("id"), fK("editionId", "cm.editions", "id"), fK("locationId", "locations", "id") };

		Table messageTemplates = newTable("messageTemplates");
		// messageTemplates names texts twice, once for bodyTextId and once for subjectTextId, and
		// names cm.cups through cupId.
		messageTemplates.cols = new TablePart[] { id, text("name"), param(text("situation")), param(integer("cupId")), integer("bodyTextId", true), integer("subjectTextId", true), eK("id"), fK("bodyTextId", "texts", "id"),
													fK("subjectTextId", "texts", "id"), fK("cupId", "cm.cups", "id") };

		Table systemMails = newTable("systemMails");
		systemMails.cols = new TablePart[] { id, text("name", true), text("content", true), text("description", true), text("variables", true), text("subject", true), eK("id") };

		Table messages = newTable("messages");
		// messages names itself through preplyId and ancestorId, and names campaigns, which is
		// declared below. state receives "CREATED" as its second argument.
		messages.cols = new TablePart[] { id, integer("senderUserId", true), integer("receiverId", true), bigintTime("sentDate"), longText("body"), longText("status", true), integer("templateId", true), text("situation", true),
											text("concerns", true), integer("preplyId", true), integer("ancestorId", true), integer("senderCupId", true), bigintTime("createdDate"), integer("campaignId", true), text("textMailPath", true),
											integer("languageId", true), text("state", "CREATED"), text("externalReference", true), integer("senderEditionId", true), integer("senderSubCupId", true), text("senderName"), text("receiverName"),
											bool("isReadByReceiver"), eK("id"), fK("senderUserId", "users", "id"), fK("receiverId", "entities", "id"), fK("templateId", "messageTemplates", "id"), fK("preplyId", "messages", "id"),
											fK("ancestorId", "messages", "id"), fK("campaignId", "campaigns", "id"), fK("senderCupId", "cm.cups", "id"), fK("senderEditionId", "cm.editions", "id"), fK("senderSubCupId", "cm.subcups", "id") };

		Table messageAttachments = newTable("messageAttachments");
		// messageAttachments names messages and entities with the public prefix, and its messageId
		// is wrapped in param.
		messageAttachments.cols = new TablePart[] { id, param(integer("messageId")), text("filename"), text("base64content"), text("mimeType"), integer("sourceEntityId", true), eK("id"), fK("messageId", "public.messages", "id"),
														fK("sourceEntityId", "public.entities", "id") };

		Table messagesTags = newTable("rel_messagesTags");
		messagesTags.cols = new TablePart[] { integer("messageId"), integer("entityId"), text("tagreason"), pK("messageId", "entityId"), fK("messageId", "messages", "id"), fK("entityId", "entities", "id") };

		Table mails = newTable("mails");
		// mails has no eK part. Instead, an fK part ties its own id to messages.id. Both bool
		// columns here use a three-argument form.
		mails.cols = new TablePart[] { id, text("subject"), text("old_templateId_old", true), integer("timetodeliver", true), bool("bulk", false, true), text("senderEmail"), text("receiverEmail"), bool("isSpam", false, false), text("body_strippedHtml", true), text("body_fullPlain", true), text("body_fullHtml", true),
										decimal("spamScore", true), text("cc", true), fK("id", "messages", "id") };

		Table smss = newTable("sms");
		// sms follows the same pattern as mails, tying id to messages.id, and names subscriptions,
		// which is declared further down.
		smss.cols = new TablePart[] { id, integer("subscriptionId", true), text("receiverPhone"), text("senderPhone", true), fK("id", "messages", "id"), fK("subscriptionId", "subscriptions", "id") };

		Table campaigns = newTable("campaigns");
		campaigns.cols = new TablePart[] { id, integer("senderPersonId", true), integer("senderUserId", true), param(integer("senderCupId")), integer("senderEditionId", true), integer("senderSubCupId", true), bigintTime("createdAt"), param(text("messageType")),
											eK("id"), fK("senderPersonId", "persons", "id"), fK("senderCupId", "cm.cups", "id"), fK("senderEditionId", "cm.editions", "id"), fK("senderSubCupId", "cm.subcups", "id") };

		Table addressBook = newTable("addressBook");
		// categories goes through custom so it can take the PostgreSQL array type text[], which
		// has no dedicated helper in this method.
		addressBook.cols = new TablePart[] { integer("cupId"), text("clubName"), custom("categories", "text[]"), integer("importedInEditionId"), bigintTime("importedDate"), text("name"), text("email"), integer("languageId"),
												pK("cupId", "email"), fK("cupId", "cm.cups", "id"), fK("importedInEditionId", "cm.editions", "id"), fK("languageId", "public.languages", "id") };

		Table blacklisted = newTable("blacklisted");
		// The pK part lists email before cupId, the reverse of the order addressBook uses for the
		// same pair.
		blacklisted.cols = new TablePart[] { integer("cupId"), text("email"), bigintTime("added_at"), pK("email", "cupId"), fK("cupId", "cm.cups", "id") };

		Table shorturls = newTable("shorturls");
		shorturls.cols = new TablePart[] { text("code"), text("url"), integer("visits"), pK("code") };

		Table subscriptions = newTable("subscriptions");
		subscriptions.cols = new TablePart[] { id, param(text("request")), longText("data", true), bool("expired"), text("method"), text("address"), param(integer("languageId")), eK("id"), fK("languageId", "languages", "id") };

		Table notifyLanguages = newTable("rel_notifyLanguages");
		// address is the only column in the pK part, and languageId names languages.
		notifyLanguages.cols = new TablePart[] { text("address"), integer("languageId"), pK("address"), fK("languageId", "languages", "id") };

		Table happenings = newTable("happenings");
		happenings.cols = new TablePart[] { id, param(text("type")), param(text("payload")), param(text("managers")), bigintTime("createdAt"), integer("userId", true), integer("cupid", true), eK("id") };

		Table modifiedEntities = newTable("modifiedEntities");
		modifiedEntities.cols = new TablePart[] { integer("entityId"), pK("entityId") };

		Table devices = newTable("devices");
		// This custom call has the same argument shape as the Column constructor used for
		// settings. It gives the name, the type hstore, the default ''::hstore (an empty string
		// cast to an empty hstore) and false.
		devices.cols = new TablePart[] { id, param(text("name")), custom("addresses", "hstore", "''::hstore", false), eK("id") };

		Table deviceLog = newTable("deviceLog");
		deviceLog.cols = new TablePart[] { integer("deviceId"), text("requestId"), text("request"), integer("count"), text("status", true), text("response", true), bigint("created"), bigint("updated"),
											pK("deviceId", "requestId"), fK("deviceId", "devices", "id") };
		
		Table leases = newTable("leases");
		// leases names devices through deviceId but has no fK parts for cupId, editionId or
		// locationId.
		leases.cols = new TablePart[] { id, param(integer("deviceId")), integer("cupId", true), integer("editionId", true), integer("locationId", true), bigint("endDate", true), bool("killed"), bool("live"), bool("demo"),
											eK("id"), fK("deviceId", "devices", "id") };
		
		Table temporaryCodes = newTable("temporaryCodes");
		// TimeUnit.HOURS.toMillis(24) is 24 × 60 × 60 × 1000 = 86,400,000. That number is
		// bigintTime's second argument for expirationTime.
		temporaryCodes.cols = new TablePart[] { text("code"), integer("userId"), bigintTime("expirationTime", TimeUnit.HOURS.toMillis(24)), bigint("usedTime", true), pK("code"), fK("userId", "users", "id") };
		
		Table userEditionSettings = newTable("rel_userEditionSettings");
		// The pK part lists editionId, userId and name, an order different from the column order
		// above it.
		userEditionSettings.cols = new TablePart[] { integer("userId"), integer("editionId"), text("name"), text("value"), pK("editionId", "userId", "name"), fK("userId", "users", "id"), fK("editionId", "cm.editions", "id") };
		
		Table qrcodes = newTable("qrcodes");
		// qrcodes has a unique part on code alongside id, and names cm.editions through editionId.
		qrcodes.cols = new TablePart[] { id, param(text("code")), text("name"), param(integer("editionId")), text("rights"), intarray("arenaIds", true), eK("id"), unique("code"), fK("editionId", "cm.editions", "id") };
		
		Table clientInstalls = newTable("clientInstalls");
		clientInstalls.cols = new TablePart[] { id, param(text("platform")), param(text("hostname")), bigintTime("created"), decimal("doffPing", true), text("doffTraceRt", true), decimal("googlePing", true), text("googleTraceRt", true),
												bigint("pingDate", true), bigint("traceRtDate", true), eK("id") };
		
		Table clientInstallUserLogins = newTable("rel_clientInstallUserLogins");
		// rel_clientInstallUserLogins has a pK part over clientInstallId and userId but no fK
		// parts to clientInstalls or users.
		clientInstallUserLogins.cols = new TablePart[] { integer("clientInstallId"), integer("userId"), bigint("lastLogin"), pK("clientInstallId", "userId") };
		
		Table clientInstallPings = newTable("rel_clientInstallPings");
		// rel_clientInstallPings and rel_clientInstallTraceRts below have neither pK nor fK parts.
		clientInstallPings.cols = new TablePart[] { integer("clientInstallId"), decimal("doffPing"), decimal("googlePing"), bigintTime("date") };
		
		Table clientInstallTraceRts = newTable("rel_clientInstallTraceRts");
		clientInstallTraceRts.cols = new TablePart[] { integer("clientInstallId"), text("doffTraceRt"), text("googleTraceRt"), bigintTime("date") };
		
		Table externalIntercomQueue = newTable("externalIntercomQueue");
		// integer("trials", 0) passes a numeric second argument. externalIntercomQueue and
		// copperQueue share the same layout: a SERIAL id with a pK part, addedTime,
		// nullable-flagged finish times and trials.
		externalIntercomQueue.cols = new TablePart[] { custom("id", "SERIAL"), text("url"), text("method"), text("body"), bigintTime("addedTime"), bigint("doneTime", true), bigint("responseTime", true), integer("responseCode", true), 
														text("response", true), integer("trials", 0), pK("id") };
		
		Table entityCopperId = newTable("rel_entity_copperId");
		entityCopperId.cols = new TablePart[] { integer("entityId"), integer("copperId"), pK("entityId") };
		
		Table intercomConversationPartCopperId = newTable("rel_intercomConversationPart_copperActivityId");
		// The pK part pairs intercomConversationPartId with email. intercomConversationId is not
		// part of it.
		intercomConversationPartCopperId.cols = new TablePart[] { text("intercomConversationId"), text("intercomConversationPartId"), text("email"), bigint("copperActivityId"), bigintTime("addedTime"), 
																	pK("intercomConversationPartId", "email") };
		
		Table copperQueue = newTable("copperQueue");
		copperQueue.cols = new TablePart[] { custom("id", "SERIAL"), text("action"), text("params"), bigintTime("addedTime"), bigint("doneTime", true), bigint("errorTime", true), text("error"), integer("trials", 0), pK("id") };
		
		Table organisationRegister = newTable("organisationRegister");
		// organisationRegister's pK part pairs nationId with orgnr, and it names nations with the
		// public prefix.
		organisationRegister.cols = new TablePart[] { integer("nationId"), text("name"), text("orgnr"), text("street"), text("postal"), text("city"), text("metadata"), pK("nationId", "orgnr"), fK("nationId", "public.nations", "id") };
		
		Table supportCalls = newTable("support_calls");
		// The pK part spans number, calledAt and direction.
		supportCalls.cols = new TablePart[] { text("number", true), bigint("calledAt", true), text("direction", true), integer("duration", true), integer("handledByUserId", true), text("channel", true),
												bigint("copperActivityId", true), pK("number", "calledAt", "direction") };
		
		Table consents = newTable("consents");
		// consents has no pK, fK or eK part, so userId, cupId, editionId and the other ids are
		// plain integers here.
		consents.cols = new TablePart[] { integer("adminUserId", true), integer("userId", true), integer("postId", true), integer("editionId", true), integer("cupId"), text("type"), text("action"), text("terms"), text("fields"),
											integer("rootPostId"), integer("revisionId"), bigint("consentAt"), bigint("created") };
	}
	
	/**
	 * Runs three statements one at a time through DatabaseRebuilder.me().execQuery. The two CREATE
	 * SEQUENCE statements have no IF NOT EXISTS, so PostgreSQL rejects them when a sequence with
	 * that name already exists in the target schema.
	 */
	@Override
	public void custom() throws DatabaseException, SQLException {
		// Has to run before the entities table is created, because that table's id default names
		// entitySeq.
		DatabaseRebuilder.me().execQuery("CREATE SEQUENCE entitySeq MINVALUE 6");
		// Has to run before log, undos and logItems are created, because their id defaults name
		// public.logSeq.
		DatabaseRebuilder.me().execQuery("CREATE SEQUENCE logSeq");
		// The hstore columns of cm, web and public need the extension, which DROP SCHEMA public removes.
		DatabaseRebuilder.me().execQuery("CREATE EXTENSION IF NOT EXISTS hstore");
	}
}
