/*
 * Maps each row of regman.organizerStripeSettings, an organizer's Stripe account details for one
 * Stripe mode, to an entity, with static cached queries to find rows by organizer and mode, by
 * managed account id, or all at once, plus a report query on cups that lack settings. Getters
 * return fields filled once in the constructor from the DataSet. Setters hand a column name and
 * value to easySet, and no field is reassigned in this class. A test-mode lookup that finds no row
 * asks StripeManager to create a test account instead. hasAcceptedTosReal asks Stripe directly,
 * while hasAcceptedTos only checks the stored date.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.stripe.StripeManagedAccountStatus;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Nation;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.economy.OrganizerStripeSettings;

@Taint(Taints.organizer)
@Cached(Taints.organizer)
@EntityTable("regman.organizerStripeSettings")
public class OrganizerStripeSettingsImpl extends EntityImpl implements OrganizerStripeSettings {

	private static final long serialVersionUID = 4700148752458715066L;

	/**
	 * getEntity(organizer, mode) in byOrganizer supplies the values for the organizerId and
	 * stripeMode placeholders, so one organizer can have a separate row per mode.
	 */
	@Cached(Taints.organizer)
	private final static Query byOrganizer = new Query(
			OrganizerStripeSettingsImpl.class,
			0,
			"SELECT * FROM regman.organizerStripeSettings WHERE organizerId = %d AND stripeMode = '%s'"
		);

	@Cached(Taints.organizer)
	private final static Query byManagedAccount = new Query(
			OrganizerStripeSettingsImpl.class,
			1,
			"SELECT * FROM regman.organizerStripeSettings WHERE managedAccountId = '%s'"
		);

	@Cached(Taints.organizer)
	private static final Query all = new Query(
			OrganizerStripeSettingsImpl.class,
			2,
			"SELECT * FROM regman.organizerStripeSettings"
		);
	/**
	 * Cached under both organizer and general taints, since the result depends on cups and module
	 * settings as well as on these rows. array_agg over zero matching cups yields null, which
	 * COALESCE turns into '-'. The LEFT JOINs keep a cup whose organizer row is missing (org.id IS
	 * NULL) or whose organizer has no settings row in any mode (oss.id IS NULL). The comma joins
	 * rel, which the WHERE clause then ties to each cup.
	 */
	@Cached({Taints.organizer, Taints.general})
	private static final Query query_missing = new Query(
			OrganizerStripeSettingsImpl.class,
			3,
			// names of cups using online payments whose organizer has no Stripe settings
			"SELECT COALESCE( array_to_string(array_agg(cups.name), ','), '-') "
			+ "\r\n"
			+	"\t\t\tFROM cm.cups"
			+ "\r\n"
			+	"\t\t\tLEFT JOIN cm.organizers AS org ON org.id = cups.organizerid"
			+ "\r\n"
			+	"\t\t\tLEFT JOIN regman.organizerStripeSettings AS oss ON oss.organizerId = org.id"
			+ "\r\n"
			+ "\t\t\t,"
			+ "\r\n"
				// only enabled modules
			+   "\t\t\t\tcm.rel_cupmodules AS rel "
			+ "\r\n"
			+ "\t\t\tWHERE rel.module='onlinePayments'"
			+ "\r\n"
			+   "\t\t\tAND cups.id=rel.cupid"
			+ "\r\n"
			// only real ones
			+ "\t\t\tAND cups.demo = 0"
			+ "\r\n"
			+ "\t\t\tAND (org.id IS NULL OR oss.id IS NULL)"
	);

	/**
	 * Returns one comma-joined string of cup names, for example "Cup A,Cup B", or '-' when every
	 * real online-payment cup is covered.
	 */
	public static String getMissing() {
		return query_missing.getValue("value");
	}

	/**
	 * The account id fills the single %s placeholder of the managedAccountId lookup.
	 */
	public static OrganizerStripeSettings byManagedAccount(String accountId) {
		return (OrganizerStripeSettings) byManagedAccount.getEntity(accountId);
	}
	
	/**
	 * A null organizer returns null without running any query. In live mode a missing row also
	 * gives null, because only test mode falls through to account creation.
	 */
	public static OrganizerStripeSettings byOrganizer(Organizer organizer, StripeMode mode) {
		if (organizer == null) {
			return null;
		}

		OrganizerStripeSettings oss = (OrganizerStripeSettings) byOrganizer.getEntity(organizer, mode);
		if (oss == null && mode == StripeMode.test) {
			// Try to create the test account
			if (organizer.getNation().getCode().equalsIgnoreCase("sg")) {
				// The exception is only handed to the logger, not thrown, so the caller simply
				// receives null.
				Logga.Crash(new RuntimeException("Ignored trying to create stripe account for singaporian organizer " + organizer.getNameString()));
				return null;
			}
			// The new test account is created with owner ethos and the organizer's own nation, and
			// whatever createManagedAccount returns is passed straight back to the caller.
			oss = StripeManager.me().createManagedAccount(organizer, StripeMode.test, StripeOwner.ethos, organizer.getNation(), "test account");
		}
		return oss;
	}

	public static List<OrganizerStripeSettings> getAll() {
		return all.getEntities(OrganizerStripeSettings.class);
	}

	/**
	 * Stored by constant name in the businessType column and read back with getEnumStrict in the
	 * constructor.
	 */
	public enum StripeLegalEntityType {
		individual,
		company;
	}

	/**
	 * Only the id is kept, and getOrganizer resolves it through EntityFactory on each call.
	 */
	private int organizerId;
	private StripeMode stripeMode;
	private StripeOwner stripeOwner;
	private int nationId;
	private String managedAccountId;
	private String email;

	private String firstName, lastName;
	/**
	 * Boxed so that a missing date part stays null. The setters take int, so they cannot set a
	 * part back to null.
	 */
	private Integer dob_year, dob_month, dob_day;

	private StripeLegalEntityType businessType;
	private String businessName;
	private String businessTaxId;

	private String address_street;
	private String address_city;
	private String address_postal;
	/**
	 * Nation ids for the address and personal blocks are kept apart, so the two addresses may be
	 * in different countries.
	 */
	private int address_nationId;

	private String personal_street;
	private String personal_city;
	private String personal_postal;
	private int personal_nationId;

	/**
	 * Both dates are epoch milliseconds, and null means the step has not happened. The has...
	 * methods test only for null.
	 */
	private Long uploaded_verification_date;
	private Long tos_accept_date;
	private String tos_accept_ip;

	/**
	 * Read with isTrue and exposed through isExternal and setExternal.
	 */
	private boolean isexternal;

	public OrganizerStripeSettingsImpl(DataSet rs) {
		super(rs);

		organizerId = rs.getInt("organizerId");
		stripeMode = rs.getEnumStrict("stripeMode", StripeMode.class);
		stripeOwner = rs.getEnumStrict("stripeOwner", StripeOwner.class);
		managedAccountId = rs.getString("managedAccountId");
		nationId = rs.getInt("nationId");
		email = rs.getString("email");
		firstName = rs.getString("firstName");
		lastName = rs.getString("lastName");
		dob_year = rs.getInteger("dob_year");
		dob_month = rs.getInteger("dob_month");
		dob_day = rs.getInteger("dob_day");
		businessType = rs.getEnumStrict("businessType", StripeLegalEntityType.class);
		businessName = rs.getString("businessName");
		businessTaxId = rs.getString("businessTaxId");

		address_street = rs.getString("address_street");
		address_city = rs.getString("address_city");
		address_postal = rs.getString("address_postal");
		address_nationId = rs.getInt("address_nationId");

		personal_street = rs.getString("personal_street");
		personal_city = rs.getString("personal_city");
		personal_postal = rs.getString("personal_postal");
		personal_nationId = rs.getInt("personal_nationId");

		uploaded_verification_date = rs.getLongObject("uploaded_verification_date");
		tos_accept_date = rs.getLongObject("tos_accept_date");
		tos_accept_ip = rs.getString("tos_accept_ip");
		isexternal = rs.isTrue("isexternal");
	}
	
	@Override
	public Organizer getOrganizer() {
		// Looked up again on every call rather than held as a reference.
		return EntityFactory.get(organizerId, OrganizerImpl.class);
	}

	@Override
	public StripeMode getStripeMode() {
		return stripeMode;
	}

	@Override
	public StripeOwner getStripeOwner() {
		return stripeOwner;
	}
	
	@Override
	public void _setStripeOwner(StripeOwner stripeOwner) {
		easySet("stripeOwner", stripeOwner);
	}

	@Override
	public String getManagedAccountId() {
		return managedAccountId;
	}

	@Override
	public void setManagedAccountId(String managedAccountId) {
		easySet("managedAccountId", managedAccountId);
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public Integer getDobYear() {
		return dob_year;
	}

	@Override
	public Integer getDobMonth() {
		return dob_month;
	}

	@Override
	public Integer getDobDay() {
		return dob_day;
	}

	@Override
	public StripeLegalEntityType getBusinessType() {
		return businessType;
	}

	@Override
	public String getBusinessName() {
		return businessName;
	}

	@Override
	public String getBusinessTaxId() {
		return businessTaxId;
	}

	@Override
	public String getAddressStreet() {
		return address_street;
	}

	@Override
	public String getAddressPostal() {
		return address_postal;
	}

	@Override
	public String getAddressCity() {
		return address_city;
	}

	@Override
	public Nation getAddressNation() {
		// Resolves the stored address nation id through EntityFactory, the same way getOrganizer
		// does.
		return EntityFactory.get(address_nationId, NationImpl.class);
	}

	@Override
	public String getPersonalStreet() {
		return personal_street;
	}

	@Override
	public String getPersonalCity() {
		return personal_city;
	}

	@Override
	public String getPersonalPostal() {
		return personal_postal;
	}

	@Override
	public Nation getPersonalNation() {
		return EntityFactory.get(personal_nationId, NationImpl.class);
	}

	@Override
	public void setFirstName(String firstName) {
		easySet("firstName", firstName);
	}

	@Override
	public void setLastName(String lastName) {
		easySet("lastName", lastName);
	}

	@Override
	public void setDobYear(int year) {
		easySet("dob_year", year);
	}

	@Override
	public void setDobDay(int day) {
		easySet("dob_day", day);
	}

	@Override
	public void setDobMonth(int month) {
		easySet("dob_month", month);
	}

	@Override
	public void setBusinessType(StripeLegalEntityType businessType) {
		easySet("businessType", businessType);
	}

	@Override
	public void setBusinessName(String businessName) {
		easySet("businessName", businessName);
	}

	@Override
	public void setBusinessTaxId(String businessTaxId) {
		easySet("businessTaxId", businessTaxId);
	}

	@Override
	public void setAddressStreet(String address_street) {
		easySet("address_street", address_street);
	}

	@Override
	public void setAddressPostal(String address_postal) {
		easySet("address_postal", address_postal);
	}

	@Override
	public void setAddressCity(String address_city) {
		easySet("address_city", address_city);
	}

	@Override
	public void setAddressNation(Nation address_nation) {
		// The Nation object, not its id, is passed to easySet for the address_nationId column.
		easySet("address_nationId", address_nation);
	}

	@Override
	public void setPersonalStreet(String personal_street) {
		easySet("personal_street", personal_street);
	}

	@Override
	public void setPersonalPostal(String personal_postal) {
		easySet("personal_postal", personal_postal);
	}

	@Override
	public void setPersonalCity(String personal_city) {
		easySet("personal_city", personal_city);
	}

	@Override
	public void setPersonalNation(Nation personal_nation) {
		easySet("personal_nationId", personal_nation);
	}

	@Override
	public void setUploadedVerificationDate() {
		// Stamps the current time in milliseconds, which makes hasUploadedVerification true from
		// then on.
		easySet("uploaded_verification_date", System.currentTimeMillis());
	}
	
	@Override
	public void setUploadedVerificationDate(Date uploadVerificationDate) {
		// Date.getTime converts to the epoch milliseconds the column holds. A null Date throws
		// NullPointerException here, as it does in setTosAcceptDate.
		easySet("uploaded_verification_date", uploadVerificationDate.getTime());
	}

	@Override
	public void setTosAcceptDate(Date date) {
		easySet("tos_accept_date", date.getTime());
	}

	@Override
	public void setTosAcceptIp(String ip) {
		easySet("tos_accept_ip", ip);
	}

	@Override
	public boolean hasAcceptedTos() {
		// Reflects only the locally stored acceptance date, with no call to Stripe.
		return tos_accept_date != null;
	}

	@Override
	public Date getUploadVerificationDate() {
		// A new Date is built from the stored milliseconds on each call, and null is returned when
		// nothing is recorded.
		return uploaded_verification_date == null ? null : new Date(uploaded_verification_date);
	}

	@Override
	public boolean hasUploadedVerification() {
		return uploaded_verification_date != null;
	}

	@Override
	public boolean isExternal() {
		return isexternal;
	}

	@Override
	public void setExternal(boolean external) {
		easySet("isexternal", external);
		
	}


	@Override
	public boolean hasAcceptedTosReal() {
		// Asks Stripe for the current account status
		StripeManagedAccountStatus status = StripeManager.me().getManagedAccountStatus(managedAccountId, stripeMode, stripeOwner);
		return status.acceptedTos;
	}

}
