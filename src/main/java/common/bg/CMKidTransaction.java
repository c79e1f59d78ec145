/*
 * Adapts one Kid transaction into a CMBgTransaction, copying amount, reference, date and the set's
 * account at construction; name and email are always empty.
 */
package common.bg;

import common.bg.kid.KidFile;
import common.bg.kid.KidSet;
import common.bg.kid.KidTransaction;

import java.util.Date;

public class CMKidTransaction implements CMBgTransaction {
	/** Combination of kid file id and set id and transaction number since none of them has a unique transaction id */
	private String id, reference, recipientAccount;
	private Date date;
	private double amount;
	
	public CMKidTransaction(KidFile file, KidSet set, KidTransaction transaction) {
		// For file id A, set id B and transaction number 7 the id is A|B|7, so the same
		// transaction number in another set or file yields a different id.
		this.id = file.start.id + "|" +  set.start.id + "|" + transaction.line1.transactionNumber;
		// Amount is stored in hundredths: 12550 gives 125.5.
		this.amount = transaction.line1.amount / 100.0;
		this.reference = transaction.line1.kid;
		this.date = transaction.line1.date;
		recipientAccount = set.start.account;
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
		return "";
	}



	@Override
	public String getRecipientAccount() {
		return recipientAccount;
	}

}
