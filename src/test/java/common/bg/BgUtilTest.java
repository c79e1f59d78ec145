/*
 * Builds BgMax payment files line by line in a temporary folder, reads them back with
 * BgUtil.readFile, and checks both the transactions it yields and the record orders it rejects.
 * rec and pad lay out the fixed-width fields, write saves the lines, and START and OPENING are the
 * leading records both tests share.
 */
package common.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.bg.bgmax.BgParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BgUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the fields and pads with spaces up to 80 characters, the width of one record; input
	 * already 80 or longer is returned unchanged.
	 */
	private static String rec(String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) sb.append(f);
		while (sb.length() < 80) sb.append(' ');
		return sb.toString();
	}

	/**
	 * Right-pads with spaces to n characters so a short value fills its whole field, e.g. "BGMAX"
	 * becomes 20 characters.
	 */
	private static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) sb.append(' ');
		return sb.toString();
	}

	private File write(String... lines) throws IOException {
		File f = tmp.newFile();
		// Files.write encodes in Windows-1252 and ends every line, the last one included, with the
		// platform line separator.
		Files.write(f.toPath(), Arrays.asList(lines), Charset.forName("Windows-1252"));
		return f;
	}

	private static final String START = rec("01", pad("BGMAX", 20), "01", "20240115083000123456", "P");
	private static final String OPENING = rec("05", "0050501055", "0000000000", "SEK");

	@Test
	public void readsBgMaxPaymentsWithDepositDateAndAccount() throws Exception {
		File f = write(START, OPENING,
				rec("20", "0009912346", pad("9912345", 25), "000000000000150050", "2", "1", "000000000017", "0"),
				rec("26", pad("Kalmar FF", 35)),
				rec("27", pad("Storgatan 1", 35), "39231    "),
				rec("21", "0009912346", pad("9912399", 25), "000000000000020000", "2", "1", "000000000018", "0", "1"),
				rec("15", pad("12345678901", 35), "20240115", "00001", "000000000000130050", "SEK", "00000002", " "),
				rec("70", "00000001", "00000001", "00000000", "00000001"));

		CMBgFile file = BgUtil.readFile(f.getPath());
		assertEquals(BgUtil.BGFileType.BGMAX, file.type);
		List<CMBgTransaction> ts = file.getTransactions();
		assertEquals(2, ts.size());

		CMBgTransaction t = ts.get(0);
		assertEquals("9912345", t.getReference());
		// The 18-digit amount field 000000000000150050 is read as 150050 hundredths, which gives
		// 1500.50.
		assertEquals(1500.50, t.getAmount(), 0.001);
		assertEquals("Kalmar FF", t.getName());
		assertEquals("000000000017", t.getId());
		// The account comes from the opening record's field 0050501055, read without its leading
		// zeros.
		assertEquals("50501055", t.getRecipientAccount());
		assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format(t.getDate()));

		// A deduction takes money from the deposit.
		assertEquals(-200.0, ts.get(1).getAmount(), 0.001);
		// The 21 record's amount 000000000000020000 is 200.00, and its reference is read from the
		// same place as in a 20 record.
		assertEquals("9912399", ts.get(1).getReference());
	}

	@Test
	public void rejectsRecordsOutsideTheirPlace() throws Exception {
		String payment = rec("20", "0009912346", pad("9912345", 25), "000000000000150050", "2", "1", "000000000017", "0");
		String[][] files = {
				{ START, payment },                                // payment before any opening record
				{ START, OPENING, rec("26", pad("Kalmar FF", 35)) }, // name before its payment
				{ START, OPENING, rec("99", "x") },                 // unknown transaction code
				{ START, OPENING, payment },                       // deposit never closed
		};
		for (String[] lines : files) {
			try {
				BgUtil.readFile(write(lines).getPath());
				// fail throws an AssertionError, which the catch below does not take, so any file
				// that parses ends the test; the message names that file's last record.
				fail("no BgParseException for " + lines[lines.length - 1]);
			} catch (BgParseException e) {
				// expected
			}
		}
	}
}
