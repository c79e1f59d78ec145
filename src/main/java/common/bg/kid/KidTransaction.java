package common.bg.kid;

import common.bg.kid.record.TransactionLine1KidRecord;
import common.bg.kid.record.TransactionLine2KidRecord;
import common.bg.kid.record.TransactionLine3KidRecord;

/**
 * A-nivå KID-instans<br/>
 * Representerer en KID-transaksjon. Hver nummer linje for denne transaksjonen (line). Line2 og Line3 kan være null
 */
public class KidTransaction {
	public final TransactionLine1KidRecord line1;
	public final TransactionLine2KidRecord line2;
	public final TransactionLine3KidRecord line3;

	/**
	 * Lines are grouped by their order in the file, not by transactionNumber. KidFile always
	 * supplies a non-null line1.
	 */
	public KidTransaction(TransactionLine1KidRecord line1, TransactionLine2KidRecord line2, TransactionLine3KidRecord line3) {
		this.line1 = line1;
		this.line2 = line2;
		this.line3 = line3;
	}
}
