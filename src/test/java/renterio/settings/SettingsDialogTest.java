package renterio.settings;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import algorithm.SampleCup;
import renterio.ImageButton;
import renterio.main.ProgramPart;

/**
 * The main window's "Inställningar": SettingsDialog on the edition, where a setting changed and
 * saved with "Spara alla ändringar" is stored.
 */
public class SettingsDialogTest {

	@Test
	public void aSettingChangedInTheDialogIsSaved() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		ProgramPart part = openPart(s.edition, ProgramPart.class);
		later(new Runnable() {
			@Override
			public void run() {
				Shell dialog = activeShell();
				input(dialog, common.T.T("SMS-avsändare:"), Text.class).setText("Algocupen");
				final Button save = button(dialog, common.T.T("   Spara alla ändringar   "));
				pumpUntil(() -> save.isEnabled(), 10000);
				save.setFocus(); // as a click gives it
				click(save);
			}
		});
		for (ImageButton b : find(part.getContent().getShell(), ImageButton.class)) {
			if (common.T.T("Inställningar").equals(b.getToolTipText())) {
				Event up = new Event();
				up.x = 1;
				up.y = 1;
				b.notifyListeners(SWT.MouseUp, up);
			}
		}

		Cup cup = CupImpl.SQL.getEntity(s.cup.getId());
		assertEquals("Algocupen", cup.getSMSName());
	}
}
