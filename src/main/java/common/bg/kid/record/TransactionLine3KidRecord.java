package common.bg.kid.record;

import common.Util;
import common.bg.kid.KidTransactionType;

/**
 * Den siste linje for en transaksjon.
 * Inneholder fritekst.
 */
public class TransactionLine3KidRecord extends KidRecord {
	public final KidTransactionType type;

	/**
	 * Number counted up by one for every transaction
	 */
	public final int transactionNumber;

	/**
	 * Fritekst
	 */
	public final String text;

	/**
	 * The line needs at least 55 characters. The text is not trimmed, so any padding in chars
	 * 15-54 is kept.
	 */
	public TransactionLine3KidRecord(String line) {
		type = new KidTransactionType(line.substring(4, 6));
		transactionNumber = Util.toInt(line.substring(8, 15));
		text = line.substring(15, 55);
	}
}
