/*
 * Holds per-cup bookkeeping configuration read from one row of regman.cupBookkeepingSettings. The
 * row gives a bookkeeping number and name, an account for each of four fee or deposit kinds, and
 * verification series for invoices, payments and Stripe transfers. The constructor reads every
 * column once, and getters return those loaded values. Setters pass a new value by column name to
 * easySet, or to easySetJson for accounts, without assigning the fields in this class. The class
 * and its byCup query are both marked with the bookkeeping_settings cache taint.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.economy.CupBookkeepingSettings;

@EntityTable("regman.cupBookkeepingSettings")
@Cached(Taints.bookkeeping_settings)
@Taint(Taints.bookkeeping_settings)
public class CupBookkeepingSettingsImpl extends EntityImpl implements CupBookkeepingSettings {
	private static final long serialVersionUID = 9174678053832759266L;

	/**
	 * Looks up the settings row of a cup; the %d placeholder takes a value from the cup passed to
	 * getEntity.
	 */
	@Cached(Taints.bookkeeping_settings)
	private static final Query byCup = new Query(CupBookkeepingSettingsImpl.class, 0, "SELECT * FROM regman.cupBookkeepingSettings WHERE cupId = %d");
	
	/**
	 * Fields hold the row as read by the constructor; no setter here assigns them.
	 */
	private String bookkeepingNumber;
	private String bookkeepingName;
	/**
	 * The four account fields are stored as JSON and decoded into BookkeepingAccount objects on
	 * load.
	 */
	private BookkeepingAccount bookkeepingAccountRegistrationFee;
	private BookkeepingAccount bookkeepingAccountWithdrawalFee;
	private BookkeepingAccount bookkeepingAccountTeamCostFee;
	private BookkeepingAccount bookkeepingAccountLodgingDeposit;
	
	/**
	 * Verification series identifiers for invoices, payments and Stripe transfers, kept as plain
	 * strings.
	 */
	private String verificationSeriesInvoices;
	private String verificationSeriesPayments;
	private String verificationSeriesStripeTransfers;

	public static CupBookkeepingSettings byCup(Cup cup) {
		// Casts the entity the query returns for the cup to the settings interface.
		return (CupBookkeepingSettings) byCup.getEntity(cup);
	}
	
	public CupBookkeepingSettingsImpl(DataSet rs) {
		super(rs);
		bookkeepingNumber = rs.getString("bookkeepingNumber");
		bookkeepingName = rs.getString("bookkeepingName");
		// Column names read here must match the keys the setters write, or a saved value would not
		// load back.
		bookkeepingAccountRegistrationFee = (BookkeepingAccount) rs.deserializeJson("bookkeepingAccountRegistrationFee", null, BookkeepingAccount.class);
		bookkeepingAccountWithdrawalFee = (BookkeepingAccount) rs.deserializeJson("bookkeepingAccountWithdrawalFee", null, BookkeepingAccount.class);
		bookkeepingAccountTeamCostFee = (BookkeepingAccount) rs.deserializeJson("bookkeepingAccountTeamCostFee", null, BookkeepingAccount.class);
		bookkeepingAccountLodgingDeposit = (BookkeepingAccount) rs.deserializeJson("bookkeepingAccountLodgingDeposit", null, BookkeepingAccount.class);
		verificationSeriesInvoices = rs.getString("verificationSeriesInvoices");
		verificationSeriesPayments = rs.getString("verificationSeriesPayments");
		verificationSeriesStripeTransfers = rs.getString("verificationSeriesStripeTransfers");
	}
	
	@Override
	public String getBookkeepingNumber() {
		return bookkeepingNumber;
	}
	
	@Override
	public String getBookkeepingName() {
		return bookkeepingName;
	}

	@Override
	public void setBookkeepingNumber(String cupBookkeepingNumber) {
		// Hands the value to easySet under the same column name the constructor reads.
		easySet("bookkeepingNumber", cupBookkeepingNumber);
	}

	@Override
	public void setBookkeepingName(String cupBookkeepingName) {
		easySet("bookkeepingName", cupBookkeepingName);
	}

	@Override
	public void setBookkeepingAccountRegistrationFee(BookkeepingAccount bookkeepingAccountRegistrationFee) {
		// Accounts go through easySetJson so they are written in the JSON form the constructor
		// decodes.
		easySetJson("bookkeepingAccountRegistrationFee", bookkeepingAccountRegistrationFee);
	}
	
	@Override
	public void setBookkeepingAccountWithdrawalFee(BookkeepingAccount bookkeepingAccountWithdrawalFee) {
		easySetJson("bookkeepingAccountWithdrawalFee", bookkeepingAccountWithdrawalFee);
	}
	
	@Override
	public void setBookkeepingAccountTeamCostFee(BookkeepingAccount bookkeepingAccountTeamCostFee) {
		easySetJson("bookkeepingAccountTeamCostFee", bookkeepingAccountTeamCostFee);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountRegistrationFee() {
		return bookkeepingAccountRegistrationFee;
	}
    
	@Override
	public BookkeepingAccount getBookkeepingAccountWithdrawalFee() {
		return bookkeepingAccountWithdrawalFee;
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountTeamCostFee() {
		return bookkeepingAccountTeamCostFee;
	}
	
	@Override
	public void setBookkeepingAccountLodgingDeposit(BookkeepingAccount bookkeepingAccountLodgingDeposit) {
		// The lodging deposit account follows the same JSON round trip as the fee accounts.
		easySetJson("bookkeepingAccountLodgingDeposit", bookkeepingAccountLodgingDeposit);
	}
	
	@Override
	public BookkeepingAccount getBookkeepingAccountLodgingDeposit() {
		return bookkeepingAccountLodgingDeposit;
	}
	
	@Override
	public String getVerificationSeriesInvoices() {
		return verificationSeriesInvoices;
	}
	
	@Override
	public String getVerificationSeriesPayments() {
		return verificationSeriesPayments;
	}
	
	@Override
	public String getVerificationSeriesStripeTransfers() {
		return verificationSeriesStripeTransfers;
	}

	@Override
	public void setVerificationSeriesInvoices(String series) {
		// Series setters write plain strings under the column names the constructor reads back.
		easySet("verificationSeriesInvoices", series);
	}
	
	@Override
	public void setVerificationSeriesPayments(String series) {
		easySet("verificationSeriesPayments", series);
	}

	@Override
	public void setVerificationSeriesStripeTransfers(String series) {
		easySet("verificationSeriesStripeTransfers", series);
	}
}
