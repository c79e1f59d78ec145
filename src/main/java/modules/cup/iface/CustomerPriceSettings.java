/*
 * Pricing terms for one tournament: a customer type, currency, a fixed price with a limit,
 * per-unit prices for teams, SMS subscriptions, custom SMS, app, live and phones, a
 * transaction-fee flag, comments, estimated team and phone counts and custom development items.
 * clone copies the settings onto another tournament.
 */
package modules.cup.iface;

import java.util.List;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.cup.impl.CustomerPriceSettingsImpl;

public interface CustomerPriceSettings extends Entity
{
	/**
	 * Each customer type carries a Swedish description returned by human, an id returned by
	 * getCopperId and a standard price returned by standardPrice; unknown has a standard price of
	 * 0.
	 */
	enum CustomerType
	{
		unknown("Okänt",                                            295273, 0),
		basic("BASIC - Norge med krav på kortbetalning",            295268, 29),
		classic("CLASSIC - Turneringar utan kortbetalning",         295270, 50),
		classic_plus("CLASSIC+ - Turnering utav krav på kortbetalning",  343601, 50),
		custom("CUSTOM - Sverige med krav på kortbetalning",        295269, 50),
		sportswik("SPORTSWIK - Tillsammans med sportswik",          295272, 40);

		private String description;
		private int copperId;
		private int standardPrice;

		CustomerType(String description, int copperId, int standardPrice)
		{
			this.description = description;
			this.copperId = copperId;
			this.standardPrice = standardPrice;
		}

		public String human()
		{
			return description;
		}

		public int standardPrice()
		{
			return standardPrice;
		}

		public int getCopperId()
		{
			return copperId;
		}
	}

	/**
	 * Copies these settings to the given tournament, while getTournament returns the one they
	 * belong to.
	 */
	void clone(Tournament to);

	Tournament getTournament();
	CustomerType getType();
	void setCustomerType(CustomerType t);
	Currency getCurrency();
	void setCurrency(Currency currency);
	int getFixedPrice();
	void setFixedPrice(int fixedPrice);
	int getFixedPriceLimit();
	void setFixedPriceLimit(int limit);
	int getPricePerTeam();
	void setPricePerTeam(int pricePerTeam);
	int getPricePerSMSSubscription();
	void setPricePerSMSSubscription(int pricePerSMSSubscription);
	int getPricePerCustomSMS();
	void setPricePerCustomSMS(int pricePerCustomSMS);
	int getAppPrice();
	void setAppPrice(int appPrice);
	int getFixedLivePrice();
	void setFixedLivePrice(int fixedLivePrice);
	int getPricePerPhone();
	void setPricePerPhone(int pricePerPhone);
	boolean includeTransactionFee();
	void setIncludeTransactionFee(boolean includeTransactionFee);
	String getComments();
	void setComments(String comments);
	int getEstimatedTeamCount();
	void setEstimatedTeamCount(int count);
	int getEstimatedPhoneCount();
	void setEstimatedPhoneCount(int count);
	List<CustomerPriceSettingsImpl.CustomDevelopment> getCustomDevelopment();
	void setCustomDevelopment(List<CustomerPriceSettingsImpl.CustomDevelopment> customDevelopment);
}
