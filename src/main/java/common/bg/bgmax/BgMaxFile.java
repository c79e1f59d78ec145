/*
 * Parses a BgMax file line by line into deposit sets and writes them back. readFromFile keeps the
 * start (01) and end (70) records apart and groups everything between an opening (05) and a
 * deposit (15) record into one BgMaxDeposit. Payments (20, 21) become receipts, and the other
 * codes attach to the latest receipt. writeToFile writes the start record, each set's lines, then
 * the end record.
 */
package common.bg.bgmax;

import common.bg.bgmax.impl.BgMaxDeposit;
import common.bg.bgmax.impl.BgMaxReceipt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bankgirot's BgMax payment file: fixed-width records of 80 characters. A start record (01), then
 * per deposit an opening record (05), payments (20, 21) each followed by their extra records
 * (22-29), and a deposit record (15); an end record (70) closes the file.
 */
public class BgMaxFile extends BgFile implements BgRecordFactory {
	private BgRecord start, end;
	private final List<BgSet> sets = new ArrayList<BgSet>();

	@Override
	public BgRecord parseRecord(String line) throws BgParseException {
		// Only the first two characters are checked: "22…" passes through 2[0-9], while "99…" or a
		// one-character line is rejected.
		if (line.length() < 2 || !line.substring(0, 2).matches("01|05|15|2[0-9]|70")) {
			throw new BgParseException("Unknown record: " + line);
		}
		return new BgRecord(line);
	}

	@Override
	public void readFromFile(File file, Charset cs) throws IOException, BgParseException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
		try {
			BgMaxDeposit deposit = null;
			BgMaxReceipt receipt = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines, such as a trailing empty line, are skipped rather than rejected.
				if (line.trim().isEmpty()) continue;
				BgRecord r = parseRecord(line);
				if (r.code.equals("01")) {
					start = r;
				} else if (r.code.equals("70")) {
					end = r;
				} else if (r.code.equals("05")) {
					// A new opening record also drops the current receipt, so extra records cannot
					// attach to a payment of an earlier deposit.
					deposit = new BgMaxDeposit(r);
					receipt = null;
				} else if (deposit == null) {
					throw new BgParseException("Record outside a deposit: " + line);
				} else if (r.code.equals("15")) {
					// Positions 38-45 date every receipt added so far; the set joins sets only
					// once it is closed.
					deposit.setDeposit(r, parseDate(r.field(38, 45), "yyyyMMdd"));
					sets.add(deposit);
					deposit = null;
				} else if (r.code.equals("20") || r.code.equals("21")) {
					receipt = new BgMaxReceipt(r);
					deposit.addTransaction(receipt);
				} else if (receipt == null) {
					throw new BgParseException("Record before its payment: " + line);
				} else {
					receipt.addRecord(r);
				}
			}
			// An opening record with no deposit record at the end of the file fails the whole
			// read, and lastFile is set only after a successful read.
			if (deposit != null) throw new BgParseException("Deposit without a deposit record");
			lastFile = file;
		} catch (NumberFormatException e) {
			throw new BgParseException(e);
		} finally {
			reader.close();
		}
	}

	private static Date parseDate(String s, String format) throws BgParseException {
		try {
			return new SimpleDateFormat(format).parse(s);
		} catch (ParseException e) {
			throw new BgParseException(e);
		}
	}

	@Override
	public void writeToFile(File file, Charset cs) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(file), cs);
		try {
			// Each set's toRecordString also joins its lines with \n, so the output has one record
			// per line.
			if (start != null) w.write(start.getLine() + "\n");
			for (BgSet set : sets) {
				w.write(set.toRecordString() + "\n");
			}
			if (end != null) w.write(end.getLine() + "\n");
			lastFile = file;
		} finally {
			w.close();
		}
	}

	/**
	 * The time stamp of the start record, or null before a file is read.
	 */
	@Override
	public Date getFileDate() {
		if (start == null) return null;
		try {
			// Positions 25-38 hold the time stamp; if it cannot be parsed, the method returns null
			// rather than throwing.
			return parseDate(start.field(25, 38), "yyyyMMddHHmmss");
		} catch (BgParseException e) {
			return null;
		}
	}

	@Override
	public List<BgSet> getRecords() {
		// The live list is returned, so callers' changes alter what writeToFile writes.
		return sets;
	}
}
