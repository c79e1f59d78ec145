/*
 * Stores the payment-account profile that one cup uses for Stripe: the account id, the responsible
 * person, the legal entity and its addresses, proof-of-upload and terms-of-service timestamps, fee
 * settings and the card statement descriptor. Each instance is built from a
 * regman.cupStripeSettings row; fields are filled once in the DataSet constructor, and setters
 * route changes through easySet keyed by column name. construct and byCup give one settings object
 * per cup, and getMissing reports the cups that have the onlinePayments module but no row here.
 * getStatementDescriptor falls back to a value derived from the cup's alpha-name when nothing is
 * stored.
 */
package modules.regman.impl.economy;

import common.Util;
import common.stripe.StripeMode;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Nation;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.regman.iface.economy.CupStripeSettings;

@EntityTable("regman.cupStripeSettings")
public class CupStripeSettingsImpl extends EntityImpl implements CupStripeSettings {

    private static final long serialVersionUID = 4170626144370162172L;

    /**
     * Returns the existing settings for the cup, or creates a new entity tied to that cup. The two
     * default fees (39 and 25) are only written on creation; a row that already exists keeps
     * whatever fees it has stored.
     */
    public static CupStripeSettings construct( Cup cup ){
        CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);
        if( css == null ){
            css = EntityFactory.construct(CupStripeSettingsImpl.class, cup);
            css.setRegistrationTransactionFee(39);
            css.setOtherTransactionFee(25);
        }
        return css;
    }

    /**
     * Selects the settings row whose cupId matches the given cup; construct treats a null result
     * as "no settings yet".
     */
    private static final Query byCup = new Query(CupStripeSettingsImpl.class, 0, "SELECT * FROM regman.cupStripeSettings WHERE cupId = %d");
    public static CupStripeSettings byCup( Cup cup ){
        return (CupStripeSettings) byCup.getEntity(cup);
    }

    /**
     * Gets a list (separated by comma) of cup-names that are using the onlinePayments module, but has not set up any stripe settings.
     */
    private static final Query query_missing = new Query( CupStripeSettingsImpl.class, 1,
            "SELECT COALESCE( array_to_string(array_agg(cups.name), ','), '-') \r\n" +
                    "FROM cm.cups\r\n" +
                    "LEFT JOIN regman.cupstripeSettings AS css ON css.cupid=cups.id, \r\n" +
                    "\tcm.rel_cupmodules AS rel \r\n" +
                    "WHERE rel.module='onlinePayments' \r\n" +
                    "AND cups.id=rel.cupid\r\n" +
                    "AND css.id IS NULL ");
    /**
     * Builds one comma-joined string of names of cups that have the onlinePayments module but no
     * settings row, found by left-joining settings and keeping rows where css.id is null. When no
     * cup matches, array_agg yields null and COALESCE turns it into "-", so callers get "-" rather
     * than null or an empty string.
     */
    public static String getMissing(){
        return query_missing.getValue("value");
    }

    /**
     * Read from the businessType column through getEnumStrict, so stored values are expected to
     * match these constant names.
     */
    public enum StripeLegalEntityType {
        individual, company
    }

    /**
     * Only the id is kept; getCup resolves the Cup entity on each call.
     */
    private int cupId;
    private StripeMode stripeMode;
    private int nationId;

    private String managedAccountId;

    //	of the person responsible for the Stripe account
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Boxed so that a birth date not yet entered stays null instead of becoming 0.
     */
    private Integer dob_year;
    private Integer dob_month;
    private Integer dob_day;

    //	of the legal entity represented by the Stripe account
    private StripeLegalEntityType businessType;
    private String businessName;
    private String businessTaxId;
    private String address_street;
    private String address_city;
    private String address_postal;
    /**
     * Plain int ids, resolved into Nation entities by getAddressNation and getPersonalNation on
     * each call.
     */
    private int address_nationId;
    //	of the person represented by the account
    private String personal_street;
    private String personal_city;
    private String personal_postal;
    private int personal_nationId;

    /**
     * Epoch milliseconds, or null when no upload has been recorded; hasUploadedVerification and
     * getUploadVerificationDate rely on null meaning "not set".
     */
    private Long uploaded_verification_date;

    /**
     * Epoch milliseconds of terms acceptance, null until accepted; hasAcceptedTos tests only this
     * field, not the IP.
     */
    private Long tos_accept_date;
    private String tos_accept_ip;

    /**
     * Integer fee settings; the setters name their argument perMille.
     */
    private int registrationTransactionFee;
    private int otherTransactionFee;

    /**
     * Raw stored value, possibly null or empty; getStatementDescriptor substitutes the default in
     * both cases.
     */
    private String statementDescriptor;

    /**
     * Constructor only for DataSet
     * @param rs dataset from which this entity is constructed
     */
    public CupStripeSettingsImpl( DataSet rs ) {
        super(rs);
        cupId = rs.getInt("cupId");
        stripeMode = rs.getEnumStrict("stripeMode", StripeMode.class);
        managedAccountId = rs.getString("managedAccountId");
        nationId = rs.getInt("nationId");
        email = rs.getString("email");
        firstName = rs.getString("firstName");
        lastName = rs.getString("lastName");
        // getInteger keeps SQL null as null for the three birth-date parts, unlike the getInt
        // reads used for the ids and fees.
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

        // getLongObject keeps null for both timestamps, which is what the has... checks depend on.
        uploaded_verification_date = rs.getLongObject("uploaded_verification_date");
        tos_accept_date = rs.getLongObject("tos_accept_date");
        tos_accept_ip = rs.getString("tos_accept_ip");

        registrationTransactionFee = rs.getInt("registrationTransactionFee");
        otherTransactionFee = rs.getInt("otherTransactionFee");
        statementDescriptor = rs.getString("statementDescriptor");
    }

    @Override
    public Cup getCup() {
        // Looked up through EntityFactory every call rather than cached in a field.
        return EntityFactory.get(cupId, CupImpl.class);
    }

    public StripeMode getStripeMode() {
        return stripeMode;
    }

    public String getManagedAccountId() {
        return managedAccountId;
    }

    public void setManagedAccountId(String managedAccountId ) {
        easySet( "managedAccountId", managedAccountId );
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getDobYear() {
        return dob_year;
    }

    public Integer getDobMonth() {
        return dob_month;
    }

    public Integer getDobDay() {
        return dob_day;
    }

    public StripeLegalEntityType getBusinessType() {
        return businessType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getBusinessTaxId() {
        return businessTaxId;
    }

    public String getAddressStreet() {
        return address_street;
    }

    public String getAddressPostal() {
        return address_postal;
    }

    public String getAddressCity() {
        return address_city;
    }

    public Nation getAddressNation() {
        return EntityFactory.get(address_nationId, NationImpl.class);
    }

    public String getPersonalStreet() {
        return personal_street;
    }

    public String getPersonalCity() {
        return personal_city;
    }

    public String getPersonalPostal() {
        return personal_postal;
    }

    public Nation getPersonalNation() {
        return EntityFactory.get(personal_nationId, NationImpl.class);
    }

    public void setEmail(String email) {
        easySet("email", email);
    }

    public void setFirstName(String firstName) {
        easySet("firstName", firstName);
    }

    public void setLastName(String lastName) {
        easySet("lastName", lastName);
    }

    /**
     * The birth-date setters take primitive ints, so they cannot store null back into the boxed
     * fields.
     */
    public void setDobYear(int year) {
        easySet("dob_year", year);
    }

    public void setDobDay(int day) {
        easySet("dob_day", day);
    }

    public void setDobMonth(int month) {
        easySet("dob_month", month);
    }

    public void setBusinessType(StripeLegalEntityType businessType) {
        easySet("businessType", businessType);
    }

    public void setBusinessName(String businessName) {
        easySet("businessName", businessName);
    }

    public void setBusinessTaxId(String businessTaxId) {
        easySet("businessTaxId", businessTaxId);
    }

    public void setAddressStreet(String address_street) {
        easySet("address_street", address_street);
    }

    public void setAddressPostal(String address_postal) {
        easySet("address_postal", address_postal);
    }

    public void setAddressCity(String address_city) {
        easySet("address_city", address_city);
    }

    public void setAddressNation(Nation address_nation) {
        easySet("address_nationId", address_nation);
    }

    public void setPersonalStreet(String personal_street) {
        easySet("personal_street", personal_street);
    }

    public void setPersonalPostal(String personal_postal) {
        easySet("personal_postal", personal_postal);
    }

    public void setPersonalCity(String personal_city) {
        easySet("personal_city", personal_city);
    }

    public void setPersonalNation(Nation personal_nation) {
        easySet("personal_nationId", personal_nation);
    }

    public void setUploadedVerificationDate() {
        // Stamps the current time in milliseconds; there is no setter taking an explicit upload
        // date.
        easySet("uploaded_verification_date", System.currentTimeMillis());
    }

    public void setTosAcceptDate(Date date) {
        // Stores the date as milliseconds; a null date throws a NullPointerException before
        // easySet is reached.
        easySet("tos_accept_date", date.getTime());
    }

    public void setTosAcceptIp(String ip) {
        easySet("tos_accept_ip", ip);
    }

    public boolean hasAcceptedTos() {
        return tos_accept_date != null;
    }

    public Long getTos_accept_date() {
        return tos_accept_date;
    }

    public void setTos_accept_date(Long tos_accept_date) {
        this.tos_accept_date = tos_accept_date;
    }

    public String getTos_accept_ip() {
        return tos_accept_ip;
    }

    public void setTos_accept_ip(String tos_accept_ip) {
        this.tos_accept_ip = tos_accept_ip;
    }

    public Date getUploadVerificationDate() {
        // Converts the stored milliseconds back into a Date, returning null when nothing has been
        // recorded.
        return uploaded_verification_date == null ? null : new Date(uploaded_verification_date );
    }

    /**
     *
     * @return {@code true} if an upload date for the verification has been set.
     */
    public boolean hasUploadedVerification(){
        return uploaded_verification_date != null;
    }

    @Override
    public int getRegistrationTransactionFee() {
        return registrationTransactionFee;
    }

    @Override
    public int getOtherTransactionFee() {
        return otherTransactionFee;
    }

    @Override
    public void setRegistrationTransactionFee(int perMille) {
        easySet("registrationTransactionFee", perMille);
    }

    @Override
    public void setOtherTransactionFee(int perMille) {
        easySet("otherTransactionFee", perMille);
    }

    /**
     * Returns the statement descriptor. The statement descriptor is the text on credit card statements.
     * @return String with the statement descriptor. Can be {@code null}.
     */
    @Override
    public String getStatementDescriptorString(){
        return statementDescriptor;
    }

    /**
     * Get the statement descriptor. If the local statement descriptor is {@code null} or empty,
     * then return the {@link #getDefaultStatementDescriptor(Cup) default statement descriptor}.
     * @return String
     */
    @Override
    public String getStatementDescriptor(){
        // Empty and null both count as unset, so clearing the descriptor with "" also falls back
        // to the default derived from the cup.
        if( Util.isNullOrEmpty(getStatementDescriptorString()) ){
            return getDefaultStatementDescriptor(getCup());
        } else {
            return getStatementDescriptorString();
        }
    }

    /**
     * Sets the statement descriptor. The statement descriptor is the text on credit card statements.
     * @param statementDescriptor The new statement descriptor. Can be {@code null}.
     */
    @Override
    public void setStatementDescriptor(String statementDescriptor) {
        easySet("statementDescriptor", statementDescriptor);
    }

    /**
     * Returns a default statement description that can be used in credit card statements. This is the alpha-name in uppercase,
     * cut to at most 22 characters.
     * @param cup The cup to create the descriptor for
     * @return String
     */
    public static String getDefaultStatementDescriptor( Cup cup ){
        // Uppercases the alpha-name in the default locale. Example: a 25-character name keeps its
        // first 22 characters, and if the 22nd is a space the trim removes it, giving 21.
        String alphaName = cup.getAlphaName().toUpperCase();
        if( alphaName.length() > 22 ){
            // Trimming only happens on the cut path; names of 22 characters or fewer are returned
            // as they are, including any surrounding spaces.
            return alphaName.substring(0, 22).trim();
        } else {
            return alphaName;
        }
    }
}
