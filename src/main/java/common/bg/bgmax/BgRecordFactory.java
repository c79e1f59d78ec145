package common.bg.bgmax;

/**
 * Creates a class extending BgRecord from one record line
 */
public interface BgRecordFactory {

	/**
	 * Parses a single line. Implementations report lines they cannot parse through
	 * BgParseException.
	 */
	public BgRecord parseRecord(String line) throws BgParseException;
	
}
