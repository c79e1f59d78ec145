package common.bg.bgmax;

import java.util.Date;
import java.util.Vector;

/**
 * A Bg set can be either a standard PC file set or a bankgiro transfer file set.
 *
 */
public interface BgSet {
	public void setRecords(Vector<Transaction> transactions);
	/**
	 * CMBgFile walks this vector for every set and keeps only BgMaxReceipt entries. Readers also
	 * need to fill getRecipientBankAccount, because each transaction copies it.
	 */
	public Vector<Transaction> getRecords();
	public void addTransaction(Transaction transaction);
	
	public Date getCreditRecordDate(String reference, double amount);
	
	/**
	 * Converts the set to a set of records.
	 * @return A \n separated string
	 */
	public String toRecordString();
	
	/**
	 * The currency of the set
	 * @return SEK, USD etc
	 */
	public String getCurrency();
	
	/**
	 * For a specific recipient bank account specified in the file, set it here when reading the file otherwise leave it blank
	 * @return
	 */
	public String getRecipientBankAccount();
	
	/**
	 * For a specific sender bank account specified in the file, set it here when writing the file
	 * @return
	 */
	public String getSenderBankAccount();
}
