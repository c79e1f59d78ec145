package modules.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.server.TestServer;
import common.tree.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;

import modules.EntityFactory;
import modules.common.impl.LanguageImpl;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Prints reports the way the print wizard does: a PrintReport with its list of templates, one of
 * them selected, filled with the print data that the wrappers build, and written by
 * ReportPDFPrinter (XSLT template, then templates/print_template.xslt, then FOP). The XSL-FO that
 * FOP read is kept by the printer in fop.success.xml.
 */
public class PrintReportTest {

	@BeforeClass
	public static void connect() throws Exception {
		TestServer.connect();
		// A template falls back to Swedish when the context has no language.
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			if (!c.createStatement().executeQuery("SELECT 1 FROM public.languages WHERE code = 'sv'").next()) {
				PreparedStatement create = c.prepareStatement("SELECT public.languagesCreate(0, ?, 'sv', 'Svenska')");
				create.setInt(1, EntityFactory.lookupClassId(LanguageImpl.class));
				create.executeQuery();
			}
		}
		TestServer.createUser("printer@print.test", "secret");
		assertTrue(Client.login("printer@print.test", "secret"));
	}

	@Test
	public void matchReportsShowEachMatchWithTeamsPlayersResultAndReferees() throws Exception {
		TreeNode matches = new TreeNode("Matches");
		TreeNode match = match(matches, 1, "101", "IFK Alfa", "BK Beta");
		match.setAttribute("homeResult", 2).setAttribute("awayResult", 1);
		match.addChild("Referees").addChild("Referee").setAttribute("name", "Olle Domare").setAttribute("position", "Huvuddomare");
		match.addChild("HomePlayers").addChild("Player").setAttribute("name", "Kalle Kula").setAttribute("nbr", 7);
		match(matches, 2, "102", "BK Beta", "FC Gamma").addChild("Result").addChild("Period").setAttribute("homeResult", 0).setAttribute("awayResult", 3);

		PrintReport report = new PrintReport("templates/matches.xslt", "templates/matches_referees.xslt", "templates/matchReport.xslt",
				"templates/matchReport_players.xslt", "templates/matchreport_quad.xslt");
		report.addPrintData(matches);
		assertEquals(5, report.getTemplateCount());
		report.select(template(report, "matchReport_players.xslt"));
		assertEquals("Matchprotokoll med spelare", report.getTemplate().getName());

		String fo = print(report);
		for (String text : new String[] { "IFK Alfa", "FC Gamma", "2 - 1", "0-3", "7 Kalle Kula", "Olle Domare (Huvuddomare)" })
			assertTrue(text, fo.contains(text));
	}

	@Test
	public void aDivisionPrintsItsTableAndMatches() throws Exception {
		TreeNode conference = new TreeNode("Conference").setAttribute("name", "Grupp A").setAttribute("category", "P12");
		conference.addChild("Teams").addChild("Team").setAttribute("name", "IFK Alfa");
		match(conference.addChild("Matches"), 1, "101", "IFK Alfa", "BK Beta");
		conference.addChild("ResultTable").addChild("Team").setAttribute("name", "IFK Alfa").setAttribute("rank", 1).setAttribute("points", 3);

		PrintReport report = new PrintReport("templates/divisions_mixed_referee.xslt");
		report.addPrintData(conference);

		String fo = print(report);
		for (String text : new String[] { "P12 Grupp A", "IFK Alfa - BK Beta", "Plan 1" })
			assertTrue(text, fo.contains(text));
	}

	@Test
	public void aRefereeReceiptListsTheFeesAndTheTotal() throws Exception {
		TreeNode referee = new TreeNode("Referee").setAttribute("name", "Olle").setAttribute("lastName", "Domare");
		referee.addChild("BankAccount").setAttribute("accountNr", "1234-5");
		TreeNode receipt = referee.addChild("Receipt").setAttribute("total", 450);
		receipt.addChild("Group").setAttribute("name", "Domararvode").addChild("Leaf").setAttribute("name", "P12")
				.setAttribute("count", 3).setAttribute("price", 150).setAttribute("sum", 450);

		PrintReport report = new PrintReport("templates/referee_receipt.xslt", "templates/referee_receipt_list.xslt");
		report.addPrintData(referee);

		String fo = print(report);
		for (String text : new String[] { "Olle Domare", "1234-5", "Domararvode, P12", "450" })
			assertTrue(text, fo.contains(text));
	}

	@Test
	public void aLodgingListsItsClubsPerStay() throws Exception {
		TreeNode lodging = new TreeNode("Lodging").setAttribute("name", "Skolan");
		TreeNode club = lodging.addChild("Stays").addChild("Stay").setAttribute("period", "2024-06-01 - 2024-06-03")
				.addChild("Clubs").addChild("Club").setAttribute("name", "IFK Alfa");
		club.addChild("Teams").addChild("Team").setAttribute("persons", 14);
		club.getNodes("Teams").get(0).addChild("Team").setAttribute("persons", 9);

		PrintReport report = new PrintReport("templates/lodging.xslt", "templates/lodging_per_club.xslt");
		report.addPrintData(lodging);

		String fo = print(report);
		for (String text : new String[] { "Skolan", "2024-06-01 - 2024-06-03", "IFK Alfa", ">23<" })
			assertTrue(text, fo.contains(text));
	}

	@Test
	public void aRegistrationReceiptListsFeesTotalsAndPayments() throws Exception {
		TreeNode club = new TreeNode("Club").setAttribute("name", "IFK Alfa").setAttribute("regId", 5);
		club.addChild("Payments").addChild("Payment").setAttribute("payer", "Anna Kassör").setAttribute("amount", 500);
		TreeNode receipt = club.addChild("Receipt").setAttribute("totalSum", 700);
		receipt.addChild("Group").setAttribute("name", "Anmälningsavgifter").addChild("Leaf").setAttribute("name", "P12")
				.setAttribute("count", 1).setAttribute("sum", 1200);

		PrintReport report = new PrintReport("templates/clubForm_reciept.xslt", "templates/clubForm_checkin_reciept.xslt");
		report.addPrintData(club);
		report.select(template(report, "clubForm_checkin_reciept.xslt"));

		String fo = print(report);
		for (String text : new String[] { "IFK Alfa (5)", "Anmälningsavgifter, P12", "1200", "700", "Anna Kassör" })
			assertTrue(text, fo.contains(text));
	}

	@Test
	public void aTemplateThatEnablesExcelWritesItsTableToASheet() throws Exception {
		TreeNode club = new TreeNode("Club").setAttribute("name", "IFK Alfa");
		club.addChild("Teams").addChild("Team").setAttribute("name", "P12").addChild("Players").addChild("Player")
				.setAttribute("name", "Kalle Kula").setAttribute("shirtNbr", 7);

		PrintReport report = new PrintReport("templates/clubForm_players.xslt");
		report.addPrintData(club);
		assertTrue(report.getTemplate().isXlsEnabled());

		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		new ReportExcelPrinter(xls).print(report);
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheetAt(0);
		StringBuilder text = new StringBuilder();
		for (Row row : sheet)
			for (Cell cell : row)
				text.append(cell.toString()).append('|');
		assertTrue(text.toString(), text.toString().contains("IFK Alfa|P12|7.0|Kalle Kula|"));
	}

	private static TreeNode match(TreeNode matches, int id, String nr, String home, String away) {
		return matches.addChild("Match").setAttribute("id", id).setAttribute("nr", nr).setAttribute("home", home)
				.setAttribute("away", away).setAttribute("arena", "Plan 1").setAttribute("date", "2024-06-01")
				.setAttribute("time", "10:0" + id).setAttribute("year", 2024).setAttribute("doy", 153);
	}

	private static PrintTemplate template(PrintReport report, String file) {
		for (PrintTemplate t : report.getTemplates())
			if (t.getFileName().endsWith("/" + file))
				return t;
		throw new AssertionError(file);
	}

	/**
	 * Prints the report to a PDF and returns the XSL-FO it was made from.
	 */
	private static String print(PrintReport report) throws Exception {
		Files.deleteIfExists(Paths.get("fop.success.xml"));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		new ReportPDFPrinter(pdf).print(report);
		String text = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-") && text.trim().endsWith("%%EOF"));
		return new String(Files.readAllBytes(Paths.get("fop.success.xml")), StandardCharsets.UTF_8);
	}
}
