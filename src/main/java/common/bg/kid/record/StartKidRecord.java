/*
 * Reads a set-start line's fields from fixed columns, so the line needs at least 35 characters.
 */
package common.bg.kid.record;

/**
 * Starter på et nytt KID-sett.
 */
public class StartKidRecord extends KidRecord {
	public final String contractId;
	public final String id;
	public final String account;

	public StartKidRecord(String line) {
		contractId = line.substring(8, 17);
		id = line.substring(17, 24);
		account = line.substring(24, 35);
	}
}
