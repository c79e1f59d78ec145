/*
 * Holds one cup's invoicing setup: payee organisation details and payment accounts, OCR reference
 * rules, automatic invoicing and reminder flags, and a logo reference. Instances are loaded from a
 * regman.cupInvoiceSettings row, found either by cup or by a normalised bankgiro number. When the
 * cup has no row, byCup falls back to a new instance seeded with defaults. Getters return the
 * values read at load time, and setters pass the column name and value to the inherited easySet.
 * Localised due-notice texts are kept through an EntityDescriptionWrapper bound to this entity and
 * its cup, and getDueNotice joins the relevant ones for a given invoice.
 */
package modules.regman.impl;

import common.context.Context;

import db.DataSet;
import db.Query;

import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RenderedInvoiceLogo;

@EntityTable("regman.cupInvoiceSettings")
public class CupInvoiceSettingsImpl extends EntityImpl implements CupInvoiceSettings {

	/**
	 * Selects the settings row for one cup id; byCup reads a single entity from it.
	 */
	private final static Query byCup = new Query(CupInvoiceSettingsImpl.class, 0, "SELECT * FROM regman.cupInvoiceSettings WHERE cupId = %d");
	/**
	 * Strips spaces and hyphens from the stored bankgiro before comparing, so the argument must
	 * already be bare: a stored "123-4567" matches "1234567" but not "123-4567".
	 */
	private final static Query byBankgiro = new Query(CupInvoiceSettingsImpl.class, 1, "SELECT * FROM regman.cupInvoiceSettings WHERE replace(replace(orgBankgiro,' ',''), '-','') = '%s'");

	private static final long serialVersionUID = -2342617375538630587L;
	private int cupId;
	private int invoiceNrStart;
	private String orgName;
	private String orgNumber;
	private String orgBankgiro;
	private String orgPostgiro;
	private String orgIBAN;
	private String orgBIC;
	private String orgVatRegNumber;
	private boolean orgIsRegisteredForCompanyTax;
	private boolean useOCR;
	private RegClubForm.OCRControlMethod ocrControlMethod;
	private String ocrPrefix;
	private int ocrLength;
	private boolean autoInvoiceOnRegistration;
	private int logoId;
	private boolean shouldSendPreminders;
	private boolean includeDueNoticeInPreminder;

	/**
	 * Returns every row whose normalised bankgiro equals account, so one account can yield several
	 * cups' settings.
	 */
	public static List<CupInvoiceSettings> byAccount(String account) {
		return byBankgiro.getEntities(CupInvoiceSettings.class, account);
	}

	/**
	 * When no row exists for the cup, builds a new instance for it and seeds these defaults:
	 * invoice numbers from 4000, the OCR check method with length 10 and prefix "99", and
	 * automatic invoicing on registration. Other fields, such as useOCR, keep whatever
	 * construction gives them.
	 */
	public static CupInvoiceSettings byCup(Cup cup) {
		CupInvoiceSettings cis = (CupInvoiceSettings) byCup.getEntity(cup);
		if (cis != null) return cis;

		cis = EntityFactory.construct(CupInvoiceSettingsImpl.class, cup);
		cis.setInvoiceNrStart(4000);
		cis.setOcrControlMethod(RegClubForm.OCRControlMethod.Check);
		cis.setOcrLength(10);
		cis.setOcrPrefix("99");
		cis.setAutoInvoiceOnRegistration(true);

		return cis;
	}

	/**
	 * Uses the cup of the current Context, with the same fallback to defaults as byCup.
	 */
	public static CupInvoiceSettings byContext() {
		return byCup(Context.getContext().getCup());
	}

	/**
	 * Fills every field from one database row: boolean columns go through isTrue, and the OCR
	 * method goes through getEnumStrict against RegClubForm.OCRControlMethod.
	 */
	public CupInvoiceSettingsImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		invoiceNrStart = rs.getInt("invoiceNrStart");
		orgName = rs.getString("orgName");
		orgNumber = rs.getString("orgNumber");
		orgBankgiro = rs.getString("orgBankgiro");
		orgPostgiro = rs.getString("orgPostgiro");
		orgIBAN = rs.getString("orgIBAN");
		orgBIC = rs.getString("orgBIC");
		orgVatRegNumber = rs.getString("orgVatRegNumber");
		orgIsRegisteredForCompanyTax = rs.isTrue("orgIsRegisteredForCompanyTax");
		useOCR = rs.isTrue("useOCR");
		ocrControlMethod = rs.getEnumStrict("ocrControlMethod", RegClubForm.OCRControlMethod.class);
		ocrPrefix = rs.getString("ocrPrefix");
		ocrLength = rs.getInt("ocrLength");
		autoInvoiceOnRegistration = rs.isTrue("autoInvoiceOnRegistration");
		logoId = rs.getInt("logoId");
		shouldSendPreminders = rs.isTrue("shouldSendPreminders");
		includeDueNoticeInPreminder = rs.isTrue("includeDueNoticeInPreminder");
	}

	@Override
	public Cup getCup() {
		// Loads the cup from cupId on every call instead of keeping a reference.
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public int getInvoiceNrStart() {
		return invoiceNrStart;
	}

	@Override
	public void setInvoiceNrStart(int invoiceNrStart) {
		// Like every setter here, delegates to the inherited easySet with a column name that
		// matches the field.
		easySet("invoiceNrStart", invoiceNrStart);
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
	public String getOrgBankgiro() {
		return orgBankgiro;
	}

	@Override
	public void setOrgBankgiro(String orgBankgiro) {
		easySet("orgBankgiro", orgBankgiro);
	}

	@Override
	public String getOrgPostgiro() {
		return orgPostgiro;
	}

	@Override
	public void setOrgPostgiro(String orgPostgiro) {
		easySet("orgPostgiro", orgPostgiro);
	}

	@Override
	public String getOrgIBAN() {
		return orgIBAN;
	}

	@Override
	public void setOrgIBAN(String orgIBAN) {
		easySet("orgIBAN", orgIBAN);
	}

	@Override
	public String getOrgBIC() {
		return orgBIC;
	}

	@Override
	public void setOrgBIC(String orgBIC) {
		easySet("orgBIC", orgBIC);
	}

	@Override
	public String getOrgVatRegNumber() {
		return orgVatRegNumber;
	}

	@Override
	public void setOrgVatRegNumber(String orgVatRegNumber) {
		easySet("orgVatRegNumber", orgVatRegNumber);
	}

	@Override
	public boolean getOrgIsRegisteredForCompanyTax() {
		return orgIsRegisteredForCompanyTax;
	}

	@Override
	public void setOrgIsRegisteredForCompanyTax(boolean orgIsRegisteredForCompanyTax) {
		easySet("orgIsRegisteredForCompanyTax", orgIsRegisteredForCompanyTax);
	}

	/**
	 * Builds the notice in the invoice's language from up to four stored texts, each followed by a
	 * newline. The base notice is always included, then the registration, other-costs and
	 * down-payment parts when their conditions hold.
	 */
	@Override
	public String getDueNotice(Invoice invoice) {
		String notice = "";
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, getCup());
		notice += edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNotice, invoice.getLanguage()) + "\n";

		// Added whenever any registration cost remains unpaid, even 0.01.
		if (invoice.getRegistrationCostsLeftToPay() > 0.0)
			notice += edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeRegistration, invoice.getLanguage()) + "\n";

		// Added only when more remains of other costs than of the down payment: with 500 other and
		// 200 down payment left it appears, but with 200 and 200 it does not.
		if (invoice.getOtherCostsLeftToPay() > invoice.getDownPaymentCostsLeftToPay())
			notice += edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeOther, invoice.getLanguage()) + "\n";

		if (invoice.getDownPaymentCostsLeftToPay() > 0.0)
			notice += edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeDownPayment, invoice.getLanguage()) + "\n";

		// trim drops the final newline, so if every text is empty the result is an empty string.
		return notice.trim();
	}

	/**
	 * Each due-notice setter and getter opens a new EntityDescriptionWrapper for this entity and
	 * cup and stores or reads a language-to-text map under its own context. getDueNotice(Invoice)
	 * later reads one language from these maps.
	 */
	@Override
	public void setDueNotice(Map<Language, String> dueNotice) {
		new EntityDescriptionWrapper(this, getCup()).setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNotice, dueNotice);
	}

	@Override
	public Map<Language, String> getDueNotice() {
		return new EntityDescriptionWrapper(this, getCup()).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNotice);
	}

	@Override
	public void setDueNoticeRegistration(Map<Language, String> dueNotice) {
		new EntityDescriptionWrapper(this, getCup()).setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeRegistration, dueNotice);
	}

	@Override
	public Map<Language, String> getDueNoticeRegistration() {
		return new EntityDescriptionWrapper(this, getCup()).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeRegistration);
	}

	@Override
	public void setDueNoticeOther(Map<Language, String> dueNotice) {
		new EntityDescriptionWrapper(this, getCup()).setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeOther, dueNotice);
	}

	@Override
	public Map<Language, String> getDueNoticeOther() {
		return new EntityDescriptionWrapper(this, getCup()).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeOther);
	}

	@Override
	public void setDueNoticeDownPayment(Map<Language, String> dueNotice) {
		new EntityDescriptionWrapper(this, getCup()).setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeDownPayment, dueNotice);
	}

	@Override
	public Map<Language, String> getDueNoticeDownPayment() {
		return new EntityDescriptionWrapper(this, getCup()).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.InvoiceDueNoticeDownPayment);
	}

	@Override
	public void setLogo(String mimeType, String base64content) {
	}

	@Override
	public RegClubForm.OCRControlMethod getOcrControlMethod() {
		return ocrControlMethod;
	}

	@Override
	public void setOcrControlMethod(RegClubForm.OCRControlMethod ocrControlMethod) {
		easySet("ocrControlMethod", ocrControlMethod);
	}

	@Override
	public String getOcrPrefix() {
		return ocrPrefix;
	}

	@Override
	public void setOcrPrefix(String ocrPrefix) {
		easySet("ocrPrefix", ocrPrefix);
	}

	@Override
	public int getOcrLength() {
		return ocrLength;
	}

	@Override
	public void setOcrLength(int ocrLength) {
		easySet("ocrLength", ocrLength);
	}

	@Override
	public boolean shouldAutoInvoiceOnRegistration() {
		return autoInvoiceOnRegistration;
	}

	@Override
	public void setAutoInvoiceOnRegistration(boolean autoInvoiceOnRegistration) {
		easySet("autoInvoiceOnRegistration", autoInvoiceOnRegistration);
	}

	@Override
	public int getLogoId() {
		return logoId;
	}

	@Override
	public RenderedInvoiceLogo getLogo() {
		// Resolves logoId through EntityFactory on each call. setLogo(RenderedInvoiceLogo) below
		// stores only the logo's id, so its argument must not be null.
		return EntityFactory.get(logoId, RenderedInvoiceLogoImpl.class);
	}

	@Override
	public void setLogo(RenderedInvoiceLogo logo) {
		easySet("logoId", logo.getId());
	}

	@Override
	public void setOrgName(String orgName) {
		easySet("orgName", orgName);
	}

	@Override
	public String getOrgName() {
		return orgName;
	}

	@Override
	public boolean shouldUseOCR() {
		return useOCR;
	}

	@Override
	public void setUseOCR(boolean useOCR) {
		easySet("useOCR", useOCR);
	}

	@Override
	public void setShouldSendPreminders(boolean active) {
		easySet("shouldSendPreminders", active);
	}

	@Override
	public boolean shouldSendPreminders() {
		return shouldSendPreminders;
	}

	@Override
	public void setIncludeDueNoticeInPreminder(boolean active) {
		easySet("includeDueNoticeInPreminder", active);
	}

	@Override
	public boolean includeDueNoticeInPreminder() {
		return includeDueNoticeInPreminder;
	}
}
