/*
 * Splits a FIN batch opening line into string fields by fixed character positions 0 to 23. A line
 * shorter than 23 characters makes the constructor throw StringIndexOutOfBoundsException.
 */
package common.bg.fin;

/**
 * FIN batch opening record
 *
 */
public class BgFINBatchRecord {
	public String recordCode;
	public String entryDate;
	public String hourOfData;
	public String codeOfSendingBankGroup;
	public String referencePaymentCodeOfTheInvoicer;
	public String currencyCode;
	
	public BgFINBatchRecord(String line) {
		recordCode = line.substring(0, 1);
		entryDate = line.substring(1, 7);
		hourOfData = line.substring(7, 11);
		codeOfSendingBankGroup = line.substring(11, 13);
		referencePaymentCodeOfTheInvoicer = line.substring(13, 22);
		currencyCode = line.substring(22, 23);
	}
}
