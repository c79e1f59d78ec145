/*
 * Holds one consent record read back from a database row: who acted (admin user and user), on
 * which registration post and its root post, in which edition and cup, the consent type and
 * action, the terms text, the consented field names and two timestamps. Everything is filled in
 * once by the DataSet constructor.
 */
package common.consent;

import com.google.gson.reflect.TypeToken;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

public class Consent {
	public static enum ConsentType {
		AdminRegistration,
		ClubRegistration,
		PlayerAdd,
		PlayerRegistration,
		PlayerEdit,
		PlayerPublicConsent,
		LeaderRegistratorConsent,
		LeaderContactConsent,
		LeaderPublicConsent,
		LeaderPlayerAccess,
		Unknown,
		RefereeRegistration,
		RefereePublicConsent,
		LeaderRegistration,
		LeaderRegistrationPlayers, LodgingPerson;
	}

	public static enum ConsentAction {
		Delegate, Accept, Consent, RevokeConsent, Unknown
	}

	private int adminUserId;
	private int userId;
	private int postId;
	private int rootPostId;
	private int editionId;
	private int cupId;
	private ConsentType type;
	private ConsentAction action;
	private String terms;
	private List<String> fields;
	private long created;
	private long consentAt;

	public Consent(DataSet ds) {
		this.adminUserId = ds.getInt("adminUserId");
		this.userId = ds.getInt("userId");
		this.postId = ds.getInt("postId");
		this.rootPostId = ds.getInt("rootPostId");
		this.editionId = ds.getInt("editionId");
		this.cupId = ds.getInt("cupId");
		// A stored type or action that cannot be read falls back to the Unknown constants.
		// Consents writes these columns with name(), so renaming a constant changes what later
		// rows hold.
		this.type = ds.getEnum("type", Consent.ConsentType.Unknown);
		this.action = ds.getEnum("action", Consent.ConsentAction.Unknown);
		this.terms = ds.getString("terms");
		// The column holds a JSON array of strings, as written by ConsentBuilder.log. If it cannot
		// be read, the empty ArrayList passed as the default is used.
		this.fields = ds.deserializeJson("fields", new ArrayList<String>(), new TypeToken<List<String>>() {
		}.getType());
		this.created = ds.getLong("created");
		this.consentAt = ds.getLong("consentAt");
	}
}
