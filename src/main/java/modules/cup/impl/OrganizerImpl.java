/*
 * Maps organizer rows to entities and offers static lookups by common id, by digit-only
 * organisation number within a nation, by name prefix and by Stripe account id. Each instance is
 * filled once from a DataSet in the constructor. Every setter passes a column name and value to
 * easySet rather than assigning the field itself. Nation, currency, cups, tournaments and Stripe
 * settings are fetched on demand from the stored ids. Terms-of-service acceptance is recorded in
 * tosDate by acceptTos and requested from the contact person by sendTosMail.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.prosperworks.CopperManager;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.OrganisationRegister;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;

@Taint(Taints.organizer)
@Cached(Taints.organizer)
@EntityTable("cm.organizers")
public class OrganizerImpl extends EntityImpl implements Organizer {

	private static final long serialVersionUID = 255961528134057480L;

	/**
	 * Channel used to deliver invoices; Unknown is the fallback the constructor passes to getEnum
	 * when reading the invoiceBy column.
	 */
	public enum InvoiceBy {
		Unknown, Post, Email, EHF,

	}

	/**
	 * Delegates to EntityFactory, passing name, org number, suffix and nation in that order; the
	 * nation argument must be a Nation entity, not its id.
	 */
	public static OrganizerImpl construct(String name, String orgNumber, String orgNumberSuffix, Nation nation) {
		OrganizerImpl organizer = EntityFactory.construct(OrganizerImpl.class, name, orgNumber, orgNumberSuffix, nation);
		return organizer;
	}

	/**
	 * Every organizer, sorted by name ascending.
	 */
	@Cached(Taints.organizer)
	@NoCup
	public static final Query getAll = new Query(OrganizerImpl.class, 0, "SELECT * FROM cm.entityView_organizers ORDER BY name ASC");

	@Cached(Taints.organizer)
	@NoCup
	private static final Query query_byCommonId = new Query(OrganizerImpl.class, 10, "SELECT * FROM cm.entityview_organizers WHERE commonId = %d");

	/**
	 * Looks up a single organizer whose commonId column equals the argument.
	 */
	public static Organizer byCommonId(int commonId) {
		return (Organizer) query_byCommonId.getEntity(commonId);
	}

	@Cached(Taints.organizer)
	@NoCup
	private static final Query query_byOrgNumber = new Query(OrganizerImpl.class, 30, "SELECT * FROM cm.entityview_organizers WHERE nationId = %d AND regexp_replace(orgNumber,'[^0-9]','','g') = '%s'");

	/**
	 * Matching ignores formatting on both sides: the SQL strips non-digits from the stored number
	 * and this method strips them from the argument, so "123 456-789" and "123456789" match the
	 * same rows. A null nation yields null; orgNumber must not be null.
	 */
	public static Organizer byOrgNumber(Nation nation, String orgNumber) {
		if (nation == null) return null;
		return (Organizer) query_byOrgNumber.getEntity(nation, orgNumber.replaceAll("[^0-9]", ""));
	}

	/**
	 * Chooses the lookup by the shape of the id. "4711" is read as an organizer entity id, while a
	 * non-numeric value is taken as a Stripe managed account and resolved through its settings.
	 * Null means no settings row matched that account.
	 */
	public static Organizer byOrganizerOrStripeId(String id) {
		if (Util.isNumeric(id)) {
			// Assume it is a regular organizer id
			return EntityFactory.get(Util.toInt(id), OrganizerImpl.class);
		} else {
			// Assume stripe account id
			OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byManagedAccount(id);
			if (oss != null) return oss.getOrganizer();
		}
		// Unrecognized
		return null;
	}

	@Cached(Taints.organizer)
	@NoCup
	private static final Query query_search = new Query(OrganizerImpl.class, 40, "SELECT * FROM cm.entityView_organizers WHERE nationId = %d AND (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name LIMIT 500");

	@Cached(Taints.organizer)
	@NoCup
	private static final Query query_searchGlobal = new Query(OrganizerImpl.class, 50, "SELECT * FROM cm.entityView_organizers WHERE (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name LIMIT 500");

	/**
	 * The lowercased term fills both LIKE patterns, so a name matches if it starts with the term
	 * or has a word after a space that starts with it. Results are limited to one nation, capped
	 * at 500 rows and converted to register entries that carry the organizer entity.
	 */
	public static List<OrganisationRegister.OrganisationEntry> search(int nationId, String name) {
		DataSet ds = query_search.runQuery(nationId, name.toLowerCase(), name.toLowerCase());
		List<OrganisationRegister.OrganisationEntry> list = new ArrayList<>();
		while (ds.next())
			list.add(new OrganisationRegister.OrganisationEntry(ds.getInt("nationId"), ds.getString("name"), ds.getString("orgNumber"), (Organizer) ds.getEntity()));
		return list;
	}

	/**
	 * Same matching and 500-row cap as the nation-bound search, but across all nations; each entry
	 * still reports its own nationId.
	 */
	public static List<OrganisationRegister.OrganisationEntry> search(String name) {
		DataSet ds = query_searchGlobal.runQuery(name.toLowerCase(), name.toLowerCase());
		List<OrganisationRegister.OrganisationEntry> list = new ArrayList<>();
		while (ds.next())
			list.add(new OrganisationRegister.OrganisationEntry(ds.getInt("nationId"), ds.getString("name"), ds.getString("orgNumber"), (Organizer) ds.getEntity()));
		return list;
	}

	/**
	 * Returns null when the nation is null or when no organizer in that nation has the same
	 * digit-only number, meaning no suffix is needed. Otherwise it returns one more than the
	 * highest numeric suffix, ignoring blank and non-numeric ones. Suffixes null, "2" and "A" give
	 * "3". If matches exist but none is numeric, the result is "1".
	 */
	public static String calculateNextSuffix(Nation nation, String orgNumber) {
		if (nation == null) return null;
		int highest = 0;
		List<Organizer> orgs = query_byOrgNumber.getEntities(Organizer.class, nation, orgNumber.replaceAll("[^0-9]", ""));
		if (orgs.size() == 0) {
			return null;
		}
		for (Organizer o : orgs) {
			String suffix = o.getOrgNumberSuffix();
			if (Util.isNumeric(suffix)) {
				highest = Math.max(highest, Util.toInt(suffix));
			}
		}
		return "" + (highest + 1);
	}

	private String name;
	private String orgNumber;
	private String orgNumberSuffix;
	private int nationId;
	/**
	 * Nullable; an organizer without a currency makes getCurrency return null.
	 */
	private Integer currencyId;
	private Cup.Environment environment;
	private int commonId;
	private long created;
	/**
	 * Milliseconds since the epoch as written by acceptTos; zero or less means the terms are not
	 * accepted.
	 */
	private long tosDate;

	private String internalNotes;
	private String invoiceAtt, invoiceAddressLine1, invoiceAddressLine2, invoicePostal, invoiceStreet, invoiceCity, invoiceEmail;
	private InvoiceBy invoiceBy;

	private String contactName, contactPhone, contactEmail;

	/**
	 * Copies every column once. invoiceBy falls back to Unknown and environment falls back to se
	 * through the defaults given to getEnum.
	 */
	public OrganizerImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		orgNumber = rs.getString("orgNumber");
		orgNumberSuffix = rs.getString("orgNumberSuffix");
		nationId = rs.getInt("nationId");
		currencyId = rs.getInteger("currencyId");

		internalNotes = rs.getString("internalNotes");
		invoiceAtt = rs.getString("invoiceAtt");
		invoiceAddressLine1 = rs.getString("invoiceAddressLine1");
		invoiceAddressLine2 = rs.getString("invoiceAddressLine2");
		invoicePostal = rs.getString("invoicePostal");
		invoiceStreet = rs.getString("invoiceStreet");
		invoiceCity = rs.getString("invoiceCity");
		invoiceEmail = rs.getString("invoiceEmail");
		invoiceBy = rs.getEnum("invoiceBy", InvoiceBy.Unknown);

		contactName = rs.getString("contactName");
		contactPhone = rs.getString("contactPhone");
		contactEmail = rs.getString("contactEmail");

		environment = rs.getEnum("environment", Cup.Environment.se);
		commonId = rs.getInt("commonId");
		created = rs.getLong("created");
		tosDate = rs.getLong("tosDate");
	}

	@Override
	public Nation getNation() {
		return (Nation) EntityFactory.get(nationId, NationImpl.class);
	}

	@Override
	public void setNation(Nation nation) {
		// Only the nation's id is stored, so nation must be non-null.
		easySet("nationId", nation.getId());
	}

	@Override
	public Currency getCurrency() {
		if (currencyId == null) return null;
		return EntityFactory.get(currencyId, CurrencyImpl.class);
	}

	@Override
	public void setCurrency(Currency currency) {
		// Only the currency's id is stored, so currency must be non-null.
		easySet("currencyId", currency.getId());
	}

	/**
	 * Builds a structured name from the plain name, the org number and a reference to the nation
	 * entity, so the nation is resolved by id when the name is rendered.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("orgNumber", orgNumber);
		name.add("nation", NameHolder.entity(nationId, NationImpl.class));
		return name;
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name", name);
	}

	@Override
	public String getOrgNumber() {
		return orgNumber;
	}

	@Override
	public void setOrgNumber(String orgNumber) {
		easySet("orgNumber", orgNumber);
	}

	@Override
	public String getOrgNumberSuffix() {
		return orgNumberSuffix;
	}

	@Override
	public void setOrgNumberSuffix(String orgNumberSuffix) {
		easySet("orgNumberSuffix", orgNumberSuffix);
	}

	/**
	 * Joins the number and a non-blank suffix with a hyphen: "55667788" with suffix "2" gives
	 * "55667788-2", and a blank suffix gives the number alone.
	 */
	@Override
	public String getCustomerNr() {
		if (StringUtils.isBlank(orgNumberSuffix)) return orgNumber;
		return orgNumber + "-" + orgNumberSuffix;
	}

	@Override
	public Cup.Environment getEnvironment() {
		return environment;
	}

	@Override
	public void setEnvironment(Cup.Environment env) {
		easySet("environment", env);
	}

	@Override
	public int getCommonId() {
		return commonId;
	}

	@Override
	public void setCommonId(int commonId) {
		easySet("commonId", commonId);
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public List<Cup> getCups() {
		// Queries cups by this organizer's id; cached under both the organizer and general taints.
		return query_getCups.getEntities(Cup.class, this);
	}

	@Cached({Taints.organizer, Taints.general})
	@NoCup
	private static final Query query_getCups = new Query(OrganizerImpl.class, 20, "SELECT * FROM cm.cups WHERE organizerId = %d");

	/**
	 * Flattens cups to editions to sub-cups and yields one Tournament for each edition and sub-cup
	 * pair. An organizer with two cups, each with one edition of three sub-cups, gives six
	 * entries.
	 */
	@Override
	public List<Tournament> getTournaments() {
		List<Tournament> list = new ArrayList<>();
		for (Cup cup : getCups()) {
			for (Edition edition : cup.getEditions()) {
				for (SubCup sc : edition.getSubCups()) {
					list.add(TournamentImpl.get(edition, sc));
				}
			}
		}
		return list;
	}

	@Override
	public Date getTosDate() {
		// Wraps the raw value directly, so an organizer that never accepted gets the epoch date;
		// check hasAcceptedTos first.
		return new Date(tosDate);
	}

	@Override
	public boolean hasAcceptedTos() {
		return tosDate > 0;
	}

	/**
	 * Stamps acceptance with the current time, then stores the client IP and the typed name. The
	 * accepting user's id is stored only when a user is given, so anonymous acceptance leaves
	 * tosUserId untouched.
	 */
	@Override
	public void acceptTos(User user, String name, String ip) {
		easySet("tosDate", System.currentTimeMillis());
		set("cm.organizers", "tosIp", ip);
		set("cm.organizers", "tosName", name);
		if (user != null) set("cm.organizers", "tosUserId", user.getId());
	}

	@Override
	public OrganizerStripeSettings getLiveStripeSettings() {
		// Returns the live-mode Stripe settings row for this organizer, looked up via byOrganizer.
		return OrganizerStripeSettingsImpl.byOrganizer(this, StripeMode.live);
	}

	@Override
	public String getInternalNotes() {
		return internalNotes;
	}

	@Override
	public void setInternalNotes(String internalNotes) {
		easySet("internalNotes", internalNotes);
	}

	@Override
	public String getInvoiceAtt() {
		return invoiceAtt;
	}

	@Override
	public void setInvoiceAtt(String invoiceAtt) {
		easySet("invoiceAtt", invoiceAtt);
	}

	@Override
	public String getInvoiceAddressLine1() {
		return invoiceAddressLine1;
	}

	@Override
	public void setInvoiceAddressLine1(String invoiceAddressLine1) {
		easySet("invoiceAddressLine1", invoiceAddressLine1);
	}

	@Override
	public String getInvoiceAddressLine2() {
		return invoiceAddressLine2;
	}

	@Override
	public void setInvoiceAddressLine2(String invoiceAddressLine2) {
		easySet("invoiceAddressLine2", invoiceAddressLine2);
	}

	@Override
	public String getInvoicePostal() {
		return invoicePostal;
	}

	@Override
	public void setInvoicePostal(String invoicePostal) {
		easySet("invoicePostal", invoicePostal);
	}

	@Override
	public String getInvoiceStreet() {
		return invoiceStreet;
	}

	@Override
	public void setInvoiceStreet(String invoiceStreet) {
		easySet("invoiceStreet", invoiceStreet);
	}

	@Override
	public String getInvoiceCity() {
		return invoiceCity;
	}

	@Override
	public void setInvoiceCity(String invoiceCity) {
		easySet("invoiceCity", invoiceCity);
	}

	@Override
	public String getInvoiceEmail() {
		return invoiceEmail;
	}

	@Override
	public void setInvoiceEmail(String invoiceEmail) {
		easySet("invoiceEmail", invoiceEmail);
	}

	@Override
	public InvoiceBy getInvoiceBy() {
		return invoiceBy;
	}

	@Override
	public void setInvoiceBy(InvoiceBy invoiceBy) {
		easySet("invoiceBy", invoiceBy);
	}

	@Override
	public String getContactName() {
		return contactName;
	}

	@Override
	public void setContactName(String contactName) {
		easySet("contactName", contactName);
	}

	@Override
	public String getContactPhone() {
		return contactPhone;
	}

	@Override
	public void setContactPhone(String contactPhone) {
		easySet("contactPhone", contactPhone);
	}

	@Override
	public String getContactEmail() {
		return contactEmail;
	}

	@Override
	public void setContactEmail(String contactEmail) {
		easySet("contactEmail", contactEmail);
	}

	/**
	 * Emails the contact person in the nation's default language with a link for accepting the
	 * terms. The receiver is built from the contact name, email and phone, and the organizer name,
	 * contact name and a Stripe-generated terms URL are added to the mail's name data. The mail is
	 * tagged with this organizer and the sender is kept as built. It is sent first and then passed
	 * to saveSystemMail.
	 */
	@Override
	public void sendTosMail() {
		Language lang = getNation().getDefaultLanguage();
		Receiver receiver = Receiver.full(null, getContactName(), getContactEmail(), getContactPhone(), lang);
		CompositeName name = TextMailManager.buildStandardName(null, null, null, receiver, null, lang);
		name.add("organizer", getName());
		name.add("contact", receiver.getName());
		name.add("tosUrl", StripeManager.me().generateTosUrl(this));
		Mail mail = new SystemMailManager(null, null, null, lang).getMailBuilder(SystemMailManager.SystemMailPath.TosMail).name(name).dontOverrideSender().tag(this)
				.buildMail(MessageActor.cupManager(), receiver);
		Mailer.mail(mail);
		CopperManager.me().saveSystemMail(mail);
	}

	@Override
	public OrganizerStripeSettings ensureTestStripeAccount() {
		// Looks up the test-mode Stripe settings through the same byOrganizer call used for live
		// mode, with StripeMode.test.
		return OrganizerStripeSettingsImpl.byOrganizer(this, StripeMode.test);
	}

}
