package renterio.print;

import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.Conference;
import modules.cup.iface.Match;

import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.result.ResultProgramPart;

/**
 * Printing from the client (job 30): the result tab's "Skriv ut matcher" opens the print wizard on
 * the matches of the number typed; its first template, previewed and printed as a PDF file, is
 * written through XSLT and FOP. The file dialog is cancelled, so the wizard writes a temporary
 * file.
 */
public class PrintWizardTest {

	@Test
	public void theMatchesOfANumberArePrintedToPdfFromTheResultTab() throws Exception {
		SampleCup s = scheduledSampleCup();
		loginAsGod();
		ResultProgramPart part = openPart(s.edition, ResultProgramPart.class);
		final Match match = ((Conference) s.category.getDivisions().get(0)).getMatches().get(0);
		input(part.getContent(), T.T("Matchnr:"), Text.class).setText(match.getMatchNumber().getMatchNr());
		pump(500);

		Set<File> before = pdfs();
		later(() -> {
			next(activeShell()); // the template, to its preview
			click(button(activeShell(), T.T("Skriv ut som PDF-fil")));
			escapeLater();
			next(activeShell()); // finish: the file dialog, then the PDF
		});
		click(button(part.getContent(), T.T("Skriv ut matcher")));

		Set<File> printed = pdfs();
		printed.removeAll(before);
		assertTrue("no PDF written", printed.size() == 1);
		File file = printed.iterator().next();
		byte[] pdf = Files.readAllBytes(file.toPath());
		file.delete();
		assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-") && pdf.length > 1000);
		assertTrue(new String(Files.readAllBytes(new File("fop.success.xml").toPath()), "UTF-8").contains(match.getMatchNumber().getMatchNr()));
	}

	private static Set<File> pdfs() {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("print") && name.endsWith(".pdf"));
		return new HashSet<File>(Arrays.asList(files));
	}

	/**
	 * Presses Escape in the file dialog once it shows, from outside the display's thread, and again
	 * every few seconds until the PDF is written (a key pressed before the dialog had the focus is
	 * lost).
	 */
	private static void escapeLater() {
		final Set<File> before = pdfs();
		new Thread(() -> {
			try {
				Robot robot = new Robot();
				for (int i = 0; i < 20 && pdfs().equals(before); i++) {
					Thread.sleep(3000);
					if (!pdfs().equals(before))
						break;
					robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2);
					robot.keyPress(KeyEvent.VK_ESCAPE);
					robot.keyRelease(KeyEvent.VK_ESCAPE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
