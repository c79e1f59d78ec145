/*
 * Wraps one row of the currencies view as a Currency entity and adds rounding and conversion
 * helpers. Lookups go through static Query objects whose SQL templates take an id or a code, and
 * sek() and nok() both use the case-insensitive code lookup. Setters change the field and write
 * the new value to public.currencies only when it differs. Every rounding helper branches on
 * usesCents(), so it works in hundredths for AUD and EUR and in whole units for every other code.
 */
package modules.common.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;

@EntityTable("public.currencies")
public class CurrencyImpl extends EntityImpl implements Currency {
	private static final long serialVersionUID = 4037400661132908096L;

	public final static Query SQL = new Query(CurrencyImpl.class, 0,"SELECT * FROM entityView_currencies WHERE id = %d");

	public static Currency createCurrency(String code, String name) {
		return EntityFactory.construct(CurrencyImpl.class, code, name);
	}
	
	public final static Query getAll = new Query(CurrencyImpl.class,  1,"SELECT * FROM entityView_currencies");

	public static Currency sek() {
		return (Currency) getByCode.getEntity("sek");
	}

	public static Currency nok() {
		return (Currency) getByCode.getEntity("nok");
	}

	/**
	 * Both sides are lower-cased, so "SEK", "sek" and "Sek" all match the same row.
	 */
	public final static Query getByCode = new Query(CurrencyImpl.class,  2,"SELECT * FROM public.entityView_currencies WHERE lower(code) = lower('%s')");
	private String code;
	private String name;

	public CurrencyImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		code = rs.getString("code");
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("code", code);
		return name;
	}

	@Override
	public void setCode(String code) {
		// Writes only on a real change; a null argument throws NullPointerException from equals.
		if (!code.equals(this.code)) {
			this.code = code;
			set("public.currencies", "code", code);
		}
	}

	@Override
	public void setName(String name) {
		if (!name.equals(this.name)) {
			this.name = name;
			set("public.currencies", "name", name);
		}
	}

	@Override
	public java.util.Currency getJavaCurrency() {
		// getInstance throws IllegalArgumentException when the stored code is not one the JDK
		// recognises.
		return java.util.Currency.getInstance(getCode());
	}

	@Override
	public boolean usesCents() {
		// The check ignores case, and only AUD and EUR count as having cents, so SEK, NOK and
		// every other code are handled in whole units.
		return code.equalsIgnoreCase("aud") || code.equalsIgnoreCase("eur");
	}
	
	@Override
	public double floor(double value) {
		// Example with cents: 2.567 becomes 256.7 plus the tiny offset, floors to 256 and returns
		// 2.56; without cents, 2.5 floors to 2.
		if (usesCents()) {
			return Math.floor(value*100.0 + 0.000001)/100.0;  // Work around the fact that Math.floor(1.14*100) is 113.9999 instead of 114.0
		}
		return Math.floor(value);
	}
	
	@Override
	public double ceil(double value) {
		if (usesCents()) {
			return Math.ceil(value*100.0 - 0.000001)/100.0;  // Prevent 1.13 from being rounded to 1.14 because of floating point inaccuracies
		}
		return Math.ceil(value);
	}

	@Override
	public int round(double value) {
		if (usesCents()) {
			// Rounds to cents first and then to a whole number, e.g. 7.51 becomes 751, then 7.51,
			// then 8.
			return (int) Math.round(Math.round(100.0*value) / 100.0);
		}
		return (int)  Math.round(value);
	}

	@Override
	public double currencyEpsilon() {
		if (usesCents()) {
			return 0.01;
		} else {
			return 1.0;
		}
	}
	
	@Override
	public double estimateSekEquivalent(double amount) {
		// Fixed factors: USD, EUR, CHF, AUD and GBP multiply by 10, ISK divides by 10, and any
		// other code, SEK included, returns the amount unchanged; e.g. 25 EUR gives 250.
		if (code.equalsIgnoreCase("USD")) {
			return amount * 10;
		} else if (code.equalsIgnoreCase("EUR")) {
			return amount * 10;
		} else if (code.equalsIgnoreCase("CHF")) {
			return amount * 10;
		} else if (code.equalsIgnoreCase("AUD")) {
			return amount * 10;
		} else if (code.equalsIgnoreCase("ISK")) {
			return amount / 10;
		} else if (code.equalsIgnoreCase("GBP")) {
			return amount * 10;
		} else {
			return amount;
		}
	}
	
	

}
