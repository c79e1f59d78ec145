package renterio.lodging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import common.Util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingEntityImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import algorithm.SampleCup;

import renterio.DropdownCountViewer;

/**
 * The tab "Boende": "Tillsätt enligt vald boendeplats" lodges each team's club in the lodging the
 * team chose, for the stay it booked.
 */
public class LodgingPartTest {

	@Test
	public void theTeamsAreLodgedWhereTheyChose() throws Exception {
		final SampleCup s = sampleCup();
		loginAsGod();
		s.cup.addModule(Cup.Modules.lodging);
		// the booked stay: the alternative's first to last day, as the settings dialog saves it
		for (LodgingAlternative alternative : LodgingAlternativeImpl.get(s.edition)) {
			alternative.setMayChooseLodging(true);
			alternative.setStartDay(s.edition.getEditionDays().get(0));
			alternative.setEndDay(Util.last(s.edition.getEditionDays()));
		}
		// a dorm, as the location wizard gives a new lodging
		for (Lodging lodging : s.lodgings) {
			Dorms d = EntityFactory.construct(DormsImpl.class, lodging, s.edition);
			d.addAllDays(s.edition);
			d.setName("Sal");
			d.setSize(100);
			d.setDorms(1);
		}

		final LodgingPart part = openPart(s.edition, LodgingPart.class);
		pumpUntil(() -> find(part.getContent(), Table.class).stream().anyMatch(t -> t.getItemCount() == s.teams.size()), 30000);
		click(button(part.getContent(), common.T.T("Tillsätt enligt vald boendeplats")));

		// the teams chose the lodgings in turn, every other one the first
		final Lodging first = s.lodgings.get(0);
		pumpUntil(() -> first.getTeams(s.edition).size() == 3, 30000); // the lodging runs in the background
		assertEquals(new HashSet<Object>(Arrays.asList(s.teams.get(0), s.teams.get(2), s.teams.get(4))), new HashSet<Object>(first.getTeams(s.edition)));
		assertFalse(first.getStays(s.edition).isEmpty());

		// the lodging opened: each club shows its teams of the boys' class under the boys, none
		// under the girls
		Field combo = LodgingPart.class.getDeclaredField("controlCombo");
		combo.setAccessible(true);
		((ComboViewer) combo.get(part)).setSelection(new StructuredSelection(first));
		pumpUntil(() -> !find(part.getContent(), LodgingEntityControl.class).isEmpty(), 30000);
		for (LodgingEntityControl club : find(part.getContent(), LodgingEntityControl.class))
			pumpUntil(() -> teams(club, "girlTeams") != null && !teams(club, "girlTeams").isEnabled() && teams(club, "boyTeams").isEnabled(), 30000);
	}

	/** The count field of the club's teams viewer of the given field, once the viewer is made. */
	private static Control teams(LodgingEntityControl club, String field) {
		try {
			Field f = LodgingEntityControl.class.getDeclaredField(field);
			f.setAccessible(true);
			DropdownCountViewer viewer = (DropdownCountViewer) f.get(club);
			return viewer == null ? null : viewer.getControl();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * "Slå ihop" in the lodging's dorm table: alike dorms become one, and each room of the joined
	 * dorm keeps its lodgers as a room after the kept dorm's own.
	 */
	@Test
	public void joinedDormsKeepTheLodgersOfEachRoom() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		LodgingImpl lodging = EntityFactory.construct(LodgingImpl.class, LodgingTypeImpl.getByName("Skola"), s.cup);
		// the dorms come smallest and newest first, so the second one is kept
		Dorms joined = EntityFactory.construct(DormsImpl.class, lodging, s.edition);
		joined.setName("Rum");
		joined.setDorms(2);
		Dorms kept = EntityFactory.construct(DormsImpl.class, lodging, s.edition);
		kept.setName("Rum");
		kept.setDorms(1);
		Team a = s.teams.get(1), b = s.teams.get(3);
		joined.lodge(LodgingEntityImpl.getLodgingEntitiesByTeam(a).get(0), a, 1);
		joined.lodge(LodgingEntityImpl.getLodgingEntitiesByTeam(b).get(0), b, 2);

		lodging.joinDorms(s.edition);
		assertEquals(Arrays.asList(kept), lodging.getDorms(s.edition));
		Dorms d = lodging.getDorms(s.edition).get(0);
		assertEquals(3, d.getDorms());
		assertTrue(d.getLodgers().get(1).isEmpty());
		assertEquals(a, d.getLodgers().get(2).get(0).getSecond());
		assertEquals(1, d.getLodgers().get(2).size());
		assertEquals(b, d.getLodgers().get(3).get(0).getSecond());
	}
}
