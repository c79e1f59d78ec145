package common.bg.kid.record;

/**
 * Slutt for hele fila. Inneholder ingen verdier for oss.
 */
public class FileEndKidRecord extends KidRecord {
	/**
	 * The line is ignored; this record only marks the end of the file.
	 */
	public FileEndKidRecord(String line) {}
}
