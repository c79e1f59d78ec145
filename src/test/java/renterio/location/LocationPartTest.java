package renterio.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import java.util.List;

import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;


import algorithm.SampleCup;

/**
 * The tab "Platser": "Lägg till plats" runs CreateLocationWizard, and the new place with its arena
 * is stored in the edition, with the coordinates of its address, and listed in the part.
 */
public class LocationPartTest {

	@Test
	public void anArenaAddedThroughTheWizardIsStoredAndListed() throws Exception {
		final SampleCup s = sampleCup();
		loginAsGod();
		final LocationPart part = openPart(s.edition, LocationPart.class);
		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				clickTile(tiles(shell), 1, 5); // "Spelplats"
				next(shell);
				input(shell, common.T.T("Namn:"), Text.class).setText("Stadion");
				next(shell);
				input(shell, common.T.T("Gatuadress:"), Text.class).setText("Ullevigatan 1");
				input(shell, common.T.T("Stad:"), Text.class).setText("Borås");
				next(shell);
				click(button(shell, IDialogConstants.FINISH_LABEL));
			}
		});
		click(button(part.getContent(), common.T.T("Lägg till plats")));

		pumpUntil(() -> stadion(part) != null, 30000);
		Location stadion = stadion(part);
		List<Location> children = stadion.getChildren();
		assertEquals(1, children.size());
		assertTrue(children.get(0) instanceof Arena);
		EditionLocationWrapper elw = new EditionLocationWrapper(s.edition);
		assertTrue(elw.hasLocation(stadion));
		assertTrue(elw.hasLocation(children.get(0)));
		assertEquals(s.subCup.getSport().getArenaSize(), ((Arena) children.get(0)).getSupportedSizes().get(0));
		// geocoded at the city it names
		EntityAddressWrapper address = new EntityAddressWrapper(stadion);
		assertEquals(57.721, address.getLatitude(), 0.01);
		assertEquals(12.940, address.getLongitude(), 0.01);
	}

	/** The place named Stadion as the part's table lists it, or null. */
	private static Location stadion(LocationPart part) {
		if (part.locations.getControl().isDisposed())
			return null; // the part is building its table anew
		for (int i = 0; part.locations.getElementAt(i) != null; i++) {
			Location l = (Location) part.locations.getElementAt(i);
			if ("Stadion".equals(l.getName().get("name")))
				return l;
		}
		return null;
	}
}
