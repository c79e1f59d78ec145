package common.bg.kid.record;

import common.Util;
import common.bg.kid.KidParseException;
import common.bg.kid.KidTransactionType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Øverste linje for en transaksjon. Inneholder en masse info.
 */
public class TransactionLine1KidRecord extends KidRecord {

	public final KidTransactionType type;

	/**
	 * Number counted up by one for every transaction
	 */
	public final int transactionNumber;

	/**
	 * Transaction date
	 */
	public final Date date;

	/**
	 * The central id.
	 */
	public final String centralId;

	/**
	 * Dag sentralen har avregnet mot bank
	 */
	public final int day;

	/**
	 * Avregnings løpenummer
	 */
	public final int delavregningsNumber;

	/**
	 * Point of sale id.
	 */
	public final String serialNumber;

	/**
	 * True if the number is negative
	 */
	public final boolean isNegative;

	/**
	 * In øre
	 */
	public final long amount;
	
	/**
	 * KID
	 */
	public final String kid;

	/**
	 * The line needs at least 74 characters. The sign is kept apart at char 31, and the amount
	 * digits at 32-48 are unsigned, so apply isNegative yourself.
	 */
	public TransactionLine1KidRecord(String line) throws KidParseException {
		type = new KidTransactionType(line.substring(4, 6));
		transactionNumber = Util.toInt(line.substring(8, 15));
		try {
			// A new formatter per record, since SimpleDateFormat is not thread-safe. It is
			// lenient, so 320199 rolls over to 1 Feb. The two-digit year is placed within 80 years
			// before and 20 years after now.
			date = new SimpleDateFormat("ddMMyy").parse(line.substring(15, 21));
		} catch (ParseException e) {
			throw new KidParseException(e);
		}
		centralId = line.substring(21, 23);
		day = Util.toInt(line.substring(23, 25));
		delavregningsNumber = Util.toInt(line.substring(25, 26));
		serialNumber = line.substring(26, 31);
		isNegative = line.charAt(31) == '-';
		amount = Util.toLong(line.substring(32, 49));
		// Trimmed, so surrounding blanks in the 25-character field are dropped.
		kid = line.substring(49, 74).trim();
	}
}
