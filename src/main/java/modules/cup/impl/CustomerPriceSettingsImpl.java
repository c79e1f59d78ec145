/*
 * Stores the pricing agreed for one tournament: fixed, per-team, per-SMS, app, live and per-phone
 * prices, plus a currency, a customer type, free-text comments, a JSON list of custom development
 * items and estimated team and phone counts. The DataSet constructor reads each field from one
 * column of cm.customerPriceSettings. Each setter writes back to the same column name through
 * easySet or easySetJson. byTournament finds the stored row for a tournament, construct creates a
 * new one, and clone combines them to copy these settings onto another tournament.
 */
package modules.cup.impl;

import com.google.gson.reflect.TypeToken;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.DeviceImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Tournament;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("cm.customerPriceSettings")
@Cached(Taints.pulse)
@Taint(Taints.pulse)
public class CustomerPriceSettingsImpl extends EntityImpl implements CustomerPriceSettings {
	private static final long serialVersionUID = -3968506822480284614L;

	@Cached(Taints.pulse)
	@Taint(Taints.pulse)
	@NoCup
	private static final Query byTournament = new Query(CustomerPriceSettingsImpl.class, 0, "SELECT * FROM cm.customerPriceSettings WHERE tournamentId = %d");

	private int tournamentId;
	private int currencyId;
	private int fixedPrice;
	private int fixedPriceLimit;
	private int pricePerTeam;
	private int pricePerSMSSubscription;
	private int pricePerCustomSMS;
	private int appPrice;
	
	private int fixedLivePrice;
	private int pricePerPhone;
	private boolean includeTransactionFee;
	private String comments;
	/**
	 * Kept as a JSON array in the customDevelopment column and read back into CustomDevelopment
	 * objects.
	 */
	private List<CustomDevelopment> customDevelopment;
	private int estimatedTeamCount;
	private int estimatedPhoneCount;
	private CustomerType customerType;

	public static CustomerPriceSettings construct(Tournament t) {
		return EntityFactory.construct(CustomerPriceSettingsImpl.class, t);
	}

	/**
	 * Ger prisinställningarna för angivet tournament.
	 * 
	 * @param t
	 *            turneringen
	 * @return CustomerPriceSettings-instansen för angivet tournament eller null om ingen finns.
	 */
	public static CustomerPriceSettings byTournament(Tournament t) {
		return byTournament.getEntity(t);
	}

	/**
	 * One custom development line item; its public fields are what is written to and read from the
	 * customDevelopment JSON column.
	 */
	public static class CustomDevelopment {
		public String name;
		public int price;
		public String description;
		
		public CustomDevelopment(String name, int price, String description) {
			this.name = name;
			this.price = price;
			this.description = description;
		}
	}
	
	public CustomerPriceSettingsImpl(DataSet rs) {
		super(rs);
		tournamentId = rs.getInt("tournamentId");
		currencyId = rs.getInt("currencyId");
		fixedPrice = rs.getInt("fixedPrice");
		fixedPriceLimit = rs.getInt("fixedPriceLimit");
		pricePerTeam = rs.getInt("pricePerTeam");
		pricePerSMSSubscription = rs.getInt("pricePerSMSSubscription");
		pricePerCustomSMS = rs.getInt("pricePerCustomSMS");
		appPrice = rs.getInt("appPrice");
		fixedLivePrice = rs.getInt("fixedLivePrice");
		pricePerPhone = rs.getInt("pricePerPhone");
		includeTransactionFee = rs.isTrue("includeTransactionFee");
		estimatedTeamCount = rs.getInt("estimatedTeamCount");
		estimatedPhoneCount = rs.getInt("estimatedPhoneCount");
		comments = rs.getString("comments");
		// The anonymous TypeToken carries the generic List<CustomDevelopment> type, which erasure
		// would otherwise lose, so the JSON becomes CustomDevelopment objects; the empty ArrayList
		// is the fallback value handed to deserializeJson.
		customDevelopment = rs.deserializeJson("customDevelopment", new ArrayList<CustomerPriceSettingsImpl.CustomDevelopment>(), new TypeToken<List<CustomDevelopment>>(){}.getType());
		// The second argument is the fallback that getEnum is given for this column.
		customerType = rs.getEnum("customerType", CustomerType.unknown);
	}

	@Override
	public void clone(Tournament t) {
		// Creates a fresh settings entity for the target tournament, then copies currency, prices,
		// the transaction-fee flag and the customer type from this one; customDevelopment is not
		// carried over.
		CustomerPriceSettings cps = CustomerPriceSettingsImpl.construct(t);
		cps.setCurrency(getCurrency());
		cps.setFixedPrice(fixedPrice);
		cps.setFixedPriceLimit(fixedPriceLimit);
		cps.setPricePerTeam(pricePerTeam);
		cps.setPricePerSMSSubscription(pricePerSMSSubscription);
		cps.setPricePerCustomSMS(pricePerCustomSMS);
		cps.setAppPrice(appPrice);
		cps.setFixedLivePrice(fixedLivePrice);
		cps.setPricePerPhone(pricePerPhone);
		cps.setIncludeTransactionFee(includeTransactionFee);
		// The source edition name is prefixed to the comments; e.g. edition "Summer Cup" with
		// comment "discount" gives "Från Summer Cup: discount".
		cps.setComments("Från " + getTournament().getEdition().getNameString() + ": " + comments);
		cps.setCustomerType(customerType);
		// The estimates are not copied but recomputed from this source tournament: the number of
		// teams TeamImpl finds for its edition and subcup, and the phone count DeviceImpl reports
		// for its edition.
		cps.setEstimatedTeamCount(TeamImpl.byEdition(getTournament().getEdition(), getTournament().getSubCup()).size());
		cps.setEstimatedPhoneCount(DeviceImpl.getPhoneCount(getTournament().getEdition()));
	}

	@Override
	public Tournament getTournament() {
		return EntityFactory.get(tournamentId, TournamentImpl.class);
	}

	@Override
	public Currency getCurrency() {
		return EntityFactory.get(currencyId, CurrencyImpl.class);
	}

	@Override
	public void setCurrency(Currency c) {
		// The Currency entity itself is passed to easySet for the currencyId column.
		easySet("currencyId", c);
	}

	@Override
	public int getFixedPrice() {
		return fixedPrice;
	}

	@Override
	public void setFixedPrice(int price) {
		easySet("fixedPrice", price);
	}

	@Override
	public int getFixedPriceLimit() {
		return fixedPriceLimit;
	}

	@Override
	public void setFixedPriceLimit(int limit) {
		easySet("fixedPriceLimit", limit);
	}
	
	@Override
	public int getPricePerTeam() {
		return pricePerTeam;
	}

	@Override
	public void setPricePerTeam(int price) {
		easySet("pricePerTeam", price);
	}

	@Override
	public int getPricePerSMSSubscription() {
		return pricePerSMSSubscription;
	}

	@Override
	public void setPricePerSMSSubscription(int price) {
		easySet("pricePerSMSSubscription", price);
	}

	@Override
	public int getPricePerCustomSMS() {
		return pricePerCustomSMS;
	}

	@Override
	public void setPricePerCustomSMS(int price) {
		easySet("pricePerCustomSMS", price);
	}

	@Override
	public int getAppPrice() {
		return appPrice;
	}

	@Override
	public void setAppPrice(int price) {
		easySet("appPrice", price);
	}

	@Override
	public int getFixedLivePrice() {
		return fixedLivePrice;
	}
	
	@Override
	public void setFixedLivePrice(int price) {
		easySet("fixedLivePrice", price);
	}
	
	@Override
	public int getPricePerPhone() {
		return pricePerPhone;
	}
	
	@Override
	public void setPricePerPhone(int price) {
		easySet("pricePerPhone", price);
	}
	
	@Override
	public boolean includeTransactionFee() {
		return includeTransactionFee;
	}
	
	@Override
	public void setIncludeTransactionFee(boolean include) {
		easySet("includeTransactionFee", include);
	}
	
	@Override
	public String getComments() {
		return comments;
	}
	
	@Override
	public void setComments(String comments) {
		easySet("comments", comments);
	}

	@Override
	public List<CustomDevelopment> getCustomDevelopment() {
		return customDevelopment;
	}
	
	@Override
	public void setCustomDevelopment(List<CustomDevelopment> map) {
		// Written as JSON, matching the deserializeJson read in the constructor.
		easySetJson("customDevelopment", map);
	}

	/**
	 * Counts teams registered through the club registration form of the tournament's edition and
	 * subcup, skipping club posts and team subposts marked "removed"; e.g. two clubs with 3 and 2
	 * teams, one of them removed, give 4.
	 */
	private int getTotalTeamCount() {
		Tournament t = getTournament();

		int totalTeamCount = 0;
		RegClubForm<?> form = RegClubFormImpl.getForm(t.getEdition(), t.getSubCup());
		PostCollection<?> regposts = form.getFormPosts().without("removed");
		for (PostWrapper pw : regposts) {
			// The cast relies on every post in a club form being a club registration wrapper.
			RegClubPostWrapper rcpw = (RegClubPostWrapper)pw;
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
			totalTeamCount += teams.size();
		}
		return totalTeamCount;
	}

	@Override
	public int getEstimatedTeamCount() {
		return estimatedTeamCount;
	}

	@Override
	public int getEstimatedPhoneCount() {
		return estimatedPhoneCount;
	}
	
	@Override
	public void setEstimatedTeamCount(int teamCount) {
		easySet("estimatedTeamCount", teamCount);
	}
	
	@Override
	public void setEstimatedPhoneCount(int phoneCount) {
		easySet("estimatedPhoneCount", phoneCount);
	}

	@Override
	public CustomerType getType() {
		return customerType;
	}

	@Override
	public void setCustomerType(CustomerType type) {
		easySet("customerType", type);
	}
}
