package renterio.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;
import common.tree.TreeNode;

import java.io.File;
import java.nio.file.Files;

import modules.cup.iface.Conference;
import modules.cup.iface.Match;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.result.ResultProgramPart;
import renterio.schedulenew.search.ArenaResult;

/**
 * Printing from the client (job 30): the result tab's "Skriv ut matcher" opens the print wizard on
 * the matches of the number typed; its first template is previewed on the wizard's preview page
 * and, as a PDF file, written by the wizard's finish to the file chosen in the save dialog.
 */
public class PrintWizardTest {

	@Test
	public void theMatchesOfANumberArePreviewedAndPrintedToPdfFromTheResultTab() throws Exception {
		SampleCup s = scheduledSampleCup();
		loginAsGod();
		ResultProgramPart part = openPart(s.edition, ResultProgramPart.class);
		final String nr = ((Conference) s.category.getDivisions().get(0)).getMatches().get(0).getMatchNumber().getMatchNr();
		input(part.getContent(), T.T("Matchnr:"), Text.class).setText(nr);
		pump(500);

		final File preview = new File("fop.preview.xml");
		preview.delete();
		final File pdf = new File(Files.createTempDirectory("print").toFile(), "matcher.pdf");
		later(() -> {
			try {
				next(activeShell()); // the template, to its preview
				final Shell wizard = activeShell();
				pumpUntil(() -> pages(wizard) > 0, 60000);
				assertTrue(read(preview).contains(nr));
				click(button(wizard, T.T("Skriv ut som PDF-fil")));
				saveOnceAsked(pdf);
				next(wizard); // finish: the save dialog, then the PDF
			} catch (Exception e) {
				throw new AssertionError("the print wizard failed", e);
			}
		});
		click(button(part.getContent(), T.T("Skriv ut matcher")));

		assertTrue("no PDF written", pdf.exists());
		byte[] written = Files.readAllBytes(pdf.toPath());
		assertTrue(new String(written, 0, 5, "ISO-8859-1").equals("%PDF-") && written.length > 1000);
		assertTrue(read(new File("fop.success.xml")).contains(nr));
	}

	/**
	 * An arena found in the schedule's search, printed for a day on which no match is played on it,
	 * gives a report of no matches under the result's title.
	 */
	@Test
	public void anArenaWithoutMatchesOnTheDayPrintsAnEmptyReport() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		ArenaResult arena = new ArenaResult(s.arenas.get(0), s.edition, s.subCup);
		arena.setEditionDay(s.edition.getPlayDays().get(1));
		TreeNode matches = arena.getPrintReport().build().getNodes("Matches").get(0);
		assertEquals(arena.getLabel(), matches.getAttribute("title"));
		assertTrue(matches.getNodes("Match").isEmpty());
	}

	/** The number of pages the preview page shows, "(n)" beside its arrows. */
	private static int pages(Shell wizard) {
		for (CLabel l : find(wizard, CLabel.class))
			if (l.isVisible() && l.getText() != null && l.getText().matches("\\(\\d+\\)"))
				return Integer.parseInt(l.getText().replaceAll("\\D", ""));
		return 0;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Answers the save dialog that the wizard's finish opens, as a user does: GTK's file chooser, run
	 * by SWT in a loop of its own, gets the file's folder and name, and Save.
	 */
	private static void saveOnceAsked(final File file) {
		display().timerExec(300, new Runnable() {
			private boolean answered;

			@Override
			public void run() {
				boolean open = false;
				long toplevels = GTK.gtk_window_list_toplevels();
				try {
					for (long l = toplevels; l != 0; l = OS.g_list_next(l)) {
						long window = OS.g_list_data(l);
						if (GTK.gtk_widget_get_visible(window) && "GtkFileChooserDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))) {
							if (!answered) {
								GTK3.gtk_file_chooser_set_current_folder_uri(window, Converter.wcsToMbcs(file.getParentFile().toPath().toUri().toString(), true));
								GTK.gtk_file_chooser_set_current_name(window, Converter.wcsToMbcs(file.getName(), true));
							}
							// While the chooser still loads the folder it drops a Save, so Save is
							// given again until the chooser closes.
							OS.g_signal_emit_by_name(window, OS.response, GTK.GTK_RESPONSE_ACCEPT);
							answered = open = true;
						}
					}
				} finally {
					OS.g_list_free(toplevels);
				}
				if (open || !answered)
					display().timerExec(300, this);
			}
		});
	}
}
