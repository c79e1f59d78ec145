package common.bg.kid.record;

/**
 * Transaksjonssett slutt. Inneholder ingen verdier for oss.
 */
public class EndKidRecord extends KidRecord {
	/**
	 * The line is ignored; this record only marks where a set ends.
	 */
	public EndKidRecord(String line) {}
}
