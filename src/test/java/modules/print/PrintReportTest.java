package modules.print;

import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.server.TestServer;
import common.tree.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * Prints a report to Excel the way the print wizard does when its tables are written to an Excel
 * file: a PrintReport of a template that enables it, filled with print data, written by
 * ReportExcelPrinter. The PDF path is tested through the wizard itself (renterio.print.PrintWizardTest).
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
}
