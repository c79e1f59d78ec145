package common.bg.bgmax;

/**
 * One 80-character record line of a BgMax file. The first two characters are the transaction code
 * (01 start, 05 opening, 20-29 payment and its extra records, 15 deposit, 70 end).
 */
public class BgRecord {
	public static final int LENGTH = 80;

	public final String code;
	private final String line;

	public BgRecord(String line) {
		// Trailing blanks may have been dropped by an editor or a transfer, so the line is padded
		// back to the fixed record length.
		StringBuilder sb = new StringBuilder(line);
		while (sb.length() < LENGTH) sb.append(' ');
		this.line = sb.toString();
		this.code = this.line.substring(0, 2);
	}

	/**
	 * The field at positions from-to (1-based, inclusive) as in the format description, trimmed.
	 */
	public String field(int from, int to) {
		return line.substring(from - 1, to).trim();
	}

	/**
	 * A numeric field; blank counts as 0.
	 */
	public long number(int from, int to) {
		String s = field(from, to);
		return s.isEmpty() ? 0 : Long.parseLong(s);
	}

	public String getLine() {
		return line;
	}
}
