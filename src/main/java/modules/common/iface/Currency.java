package modules.common.iface;

import common.name.Name;

public interface Currency extends Entity {
	
	/**
	 * @return the human readable name the currency
	 */
	public Name getName();
	public void setName(String name);

	/**
	 * @return the currency code (ISO 4217)
	 */
	public String getCode();
	public void setCode(String code);


	public boolean usesCents();

	public double floor(double toPrice);
	public double ceil(double toPrice);
	/**
	 * round returns an int, so it cannot carry a fraction even when usesCents is true.
	 */
	public int round(double toPrice);

	/**
	 * @return the currency precision
	 */
	public double currencyEpsilon();

	public java.util.Currency getJavaCurrency();

	public double estimateSekEquivalent(double from);
}
