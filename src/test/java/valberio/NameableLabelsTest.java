package valberio;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.loginAsGod;

import common.context.Context;

import java.util.Arrays;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.junit.Test;

import renterio.providers.content.FormatManager;
import renterio.wizard.newcup.CreateCupWizard;

/**
 * The uploader's arena folders are labelled through the cup's arena format, for a cup made as the
 * client's "Skapa ny cup" makes it, once the format texts are written as the README's database
 * steps write them (OpenDialog's "Initiera format till cup").
 */
public class NameableLabelsTest {

	@Test
	public void theArenasOfANewCupAreLabelledByName() throws Exception {
		loginAsGod();
		FormatManager.initTranslations();
		Organizer organizer = OrganizerImpl.construct("Etikettföreningen", "802001-" + System.currentTimeMillis() % 10000, "",
				NationImpl.getByCode.getEntity("se"));
		Cup cup = new CreateCupWizard(organizer).getCup();

		// two arenas of one name at a place, which the arena format tells apart by their index
		Location area = EntityFactory.construct(LocationImpl.class, cup);
		area.support(Capability.Feature.Area);
		area.setName("Idrottsplatsen");
		LocationImpl.getEarth().appendChild(area);
		Arena[] arenas = new Arena[2];
		for (int i = 0; i < arenas.length; i++) {
			ArenaImpl arena = EntityFactory.construct(ArenaImpl.class, cup);
			arena.setName("Plan");
			area.appendChild(arena);
			arenas[i] = arena;
		}

		// as PlayDayChooser labels them, in the uploader started on the cup
		Context.getContext().setCupId(cup.getId());
		NameableLabels<Arena> labels = new NameableLabels<Arena>("<*'arena_simple'*>");
		assertEquals(Arrays.asList("Plan 1", "Plan 2"), Arrays.asList(labels.getLabel(arenas[0]), labels.getLabel(arenas[1])));
	}
}
