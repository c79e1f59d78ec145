/*
 * Chooses a record class for one line from its fixed-position code: the first two characters must
 * be NY, and characters 2 to 8 select the record type.
 */
package common.bg.kid;

import common.bg.kid.record.EndKidRecord;
import common.bg.kid.record.FileEndKidRecord;
import common.bg.kid.record.FileStartKidRecord;
import common.bg.kid.record.KidRecord;
import common.bg.kid.record.StartKidRecord;
import common.bg.kid.record.TransactionLine1KidRecord;
import common.bg.kid.record.TransactionLine2KidRecord;
import common.bg.kid.record.TransactionLine3KidRecord;

/**
 * Parses a single line and returns the KID record line.
 */
public class KidRecordFactory {

	public KidRecord parseLine(String line) throws KidParseException {
		// A line shorter than eight characters throws StringIndexOutOfBoundsException from
		// substring instead of KidParseException.
		if (!line.substring(0, 2).equals("NY")) throw new KidParseException("Line did not start with NY!");

		if (line.substring(2, 8).equals("000010")) {
			return new FileStartKidRecord(line);
		} else if (line.substring(2, 8).equals("000089")) {
			return new FileEndKidRecord(line);
		} else if (line.substring(2, 8).equals("090020")) {
			return new StartKidRecord(line);
		} else if (line.substring(2, 8).equals("090088")) {
			return new EndKidRecord(line);
		} else if (line.substring(2, 8).matches("09(10|11|12|13|14|15|16|17|18|19|20|21)30")) {
			return new TransactionLine1KidRecord(line);
		} else if (line.substring(2, 8).matches("09(10|11|12|13|14|15|16|17|18|19|20|21)31")) {
			return new TransactionLine2KidRecord(line);
		} else if (line.substring(2, 8).matches("09(10|11|12|13|14|15|16|17|18|19|20|21)32")) {
			return new TransactionLine3KidRecord(line);
		}
		throw new KidParseException("Unknown line: " + line);
	}
}
