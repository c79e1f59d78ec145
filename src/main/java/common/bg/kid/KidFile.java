/*
 * Reads a KID payment file line by line and turns each line into a typed record through
 * KidRecordFactory. It then rebuilds the file's structure from the flat record list. The first and
 * last records become the file start and end. The records between are grouped into KidSet objects,
 * each opened by a set-start record and closed by a set-end record, with transaction lines
 * gathered into KidTransaction objects. Results are left in the public fields start, end and sets.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A-nivå KID-instans<br/>
 * Representerer en KID fil.
 */
public class KidFile {
	public FileStartKidRecord start;
	public FileEndKidRecord end;

	/**
	 * Transaksjonssett - blippen under start rekorden, som er starten i fila.
	 */
	public List<KidSet> sets;

	/**
	 * Leser en OCR-I fil
	 */
	public void readFromFile(File file, Charset charset) throws KidParseException {
		// Declared outside the try so the finally block can close the reader on every exit,
		// including a KidParseException from parseLine, which the IOException catch does not
		// intercept.
		BufferedReader reader = null;
		List<KidRecord> records = new ArrayList<KidRecord>();
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
			String line = reader.readLine();
			if (line == null) throw new KidParseException("File is empty");
			KidRecordFactory factory = new KidRecordFactory();
			while (line != null) {
				records.add(factory.parseLine(line));
				line = reader.readLine();
			}
		} catch (IOException e) {
			throw new KidParseException(e);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The first record must be a file start and the last a file end, otherwise these casts
		// throw ClassCastException.
		start = (FileStartKidRecord) records.get(0);
		end = (FileEndKidRecord) records.get(records.size() - 1);
		sets = new ArrayList<KidSet>();

		List<KidTransaction> transactions = new ArrayList<KidTransaction>();
		StartKidRecord currentStart = null; // hvis vi ikke har startet enda
		TransactionLine1KidRecord line1 = null;
		TransactionLine2KidRecord line2 = null;
		TransactionLine3KidRecord line3 = null;
		for (KidRecord record : records.subList(1, records.size() - 1)) { // ikke start og slutt
			// When no set is open, the record is cast to StartKidRecord, so any other kind of
			// record here throws ClassCastException.
			if (currentStart == null) {
				// vi har ikke en aktiv blipp
				currentStart = (StartKidRecord) record;
			} else if (record instanceof EndKidRecord) {
				// vi er på slutten av dette settet
				if (line1 != null) {
					// siste transaksjon
					transactions.add(new KidTransaction(line1, line2, line3));
				}
				sets.add(new KidSet(transactions, currentStart, (EndKidRecord) record));
				currentStart = null;
				line1 = null;
				line2 = null;
				line3 = null;
				// KidSet copies the list into its own array, so clearing and reusing the list
				// leaves the stored set intact.
				transactions.clear();
			} else if (record instanceof TransactionLine1KidRecord) {
				// start på en ny transakjson
				if (line1 != null) {
					// vi hadde en gammel transaksjon
					// lukk denne nå
					transactions.add(new KidTransaction(line1, line2, line3));
					line2 = null;
					line3 = null;
				}
				line1 = (TransactionLine1KidRecord) record;
			} else if (record instanceof TransactionLine2KidRecord) {
				line2 = (TransactionLine2KidRecord) record;
			} else if (record instanceof TransactionLine3KidRecord) {
				line3 = (TransactionLine3KidRecord) record;
			}
		}
	}

	public static void main(String[] args) {
		KidFile kid = new KidFile();
		try {
			kid.readFromFile(new File("OCR0001_DAT.BK1"), Charset.forName("Windows-1252"));
		} catch (KidParseException e) {
			e.printStackTrace();
		}
		System.err.println(kid.toString());
	}
}
