package renterio.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.iface.Dorms;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;


import algorithm.SampleCup;

import renterio.SelectionHandler;
import renterio.main.ProgressViewer;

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

	/** "Boendetyp": from the lodging type page the user goes back to an earlier chapter. */
	@Test
	public void theLodgingTypePageLetsTheUserGoToAnotherChapter() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		final LocationPart part = openPart(s.edition, LocationPart.class);
		final boolean[] nameShown = { false };
		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				clickTile(tiles(shell), 0, 5); // "Boende"
				next(shell);
				input(shell, common.T.T("Namn:"), Text.class).setText("Vandrarhemmet");
				next(shell);
				input(shell, common.T.T("Gatuadress:"), Text.class).setText("Ullevigatan 1");
				input(shell, common.T.T("Stad:"), Text.class).setText("Borås");
				next(shell); // "Boendetyp"
				pump(500);
				Event down = new Event();
				down.button = 1;
				down.x = 95 + 40; // the second chapter, the name's
				down.y = 30;
				find(shell, ProgressViewer.class).get(0).notifyListeners(SWT.MouseDown, down);
				long end = System.currentTimeMillis() + 5000;
				while (!nameShown[0] && System.currentTimeMillis() < end) {
					pump(100);
					try {
						nameShown[0] = input(shell, common.T.T("Namn:"), Text.class).isVisible();
					} catch (AssertionError e) {
						// the name's page is not built
					}
				}
				shell.dispose();
			}
		});
		click(button(part.getContent(), common.T.T("Lägg till plats")));

		assertTrue(nameShown[0]);
	}

	/**
	 * "Salar && Rum": a dorm of more than a hundred beds and rooms (as joined dorms or a booking
	 * that adds rooms make it) is shown as it is stored, and showing it changes neither.
	 */
	@Test
	public void aDormOfMoreThanAHundredIsShownAndKept() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		Context.getContext().setCupId(s.cup.getId());
		Location area = EntityFactory.construct(LocationImpl.class, s.cup);
		area.setName("Hotellet");
		LodgingImpl lodging = EntityFactory.construct(LodgingImpl.class, LodgingTypeImpl.getByName("Skola"), s.cup);
		area.appendChild(lodging);
		Dorms d = EntityFactory.construct(DormsImpl.class, lodging, s.edition);
		d.addAllDays(s.edition);
		d.setName("Sal");
		d.setSize(150);
		d.setDorms(120);
		Shell shell = new Shell(display());
		try {
			LodgingDormTable table = new LodgingDormTable(shell, SWT.NONE);
			table.setSelectionHandler(new SelectionHandler(s.edition, s.subCup), null);
			table.setLocation(area);
			List<Spinner> spinners = find(table, Spinner.class);
			assertEquals(150, spinners.get(0).getSelection());
			assertEquals(120, spinners.get(1).getSelection());
			Dorms stored = EntityFactory.reload(d);
			assertEquals(150, stored.getSize());
			assertEquals(120, stored.getDorms());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * "Beskrivning": after a place with a description, a place of no kind used in this edition (a
	 * pitch without its arena this year) shows its own description, and what is written there is
	 * saved as its own.
	 */
	@Test
	public void theDescriptionFollowsThePlaceShown() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		Context.getContext().setCupId(s.cup.getId());
		Location office = EntityFactory.construct(LocationImpl.class, s.cup);
		office.support(Capability.Feature.Miscellaneous);
		office.setName("Kansliet");
		new EntityDescriptionWrapper(office).setDescription(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo, "Vid entrén",
				s.cup.getDefaultLanguage());
		Location pitch = EntityFactory.construct(LocationImpl.class, s.cup);
		pitch.support(Capability.Feature.Arena);
		pitch.setName("Gamla planen");
		Shell shell = new Shell(display());
		shell.setLayout(new FillLayout());
		try {
			final LocationDescriptionControl control = new LocationDescriptionControl(shell, SWT.NONE);
			control.setSelectionHandler(new SelectionHandler(s.edition, s.subCup), null);
			control.setLocation(office);
			pumpUntil(() -> shown(control).contains("Vid entrén"), 30000);
			control.setLocation(pitch);
			assertFalse(shown(control).contains("Vid entrén"));

			StyledText text = find(control, StyledText.class).get(0);
			text.setText("Stängd i år");
			text.notifyListeners(SWT.FocusOut, new Event());
			assertTrue(new EntityDescriptionWrapper(pitch).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo)
					.containsValue("Stängd i år"));
			assertFalse(new EntityDescriptionWrapper(office).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo)
					.containsValue("Stängd i år"));
		} finally {
			shell.dispose();
		}
	}

	/** The texts of the description's language tabs. */
	private static List<String> shown(LocationDescriptionControl control) {
		List<String> texts = new ArrayList<String>();
		for (StyledText t : find(control, StyledText.class))
			texts.add(t.getText());
		return texts;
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
