/*
 * Adapts one BG Max receipt into a CMBgTransaction. It reads the name, bank giro reference id,
 * date, amount and reference once in the constructor, plus the recipient bank account of the set
 * it came from. The getters return those stored values rather than reading the receipt again, and
 * getEmail always returns an empty string.
 */
package common.bg;

import common.bg.bgmax.BgSet;
import common.bg.bgmax.impl.BgMaxReceipt;

import java.util.Date;

public class CMBgMaxTransaction implements CMBgTransaction {
	private String id, reference, name, recipientBankAccount;
	private Date date;
	private double amount;
	
	
	public CMBgMaxTransaction(BgMaxReceipt transaction, BgSet set) {
		this.name = transaction.getName1();
		this.id = transaction.getBgcRef();
		this.date = transaction.getTransactionDate();
		this.amount = transaction.getAmount();
		this.reference = transaction.getReference();
		this.recipientBankAccount = set.getRecipientBankAccount();
	}
	
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public double getAmount() {
		return amount;
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public Date getDate() {
		return date;
	}


	@Override
	public String getEmail() {
		return "";
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public String getRecipientAccount() {
		return recipientBankAccount;
	}


}
