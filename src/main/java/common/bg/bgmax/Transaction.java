package common.bg.bgmax;

import java.util.Date;

/**
 * Represents one or more transactions in a BgSet.
 * There are several kind of transactions
 * by nature, foreign, single, aggregate.
 *
 */
public interface Transaction {
	
	/**
	 * Sequential number in the parent set
	 * @param i
	 */
	void setSeqNo(int i);
	
	/**
	 * The amount in SEK
	 * @return
	 */
	double getAmount();
	
	/**
	 * The amount in the other currency if applicable
	 * @return
	 */
	double getForeignAmount();
	
	/**
	 * The other currency if applicable
	 * @return the ISO currency or null
	 */
	String getForeignCurrency();
	
	/**
	 * Whether the currency is other than SEK
	 * @return
	 */
	boolean isForeign();
	
	/**
	 * Converts a transaction (of different kind) to a String of one or more bg records
	 * @return
	 */
	String toRecordString();
	
	/**
	 * Adds a record to the transaction, possibly adding to existing aggregate payments
	 * @param r
	 */
	void addRecord(BgRecord r);
	
	/**
	 * CMBgMaxTransaction exposes this value as the payment date of a receipt.
	 */
	Date getTransactionDate();
	void setTransactionDate(Date date);
	
	/**
	 * Sets the transaction to be part of a BgSet
	 */
	void setParentSet(BgSet set);
	
	/**
	 * Returns whatever setParentSet last stored. Before that call it may be null, depending on the
	 * implementation.
	 */
	BgSet getParentSet();
}
