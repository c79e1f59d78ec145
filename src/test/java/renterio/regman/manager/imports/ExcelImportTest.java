package renterio.regman.manager.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.imports.ParserListener;
import common.imports.XLSParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.StandardForm;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import renterio.dialog.ProgressDialog;
import renterio.regman.manager.RegmanClient;
import renterio.regman.manager.RegistrationsPart;

/**
 * Importing teams and then their players from Excel files (job 15), as the actions "Importera
 * lag" and "Importera spelare" of the team registrations run the chosen file: the columns are
 * picked in the column dialog, a class that the cup does not know is chosen in the class dialog,
 * and the teams, then the players, are registered on the form.
 */
public class ExcelImportTest {

	@Test
	public void teamsAndThenTheirPlayersAreImported() throws Exception {
		SampleCup s = RegmanClient.cup(3);
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			client.always(T.T("Välj kolumner"), () -> answerColumns(client.window(T.T("Välj kolumner"))));
			final List<String> asked = new ArrayList<String>();
			client.always(T.T("Välj klass"), () -> {
				Shell dialog = client.window(T.T("Välj klass"));
				// the classes' names load in the background
				if (!java.util.Arrays.asList(RegmanClient.all(dialog, Combo.class).get(0).getItems()).contains("Pojkar 12"))
					return;
				asked.add(RegmanClient.all(dialog, org.eclipse.swt.custom.CLabel.class).get(1).getText());
				RegmanClient.choose(dialog, T.T("Välj klass:"), "Pojkar 12");
				client.click("OK");
			});

			importFile(client, workbook(new String[][] {
					{ "Klubbnamn", "Land", "Klubbstad", "Lag-ID", "Klass", "Ledarnamn", "Ledar-Epost" },
					{ "Excel IF", "se", "Lund", "L1", "P12", "Eva Excel", "eva@excel.test" },
					{ "Tabell BK", "se", "Malmö", "L2", "Pojkar tolv", "Tor Tabell", "tor@tabell.test" } }),
					new ImportTeamsParserListenerImpl(s.edition, s.subCup, (StandardForm) s.form));
			assertEquals(1, asked.size());
			assertEquals("Pojkar tolv", asked.get(0));

			importFile(client, workbook(new String[][] {
					{ "Lag-ID", "Spelarens namn", "Spelarens tröjnr" },
					{ "L1", "Anna Andersson", "7" },
					{ "L1", "Bo Berg", "9" },
					{ "L2", "Cia Ceder", "1" } }),
					new ImportTeamPlayersParserListenerImpl(s.edition, s.subCup, s.form));

			RegClubPostWrapper excel = ImportTeamsParserListenerImpl.getRegClubPostWrapper("L1", s.form);
			RegClubPostWrapper tabell = ImportTeamsParserListenerImpl.getRegClubPostWrapper("L2", s.form);
			assertEquals("Excel IF", excel.getNameString());
			assertEquals("eva@excel.test", excel.getContactEmail());
			assertEquals("Tabell BK", tabell.getNameString());
			TeamSubPostWrapper team = excel.getTeams().without("removed").get(0);
			assertEquals(s.category.getCategory(), team.getCategory());
			assertTrue(team.isManifested());
			assertEquals(2, team.getPlayers().size());
			assertEquals(1, tabell.getTeams().without("removed").get(0).getPlayers().size());
			assertNull(ImportTeamsParserListenerImpl.getRegClubPostWrapper("L3", s.form));
		} finally {
			client.close();
		}
	}

	/**
	 * Runs the file through the parser as the import actions do: in a progress dialog, the
	 * questions of the import answered as they come.
	 */
	private static void importFile(RegmanClient client, final File file, final ParserListener listener) throws Exception {
		final boolean[] done = new boolean[1];
		final Exception[] failure = new Exception[1];
		final ProgressDialog pd = new ProgressDialog(new LocalTask() {
			@Override
			public void run(ProgressListener pl) {
				try {
					new XLSParser().parse(file.getPath(), listener, pl);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		pd.open();
		pd.runAsync(new ProgressDialog.ProgressDialogListener() {
			@Override
			public void taskFinished(LocalTask task) {
				pd.close();
				done[0] = true;
			}
		});
		client.until("the import", () -> done[0]);
		if (failure[0] != null)
			throw failure[0];
	}

	/** Each field that the file has a column with its name for is read from that column. */
	private static void answerColumns(Shell dialog) {
		for (Combo combo : RegmanClient.all(dialog, Combo.class)) {
			org.eclipse.swt.widgets.Control[] siblings = combo.getParent().getChildren();
			String label = RegmanClient.text(siblings[java.util.Arrays.asList(siblings).indexOf(combo) - 1]);
			if (java.util.Arrays.asList(combo.getItems()).contains(label))
				RegmanClient.choose(dialog, label, label);
		}
		for (org.eclipse.swt.widgets.Button b : RegmanClient.all(dialog, org.eclipse.swt.widgets.Button.class))
			if (b.getText().equals("OK"))
				b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static File workbook(String[][] rows) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet("Lag");
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				row.createCell(j).setCellValue(rows[i][j]);
		}
		File file = File.createTempFile("import", ".xls");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		return file;
	}
}
