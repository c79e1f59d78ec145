/*
 * Freezes an invoice into a printable record. construct copies the invoice number, dates, customer
 * address, rendered rows, VAT, amount due and organisation payment details into a new
 * rendered-invoice row. The DataSet constructor reads all of those columns back. Money amounts and
 * country names are turned into strings at construction time, using the invoice's language and
 * currency. The getters return only these stored values, so they do not follow later changes to
 * the invoice. Cache keys combine the current context's cup id with the invoice id, except the
 * fetch key, which uses the invoice taint alone.
 */
package modules.regman.impl;

import com.google.gson.reflect.TypeToken;

import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.RenderedInvoiceLogo;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.invoice.RenderedInvoiceRow;
import modules.regman.invoice.RenderedVAT;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

@EntityTable("regman.renderedInvoices")
@Taint(Taints.invoice)
@Cached(Taints.invoice)
public class RenderedInvoiceImpl extends EntityImpl implements RenderedInvoice {

	private static final long serialVersionUID = -1243560191481446056L;
	
	/**
	 * The invoice, currency and language ids go into the initial row. Every other column is then
	 * written in groups through setMultiple, set and setJson on the same table.
	 */
	public static RenderedInvoiceImpl construct(Invoice invoice) {
		String table = "regman.renderedInvoices";
		Cup cup = invoice.getCup();
        CupInvoiceSettings invoiceSettings = CupInvoiceSettingsImpl.byCup(cup);
        Language lang = invoice.getLanguage();
        
		RenderedInvoiceImpl ri = RenderedInvoiceImpl.construct(invoice.getId(), invoice.getCurrency().getId(), lang.getId());
		// Dates are stored as epoch milliseconds, the form that getDate turns back into a Date.
		setMultiple(table, ri, new String[]{"date", "invoiceNr", "reference", "usesOCR"}, new Object[]{invoice.getDate().getTime(), invoice.getInvoiceNr(), invoice.getReference(), invoice.usesOCR()});

		// The logo column is written only for a positive id. Otherwise it keeps whatever value the
		// new row was created with.
		int logoId = invoiceSettings.getLogoId();
		if(logoId > 0) {
			ri.set(table, "logoId", logoId);
		}
		
		// Customer columns are filled only when the root post wrapper is a club wrapper. For the
		// name, the invoice's recipient name is used when coalesceString accepts it, and the club
		// contact name is the fallback.
		PostWrapper pw = invoice.getRootPostWrapper();
		if(pw instanceof RegClubPostWrapper) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper)pw;
			String orgName = rcpw.getNameString();
			String name = Util.coalesceString(invoice.getRecipientName(), rcpw.getContactName());
			String street = rcpw.getStreet();
			String postal = rcpw.getPostal();
			String city = rcpw.getCity();
			String country = rcpw.getNation().getNameString(lang);
			setMultiple(table, ri, new String[]{"customerOrgName", "customerName", "customerStreet", "customerPostal", "customerCity", "customerCountry"}, new Object[]{orgName, name, street, postal, city, country});
		}
		
		Map<InvoiceRowKey, PostInvoiceRow> rowMap = invoice.getRows();
		// The rows are rendered with the invoice's currency and language and then stored as JSON.
		// The constructor deserializes that JSON back into a list.
		List<RenderedInvoiceRow> renderedRows = RenderedInvoiceRow.make(rowMap, cup, lang, invoice.getCurrency());
		ri.setJson(table, "rows", renderedRows);
		
		// The due notice is computed now from the cup settings for this invoice, so it is stored
		// as fixed text.
		setMultiple(table, ri, new String[]{"dueDays", "dueDate", "dueNotice"}, new Object[]{invoice.getDueDays(), invoice.getDueDate().getTime(), invoiceSettings.getDueNotice(invoice)});
		
		RenderedVAT renderedVat = RenderedVAT.make(invoice.getVAT(), invoice.getCurrency().getJavaCurrency());
		ri.setJson(table, "vat", renderedVat);
		
		// The amount due is stored as a formatted money string, not a number, and getToPay returns
		// it unchanged.
		ri.set(table, "toPay", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
        
		EntityAddressWrapper eaw = new EntityAddressWrapper(cup);

		// The organisation name comes from the invoice settings and falls back to the cup's own
		// name. The address fields come from the cup's address wrapper.
		String orgName = Util.coalesceString(invoiceSettings.getOrgName(), cup.getNameString());
		setMultiple(table, ri, new String[]{"orgName", "orgStreet", "orgPostal", "orgCity", "orgCountry", "orgPhone", "orgEmail"},
				new Object[]{orgName, eaw.getStreet(), eaw.getPostal(), eaw.getCity(), eaw.getNation().getNameString(lang), cup.getPhone(), cup.getEmail()});
		
		setMultiple(table, ri, new String[]{"orgNumber", "orgBankgiro", "orgPostgiro", "orgIBAN", "orgBIC", "orgVatRegNumber", "orgIsRegisteredForCompanyTax"},
				new Object[]{invoiceSettings.getOrgNumber(), invoiceSettings.getOrgBankgiro(), invoiceSettings.getOrgPostgiro(), invoiceSettings.getOrgIBAN(),
					invoiceSettings.getOrgBIC(), invoiceSettings.getOrgVatRegNumber(), invoiceSettings.getOrgIsRegisteredForCompanyTax()});
		
		return ri;
	}

	/**
	 * The argument order (invoice id, currency id, language id) matters, because getCreateCacheKey
	 * reads the invoice id from the first parameter.
	 */
	private static RenderedInvoiceImpl construct(int invoiceId, int currencyId, int languageId) {
		return EntityFactory.construct(RenderedInvoiceImpl.class, invoiceId, currencyId, languageId);
	}

	/**
	 * Looks up the rendered copy by invoice id. byInvoice passes the invoice entity itself as the
	 * parameter.
	 */
	@Cached(Taints.invoice)
	private static final Query query_byInvoice = new Query(RenderedInvoiceImpl.class, 0, "SELECT * FROM regman.entityview_renderedInvoices WHERE invoiceId = %d");

	private int invoiceId;
	/**
	 * Epoch milliseconds. dueDate uses the same form.
	 */
	private long date;
	private int invoiceNr;
	private boolean usesOCR;
	private String reference;
	private int logoId;

	private String customerOrgName;
	private String customerName;
	private String customerStreet;
	private String customerPostal;
	private String customerCity;
	private String customerCountry;

	private List<RenderedInvoiceRow> rows;

	private int dueDays;
	private long dueDate;
	private String dueNotice;

	private RenderedVAT vat;

	private String toPay;

	private String orgName;
	private String orgStreet;
	private String orgPostal;
	private String orgCity;
	private String orgCountry;
	private String orgPhone;
	private String orgEmail;

	private String orgNumber;
	private String orgBankgiro;
	private String orgPostgiro;
	private String orgIBAN;
	private String orgBIC;
	private String orgVatRegNumber;
	private boolean orgIsRegisteredForCompanyTax;

	private int currencyId;
	private int languageId;

	public static final RenderedInvoice byInvoice(Invoice invoice) {
		return (RenderedInvoice) query_byInvoice.getEntity(invoice);
	}

	public RenderedInvoiceImpl(DataSet rs) {
		super(rs);
		this.invoiceId = rs.getInt("invoiceId");
		this.date = rs.getLong("date");
		this.invoiceNr = rs.getInt("invoiceNr");
		this.reference = rs.getString("reference");

		this.logoId = rs.getInt("logoId");

		this.customerOrgName = rs.getString("customerOrgName");
		this.customerName = rs.getString("customerName");
		this.customerStreet = rs.getString("customerStreet");
		this.customerPostal = rs.getString("customerPostal");
		this.customerCity = rs.getString("customerCity");
		this.customerCountry = rs.getString("customerCountry");

		// With null as the fallback, an empty or missing rows column leaves rows null. The vat
		// column below works the same way.
		this.rows = rs.deserializeJson("rows", null, new TypeToken<List<RenderedInvoiceRow>>(){}.getType());

		this.dueDays = rs.getInt("dueDays");
		this.dueDate = rs.getLong("dueDate");
		this.dueNotice = rs.getString("dueNotice");

		this.vat = rs.deserializeJson("vat", null, RenderedVAT.class);

		this.toPay = rs.getString("toPay");

		this.orgName = rs.getString("orgName");
		this.orgStreet = rs.getString("orgStreet");
		this.orgPostal = rs.getString("orgPostal");
		this.orgCity = rs.getString("orgCity");
		this.orgCountry = rs.getString("orgCountry");
		this.orgPhone = rs.getString("orgPhone");
		this.orgEmail = rs.getString("orgEmail");

		this.orgNumber = rs.getString("orgNumber");
		this.orgBankgiro = rs.getString("orgBankgiro");
		this.orgPostgiro = rs.getString("orgPostgiro");
		this.orgIBAN = rs.getString("orgIBAN");
		this.orgBIC = rs.getString("orgBIC");
		this.orgVatRegNumber = rs.getString("orgVatRegNumber");
		this.orgIsRegisteredForCompanyTax = rs.isTrue("orgIsRegisteredForCompanyTax");

		this.currencyId = rs.getInt("currencyId");
		this.languageId = rs.getInt("languageId");
		this.usesOCR = rs.isTrue("usesOCR");
	}

	@Override
	public Date getDate() {
		// Returns a new Date on each call, so callers cannot change the stored value.
		return new Date(date);
	}

	@Override
	public String getInvoiceNr() {
		// The number is stored as an int and returned as text, so 1042 becomes "1042".
		return "" + invoiceNr;
	}

	@Override
	public RenderedInvoiceLogo getLogo() {
		return EntityFactory.get(logoId, RenderedInvoiceLogoImpl.class);
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public String getCustomerOrgName() {
		return customerOrgName;
	}

	@Override
	public String getCustomerName() {
		return customerName;
	}

	@Override
	public String getCustomerStreet() {
		return customerStreet;
	}

	@Override
	public String getCustomerPostal() {
		return customerPostal;
	}

	@Override
	public String getCustomerCity() {
		return customerCity;
	}

	@Override
	public String getCustomerCountry() {
		return customerCountry;
	}

	@Override
	public List<RenderedInvoiceRow> getRows() {
		return rows;
	}

	@Override
	public int getDueDays() {
		return dueDays;
	}

	@Override
	public Date getDueDate() {
		return new Date(dueDate);
	}

	@Override
	public String getDueNotice() {
		return dueNotice;
	}

	@Override
	public RenderedVAT getVAT() {
		return vat;
	}

	@Override
	public String getToPay() {
		return toPay;
	}

	@Override
	public String getOrgName() {
		return orgName;
	}

	@Override
	public String getOrgStreet() {
		return orgStreet;
	}

	@Override
	public String getOrgPostal() {
		return orgPostal;
	}

	@Override
	public String getOrgCity() {
		return orgCity;
	}

	@Override
	public String getOrgCountry() {
		return orgCountry;
	}

	@Override
	public String getOrgPhone() {
		return orgPhone;
	}

	@Override
	public String getOrgEmail() {
		return orgEmail;
	}

	@Override
	public String getOrgNumber() {
		return orgNumber;
	}

	@Override
	public String getOrgBankgiro() {
		return orgBankgiro;
	}

	@Override
	public String getOrgPostgiro() {
		return orgPostgiro;
	}

	@Override
	public String getOrgIBAN() {
		return orgIBAN;
	}

	@Override
	public String getOrgBIC() {
		return orgBIC;
	}

	@Override
	public String getOrgVatRegNumber() {
		return orgVatRegNumber;
	}

	@Override
	public boolean orgIsRegisteredForCompanyTax() {
		return orgIsRegisteredForCompanyTax;
	}

	@Override
	public Currency getCurrency() {
		return EntityFactory.get(currencyId, CurrencyImpl.class);
	}

	@Override
	public Language getLanguage() {
		return EntityFactory.get(languageId, LanguageImpl.class);
	}

	@Override
	public Invoice getInvoice() {
		return EntityFactory.get(invoiceId, InvoiceImpl.class);
	}

	@Override
	public String generateFilename() {
		// With invoice number 1042 this gives "invoice-1042.pdf".
		return "invoice-" + getInvoiceNr() + ".pdf";
	}

	@Override
	public boolean usesOCR() {
		return usesOCR;
	}

	/**
	 * Any column change produces one key: the current context's cup id plus this invoice id under
	 * the rendered-invoice taint. The column names are not used.
	 */
	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.invoice_rendered_invoiceId, new int[] { invoiceId }) };
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.invoice_rendered_invoiceId, new int[] { invoiceId }) };
	}

	/**
	 * The first parameter is the invoice id, either as an Integer or as an entity whose id is
	 * taken. Any other type fails the Integer cast. For example, construct(42, …) produces a key
	 * for invoice 42 in the current cup.
	 */
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		Object o = parameters.get(0);
		if (o instanceof Entity) {
			o = ((Entity) o).getId();
		}

		int invoiceId = (Integer) o;
		return new CacheKey[] { new CacheKey(cupId, Taints.invoice_rendered_invoiceId, new int[] { invoiceId }) };
	}

	/**
	 * Fetches are keyed on the whole invoice taint of the current cup with no ids, so the
	 * parameters are ignored.
	 */
	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.invoice, new int[] { }) };
	}

	
}
