/*
 * Presents one FIN batch transaction as a CMBgTransaction, reading its string fields anew on each
 * call; email is always empty.
 */
package common.bg;

import common.Util;
import common.bg.fin.BgFINBatchTransaction;
import common.log.Logga;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CMFINTransaction implements CMBgTransaction {
	private BgFINBatchTransaction transaction;
	
	public CMFINTransaction(BgFINBatchTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public String getId() {
		return transaction.filingCode;
	}

	@Override
	public double getAmount() {
		// The amount field holds hundredths, so 12550 becomes 125.5.
		return Util.toDouble(transaction.amount) / 100.0;
	}

	@Override
	public String getReference() {
		return transaction.referenceNumber;
	}

	@Override
	public Date getDate() {
		// The payment date is read as six digits in yyMMdd form. When it cannot be parsed, the
		// error is logged and the current time is returned instead.
		try {
			return new SimpleDateFormat("yyMMdd").parse(transaction.paymentDate);
		} catch (ParseException e) {
			Logga.Crash(e);
			return new Date();
		}
	}

	@Override
	public String getEmail() {
		return "";
	}

	@Override
	public String getName() {
		return transaction.payersName;
	}

	@Override
	public String getRecipientAccount() {
		return transaction.invoicersAccountNumber;
	}

}
