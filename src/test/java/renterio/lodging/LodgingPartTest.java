package renterio.lodging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static renterio.ClientFixture.*;

import common.Util;

import java.util.Arrays;
import java.util.HashSet;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.DormsImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import algorithm.SampleCup;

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
	}
}
