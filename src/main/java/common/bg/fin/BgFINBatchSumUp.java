/*
 * Splits a FIN batch closing line into string fields by fixed character positions, keeping counts
 * and amounts as unparsed text. The line needs at least 52 characters, otherwise the constructor
 * throws StringIndexOutOfBoundsException.
 */
package common.bg.fin;

/**
 * FIN batch closing record
 *
 */
public class BgFINBatchSumUp {
	public String recordCode;
	public String numberOfReferenceTransactions;
	public String amountOfReferenceTransactions;
	public String numberofReferenceCorr;
	public String amountOfReferenceCorr;
	public String numberOfFailed;
	public String sumOfFailed;
	
	public BgFINBatchSumUp(String line) {
		recordCode = line.substring(0, 1);
		numberOfReferenceTransactions = line.substring(1, 7);
		amountOfReferenceTransactions = line.substring(8, 18);
		numberofReferenceCorr = line.substring(18, 24);
		amountOfReferenceCorr = line.substring(24, 35);
		numberOfFailed =  line.substring(35, 41);
		sumOfFailed = line.substring(41, 52);
	}
}
