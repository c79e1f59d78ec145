/*
 * Represents one administrator of one cup: a row of cm.rel_cupadmins keyed by the cup's common id
 * and the email compared in lower case, holding an active flag, name, phone, granted resources,
 * roles and a free-text other role. Static finders format normalized, SQL-escaped emails into
 * fixed Query templates and turn result rows into instances through the DataSet constructor;
 * construct inserts a bare row and reads it back. Each setter updates its field first, then writes
 * only that column through set, which also stamps lastModifiedAt, the value getLatest sorts by.
 * CupAdminRole pairs roles with suggested resources, and isSupportedBy checks an admin holds them.
 */
package modules.cup.iface;

import common.T;
import common.Util;
import common.cache.Taint;
import common.context.Context;
import common.mail.SystemMailManager;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.Cup.Resources;
import modules.cup.impl.CupImpl;

import org.apache.commons.lang.StringEscapeUtils;

public class CupAdmin implements Serializable
{
	private static final long serialVersionUID = -5251066665390133144L;

	/**
	 * Each role carries a translated label, which toString returns, an English label and the
	 * resources it suggests.
	 */
	public enum CupAdminRole
	{
		/**
		 * Admin suggests Resources.values(), so an admin supports this role only when granted
		 * every resource.
		 */
		Admin                   (T.T("Huvudansvarig/Ensam ansvarig"), "Main responsible", 	 Resources.values()),
		Registrations           (T.T("Administrerar anmälningar"),    "Handles registrations", Resources.cupAdmin, Resources.regman),
		Economy                 (T.T("Hanterar ekonomi och inbetalningar"), "Handles economy", Resources.cupAdmin, Resources.regman, Resources.economy),
		GamePlan                (T.T("Sköter lottning och spelschema"), "Handles game plan ", Resources.cupAdmin, Resources.planning),
		Information             (T.T("Jobbar med info, hemsida eller utskick"), "Handles communications", Resources.cupAdmin, Resources.regman, Resources.webAdmin, Resources.webEditor),
		Referees                (T.T("Ansvarig för domare"), "Referee manager", Resources.cupAdmin, Resources.cupAdmin, Resources.referee),
		Lodging                 (T.T("Sköter boendetillsättning eller maten"), "Handles accommodation", Resources.cupAdmin, Resources.lodging),
		Results	                (T.T("Resultatrapportering/Sekretariat - Ansvarig"), "Head of results", Resources.cupAdmin, Resources.results),
		ResultsWorker	        (T.T("Resultatrapportering/Sekretariat - Funktionär"), "Secretariat worker", Resources.cupAdmin, Resources.results),
		Other                   (T.T("Annat, välj nedan"), "Other", Resources.cupAdmin);

		private String label;
		private String intercomLabel;
		private Resources[] suggestedResources;

		CupAdminRole(String label, String intercomLabel, Resources... suggestedResources)
		{
			this.label = label;
			this.intercomLabel = intercomLabel;
			this.suggestedResources = suggestedResources;
		}

		public String toString()
		{
			return label;
		}

		public String getIntercomLabel()
		{
			return intercomLabel;
		}

		public Resources[] getResources()
		{
			return suggestedResources;
		}

		/**
		 * Returns false at the first suggested resource the admin lacks, so Economy needs
		 * cupAdmin, regman and economy all granted, while Other needs only cupAdmin. The check
		 * reads the in-memory list through hasResource.
		 */
		public boolean isSupportedBy(CupAdmin admin, Cup cup)
		{
			for (Resources r : suggestedResources)
				if (!admin.hasResource(r))
					return false;

			return true;
		}
	}

	/**
	 * Resolves the record of the context user for the context cup; returns null when the context
	 * has no cup, otherwise whatever the cup's lookup yields.
	 */
	public static CupAdmin getCurrent()
	{
		Cup cup = Context.getContext().getCup();
		if (cup == null) return null;
		return cup.getAdminInfo(Context.getContext().getUser());
	}

	public static CupAdmin makeGodAdmin(Cup cup, User user) // Builds an unsaved admin with every resource and the Admin role for the given cup.
	{
		CupAdmin admin = new CupAdmin();
		admin.cupCommonId = cup.getCommonId();
		admin.email = user.getEmail();
		admin.active = true;
		admin.name = user.getEmail();
		admin.phone = "";
		// Arrays.asList gives a fixed-size list and singletonList an immutable one, so the lists
		// returned by getResources and getRoles can't grow; setResources and setRoles replace them
		// with copies.
		admin.resources = Arrays.asList(Resources.values());
		admin.roles = Collections.singletonList(CupAdminRole.Admin);

		return admin;
	}

	/**
	 * Consumes the data set to its end, one admin per remaining row; an empty set yields an empty
	 * list.
	 */
	public static List<CupAdmin> read(DataSet ds)
	{
		List<CupAdmin> admins = new ArrayList<>();

		while (ds.next())
			admins.add(new CupAdmin(ds));

		return admins;
	}

	/**
	 * Placeholders are filled by formatting, so the email must arrive SQL-escaped, and since it is
	 * compared with lower(email) callers pass it through Util.normalizeEmail first.
	 */
	private static final Query query_getCupAdmin = new Query(CupAdmin.class, 0, "SELECT * FROM cm.rel_cupadmins WHERE cupCommonId = %d AND lower(email) = '%s'");

	/**
	 * Returns the first row for this cup and email, or null when there is none.
	 */
	public static CupAdmin getCupAdmin(Cup cup, String email)
	{
		email = Util.normalizeEmail(email);
		DataSet ds = query_getCupAdmin.runQuery(cup.getCommonId(), StringEscapeUtils.escapeSql(email));
		if (ds.next())
			return new CupAdmin(ds);
		else
			return null;
	}

	/**
	 * Only cupCommonId and email are written; every other column starts with whatever the table
	 * gives it.
	 */
	@Taint private static final Query query_insertCupAdmin = new Query(CupAdmin.class, 1, "INSERT INTO cm.rel_cupadmins (cupCommonId, email) VALUES (%d, '%s')");

	/**
	 * Re-reads the row after inserting it, so the result carries the stored column values rather
	 * than values set here.
	 */
	public static CupAdmin construct(Cup cup, User user)
	{
		String email = Util.normalizeEmail(user.getEmail());
		query_insertCupAdmin.executeQuery(cup.getCommonId(), StringEscapeUtils.escapeSql(email));
		return getCupAdmin(cup, user.getEmail());
	}

	/**
	 * The column name is formatted in unquoted, so set passes only the fixed names used by the
	 * setters, and string values arrive already escaped. lastModifiedAt becomes the current time
	 * in epoch milliseconds.
	 */
	@Taint private static final Query query_setString = new Query(CupAdmin.class, 2, "UPDATE cm.rel_cupadmins SET %s = '%s', lastModifiedAt = EXTRACT(EPOCH FROM NOW())*1000 WHERE cupCommonId = %d AND lower(email) = '%s'");
	@Taint private static final Query query_setInt    = new Query(CupAdmin.class, 3, "UPDATE cm.rel_cupadmins SET %s = %d, lastModifiedAt = EXTRACT(EPOCH FROM NOW())*1000 WHERE cupCommonId = %d AND lower(email) = '%s'");

	private static final Query query_getLatest = new Query(CupAdmin.class, 4,
			"SELECT * FROM cm.rel_cupadmins WHERE lower(email) = '%s' "                      +
			"\tORDER BY lastModifiedAt DESC "                                            +
			"\tLIMIT 1");

	/**
	 * Picks the row for this email with the greatest lastModifiedAt across all cups, the record a
	 * setter touched most recently; null when the email has no rows.
	 */
	public static CupAdmin getLatest(String email)
	{
		email = Util.normalizeEmail(email);
		DataSet ds = query_getLatest.runQuery(StringEscapeUtils.escapeSql(email));
		if (ds.next())
			return new CupAdmin(ds);
		else
			return null;
	}

	private static final Query query_getForUser = new Query(CupAdmin.class, 5, "SELECT * FROM cm.rel_cupadmins WHERE lower(email) = '%s' ");

	/**
	 * Returns every admin row for the email, one per cup it is registered in.
	 */
	public static List<CupAdmin> getForUser(String email)
	{
		email = Util.normalizeEmail(email);
		DataSet ds = query_getForUser.runQuery(StringEscapeUtils.escapeSql(email));
		return read(ds);
	}

	/**
	 * Each stored phone is reduced by dropping a leading 0 and then every non-digit, and a row
	 * matches when the given phone ends with that digit string; the doubled percent becomes the
	 * LIKE wildcard after formatting. Reduced numbers of 6 digits or fewer never match. Example:
	 * 070-123 45 67 reduces to 701234567, 9 digits, which matches +46701234567.
	 */
	private static final Query query_findByPhone = new Query(CupAdmin.class, 6,
		"SELECT email FROM cm.rel_cupadmins "                                                                                                                                                                                                                                          +
		"\tWHERE '%s' LIKE '%%'||regexp_replace(regexp_replace(phone, '^0', '', 'g'), '[^0-9]', '', 'g') "                                                                                                                                                                          +
		"\tAND phone IS NOT NULL "                                                                                                                                                                                                                                                    +
		"\tAND length(regexp_replace(regexp_replace(phone, '^0', '', 'g'), '[^0-9]', '', 'g')) > 6");
	/**
	 * The input is escaped but not reduced, so its digits must stand together at its end to match;
	 * an email registered for several cups appears once per matching row.
	 */
	public static List<String> findEmailByPhone(String phone)
	{
		DataSet ds = query_findByPhone.runQuery(StringEscapeUtils.escapeSql(phone));
		List<String> list = new ArrayList<>();
		while (ds.next())
			list.add(ds.getString());

		return list;
	}

	/**
	 * cupCommonId and email together identify the stored row; set uses both in its WHERE clause.
	 */
	private int cupCommonId;
	private String email;
	private boolean active;
	private String name;
	private String phone;
	private List<Resources> resources;
	private List<CupAdminRole> roles;
	private String otherRole;

	private CupAdmin() {}

	/**
	 * resources and roles are stored as comma-joined enum names, the form setResources and
	 * setRoles write.
	 */
	public CupAdmin(DataSet ds)
	{
		cupCommonId = ds.getInt("cupCommonId");
		email = ds.getString("email");
		active = ds.isTrue("active");
		name = ds.getString("name");
		phone = ds.getString("phone");
		resources = Util.toEnumListStrict(ds.getString("resources"), Resources.class);
		roles = Util.toEnumListStrict(ds.getString("roles"), CupAdminRole.class);
		otherRole = ds.getString("otherRole");
	}

	public int getCupCommonId()
	{
		return cupCommonId;
	}
	public String getEmail()
	{
		return email;
	}
	public boolean isActive()
	{
		return active;
	}
	public String getNameString()
	{
		return name;
	}
	/**
	 * Builds a composite name holding name, email and phone, each under its own key.
	 */
	public Name getName()
	{
		CompositeName n = new CompositeName();
		n.add("name", name);
		n.add("email", email);
		n.add("phone", phone);
		return n;
	}
	public String getPhone()
	{
		return phone;
	}
	public List<Resources> getResources()
	{
		return resources;
	}
	public List<CupAdminRole> getRoles()
	{
		return roles;
	}
	public String getOtherRole()
	{
		return otherRole;
	}

	public User getUser()
	{
		return UserImpl.getUser(email);
	}

	/**
	 * Stored as 1 or 0 through the integer update.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
		set("active", active ? 1 : 0);
	}

	/**
	 * The field keeps the raw text while the escaped copy goes to the database; setPhone and
	 * setOtherRole work the same way.
	 */
	public void setName(String name)
	{
		this.name = name;
		set("name", StringEscapeUtils.escapeSql(name));
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
		set("phone", StringEscapeUtils.escapeSql(phone));
	}

	/**
	 * Copies the collection, so later changes by the caller don't reach this admin.
	 */
	public void setResources(Collection<Resources> resources)
	{
		this.resources = new ArrayList<>(resources);

		set("resources", Util.joinEnums(resources, ","));
	}

	/**
	 * Checks the in-memory list, set at load or by the last setResources call on this object.
	 */
	public boolean hasResource(Resources r)
	{
		return resources.contains(r);
	}

	public void setRoles(Collection<CupAdminRole> roles)
	{
		this.roles = new ArrayList<>(roles);

		set("roles", Util.joinEnums(roles, ","));
	}

	public void setOtherRole(String role)
	{
		this.otherRole = role;
		set("otherRole", StringEscapeUtils.escapeSql(role));
	}

	/**
	 * True when an AdminWelcome system mail is recorded for this admin's cup and email.
	 */
	public boolean hasSentAdminMail()
	{
		return MessageImpl.hasSpecificSystemMails(SystemMailManager.SystemMailPath.AdminWelcome, getCup(), getEmail());
	}

	/**
	 * Both overloads key the update on this admin's cupCommonId and its normalized, escaped email,
	 * matching the lower(email) comparison.
	 */
	private void set(String column, String value)
	{
		query_setString.executeQuery(column, value, cupCommonId, StringEscapeUtils.escapeSql(Util.normalizeEmail(email)));
	}

	private void set(String column, int value)
	{
		query_setInt.executeQuery(column, value, cupCommonId, StringEscapeUtils.escapeSql(Util.normalizeEmail(email)));
	}

	/**
	 * Looks the cup up by common id on each call.
	 */
	public Cup getCup()
	{
		return CupImpl.byCommonId(getCupCommonId());
	}
}
