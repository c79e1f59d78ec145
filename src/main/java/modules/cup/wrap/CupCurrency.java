/*
 * Holds a cup's link to a currency, read from a data set, together with its explicit flag and
 * exchange rate. Each setter changes its field and then calls update(), so every change is written
 * straight away. The currency and cup objects are loaded by id on each call and are not kept.
 */
package modules.cup.wrap;

import common.EntityWrapper;

import db.DataSet;
import db.Query;

import modules.common.iface.Currency;
import modules.common.impl.CurrencyImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

public class CupCurrency implements EntityWrapper<Currency>{

	private static final long serialVersionUID = -7925634022918347577L;

	private static final Query query_updateCurrency = 
		new Query(CupCurrency.class,1,"SELECT cm.update_cupCurrency(0, %d, %d, %d, %d)");
	
	private int currencyId;
	private int cupId;
	private boolean explicit;
	private double exchangeRate;
	
	public CupCurrency(DataSet ds){
		cupId = ds.getInt("cupId");
		currencyId = ds.getInt("currencyId");
		explicit = ds.isTrue("explicit");
		exchangeRate = ds.getDouble("exchangeRate");
	}
	
	@Override
	public Currency getEntity() {
		return getCurrency();
	}
	
	public Currency getCurrency(){ 
		return (Currency)CurrencyImpl.SQL.getEntity(currencyId);
	}

	public Cup getCup(){
		return (Cup)CupImpl.SQL.getEntity(cupId);
	}

	public boolean isExplicit() {
		return explicit;
	}

	/**
	 * The arguments fill the placeholders that follow the leading constant, in the order cup,
	 * currency, flag, rate. The fields must already hold the new values.
	 */
	public void update(){
		query_updateCurrency.runQuery(cupId,currencyId,explicit,exchangeRate);
	}

	public void setExplicit(boolean explicit) {
		this.explicit = explicit;
		update();
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
		update();
	}

}
