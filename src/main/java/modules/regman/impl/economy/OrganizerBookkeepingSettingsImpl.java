/*
 * Holds one organizer's bookkeeping configuration from regman.organizerBookkeepingSettings. The
 * data is a cup dimension number and name, accounts for card fees and reskontra, and account maps
 * keyed by payment method and by VAT percent. The constructor copies plain columns and
 * deserializes the JSON columns once into fields, which all getters read. Setters write the new
 * value to the same column through easySet or easySetJson and do not assign the fields.
 * byOrganizer is the lookup entry point, running a cached query on organizerId.
 */
package modules.regman.impl.economy;

import com.google.gson.reflect.TypeToken;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerBookkeepingSettings;
import modules.regman.iface.economy.Payment;

@EntityTable("regman.organizerBookkeepingSettings")
@Cached(Taints.bookkeeping_settings)
@Taint(Taints.bookkeeping_settings)
@NoCup
public class OrganizerBookkeepingSettingsImpl extends EntityImpl implements OrganizerBookkeepingSettings {

	private static final long serialVersionUID = 4786151990572530172L;
	
	/**
	 * The query is formatted with the organizer id in place of %d. The entity class is passed so
	 * rows are built as this type.
	 */
	@Cached(Taints.bookkeeping_settings)
	@NoCup
	private static final Query byOrganizer = new Query(OrganizerBookkeepingSettingsImpl.class, 0,
			"SELECT * FROM regman.organizerBookkeepingSettings WHERE organizerId = %d");
	
	public static OrganizerBookkeepingSettings byOrganizer(Organizer organizer) {
		// The result of getEntity is cast to the interface type.
		return (OrganizerBookkeepingSettings) byOrganizer.getEntity(organizer);
	}
	
	private int cupDimensionNumber;
	private String cupDimensionName;
	private BookkeepingAccount bookkeepingAccountCardFee;
	private BookkeepingAccount bookkeepingAccountReskontra;
	/**
	 * Keyed by payment method enum and filled from JSON at construction.
	 */
	private Map<Payment.PaymentMethod, BookkeepingAccount> bookkeepingAccountsPayment;
	/**
	 * Keyed by VAT percent as an integer, for example 25 for 25%.
	 */
	private Map<Integer, BookkeepingAccount> bookkeepingAccountsVAT;
	
	
	public OrganizerBookkeepingSettingsImpl(DataSet rs) {
		super(rs);
		cupDimensionNumber = rs.getInt("cupDimensionNumber");
		cupDimensionName = rs.getString("cupDimensionName");
		// A missing card-fee or reskontra column yields null here, so those getters can return
		// null.
		bookkeepingAccountCardFee = rs.deserializeJson("bookkeepingAccountCardFee", null, BookkeepingAccount.class);
		bookkeepingAccountReskontra = rs.deserializeJson("bookkeepingAccountReskontra", null, BookkeepingAccount.class);
		// A TypeToken is needed because the generic map type is erased at runtime. Gson needs the
		// full type to turn JSON keys back into PaymentMethod constants and Integers. A missing
		// column yields an empty map, so the lookups below do not see a null map.
		bookkeepingAccountsPayment = rs.deserializeJson("bookkeepingAccountsPayment", new HashMap<>(), new TypeToken<Map<Payment.PaymentMethod, BookkeepingAccount>>() {}.getType());
		bookkeepingAccountsVAT = rs.deserializeJson("bookkeepingAccountsVAT", new HashMap<>(), new TypeToken<Map<Integer, BookkeepingAccount>>() {}.getType());
	}

	@Override
	public int getCupDimensionNumber() {
		return cupDimensionNumber;
	}

	@Override
	public String getCupDimensionName() {
		return cupDimensionName;
	}

	@Override
	public void setCupDimensionNumber(int cupDimensionNumber) {
		// easySet writes the column, while the field read by the getter keeps its constructed
		// value.
		easySet("cupDimensionNumber", cupDimensionNumber);
	}

	@Override
	public void setCupDimensionName(String cupDimensionName) {
		easySet("cupDimensionName", cupDimensionName);
	}

	@Override
	public void setBookkeepingAccountCardFee(BookkeepingAccount bookkeepingAccountCardFee) {
		easySetJson("bookkeepingAccountCardFee", bookkeepingAccountCardFee);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountCardFee() {
		return bookkeepingAccountCardFee;
	}
	
	@Override
	public void setBookkeepingAccountReskontra(BookkeepingAccount bookkeepingAccountReskontra) {
		easySetJson("bookkeepingAccountReskontra", bookkeepingAccountReskontra);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountReskontra() {
		return bookkeepingAccountReskontra;
	}

	@Override
	public void setBookkeepingAccountsPayments(Map<Payment.PaymentMethod, BookkeepingAccount> accounts) {
		// The setter's plural name writes the "bookkeepingAccountsPayment" column, the same one
		// the constructor reads.
		easySetJson("bookkeepingAccountsPayment", accounts);
	}

	@Override
	public void setBookkeepingAccountsVAT(Map<Integer, BookkeepingAccount> accounts) {
		easySetJson("bookkeepingAccountsVAT", accounts);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountPayment(Payment.PaymentMethod method) {
		// Returns null when no account is configured for this payment method.
		return bookkeepingAccountsPayment.get(method);
	}

	@Override
	public BookkeepingAccount getBookkeepingAccountVAT(int percent) {
		// The int percent is autoboxed to an Integer key. A percent with no entry gives null.
		return bookkeepingAccountsVAT.get(percent);
	}

	@Override
	public Map<Integer, BookkeepingAccount> getBookkeepingAccountsVAT() {
		// A new HashMap is returned, so callers can change the map without touching the loaded
		// one. The account objects inside are shared, not copied.
		return new HashMap<>(bookkeepingAccountsVAT);
	}

	@Override
	public Map<Payment.PaymentMethod, BookkeepingAccount> getBookkeepingAccountsPayments() {
		return new HashMap<>(bookkeepingAccountsPayment);
	}
	
	

}
