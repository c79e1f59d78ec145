package common.bg.kid.record;

import common.Util;
import common.bg.kid.KidParseException;
import common.bg.kid.KidTransactionType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Den andre linjen for en transaksjon.
 * Inneholder blankett nummer og account ting.
 */
public class TransactionLine2KidRecord extends KidRecord {

	public final KidTransactionType type;

	/**
	 * Number counted up by one for every transaction
	 */
	public final int transactionNumber;

	/**
	 * Bankrelatert nummer
	 */
	public final String blankettNumber;

	/**
	 * KID identifikasjonen i kontrakten til denne leverandøren
	 */
	public final String contractId;

	/**
	 * Dato kuttkjøpet utført
	 */
	public final Date date;

	/**
	 * Accounten kuttkjøpet kom fra
	 */
	public final String debitAccount;

	/**
	 * The line needs at least 58 characters. Chars 34-40 are skipped. The date is at 41-46 and
	 * debitAccount at 47-57.
	 */
	public TransactionLine2KidRecord(String line) throws KidParseException {
		type = new KidTransactionType(line.substring(4, 6));
		transactionNumber = Util.toInt(line.substring(8, 15));
		blankettNumber = line.substring(15, 25);
		contractId = line.substring(25, 34);
		try {
			// Same lenient ddMMyy parsing as line 1. A malformed date fails the whole file read.
			date = new SimpleDateFormat("ddMMyy").parse(line.substring(41, 47));
		} catch (ParseException e) {
			throw new KidParseException(e);
		}
		debitAccount = line.substring(47, 58);
	}
}
