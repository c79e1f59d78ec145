package common.bg.fin;

/**
 * FIN Batch transaction record
 *
 */
public class BgFINBatchTransaction implements java.io.Serializable {
	/** The batch this transaction belongs to */
	private transient BgFINBatch batch;
	
	public String recordCode;
	public String invoicersAccountNumber;
	public String entryDate;
	public String paymentDate;
	public String filingCode;
	public String referenceNumber;
	public String payersName;
	public String currencyCode;
	public String sourceOfName;
	public String amount;
	public String correctionCode;
	public String methodOfTransfer;
	public String feedbackCode;
	
	/**
	 * The columns are fixed, and lines shorter than 90 characters throw
	 * StringIndexOutOfBoundsException. All fields stay raw strings, and CMFINTransaction converts
	 * them.
	 */
	public BgFINBatchTransaction(String line, BgFINBatch batch) {
		this.batch = batch;
		recordCode = line.substring(0, 1);
		invoicersAccountNumber = line.substring(1, 15);
		entryDate = line.substring(15, 21);
		paymentDate = line.substring(21, 27);
		filingCode = line.substring(27, 43);
		referenceNumber = line.substring(43, 63);
		// Strips zero padding, so "00012345" becomes "12345". An all-zero reference becomes an
		// empty string.
		referenceNumber = referenceNumber.replaceFirst("^0+", "");
		payersName = line.substring(63, 75);
		currencyCode = line.substring(75, 76);
		sourceOfName = line.substring(76, 77);
		amount = line.substring(77, 87);
		correctionCode = line.substring(87, 88);
		methodOfTransfer = line.substring(88, 89);
		feedbackCode = line.substring(89, 90);
	}
}
