package common.bg.kid.record;

/**
 * Start av fila.
 */
public class FileStartKidRecord extends KidRecord {
	/**
	 * OCR id - 000X, og 'zA' eller eller 'CA'
	 */
	public final String id;
	/**
	 * Mottaker av denne KID-fila
	 */
	public final String receiver;

	/**
	 * The line needs at least 31 characters. id is chars 16-22 and receiver is chars 23-30.
	 */
	public FileStartKidRecord(String line) {
		id = line.substring(16, 23);
		receiver = line.substring(23, 31);
	}
}
