package renterio.cup;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import renterio.cup.overview.CategoryLotOverviewControl;
import renterio.cup.playoff.PlayoffComposite;

/**
 * The draw from the "Lotta" part: "Lotta alla klasser automatiskt" and its wizard with the
 * proposed settings.
 */
public class LotPartTest {

	/**
	 * Six teams in groups of four or three: two groups holding every team once, and a playoff
	 * ladder for the group winners and runners-up, all saved.
	 */
	@Test
	public void lottingAllClassesDrawsAndSavesTheGroupsAndThePlayoff() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		LotPart part = openPart(s.edition, LotPart.class);
		later(new Runnable() {
			public void run() {
				Shell wizard = activeShell();
				while (!wizard.isDisposed()) {
					next(wizard);
					pump(300);
				}
			}
		});
		Hyperlink lotAll = null;
		for (Hyperlink h : find(part.getContent(), Hyperlink.class))
			if (h.getText().equals(T.T("Lotta alla klasser automatiskt")) && h.isVisible())
				lotAll = h;
		lotAll.notifyListeners(SWT.MouseUp, new Event());
		pump(1000);

		assertEquals(2, s.category.getDivisions().size());
		Set<Team> drawn = new HashSet<Team>();
		for (Division d : s.category.getDivisions())
			for (BaseTeam t : ((Conference) d).getTeams())
				drawn.add((Team) t);
		assertEquals(new HashSet<Team>(s.teams), drawn);
		Playoff playoff = (Playoff) s.stage(2).getDivisions().get(0);
		// two semi-finals and the final
		assertEquals(3, playoff.getCompleteLadder().size());

		// The draw added the stage of a second playoff: its column in the overview opens its tab.
		Playoff added = (Playoff) s.stage(3).getDivisions().get(0);
		List<Stage> stages = new ArrayList<Stage>(s.edition.getStages());
		// the row's name column and free teams, then a column a stage
		Composite column = (Composite) find(part.getContent(), CategoryLotOverviewControl.class).get(0).getColumns().get(2 + stages.indexOf(added.getStage()));
		column.getChildren()[0].notifyListeners(SWT.MouseUp, new Event());
		pump(1000);
		Playoff shown = null;
		for (PlayoffComposite pc : find(part.getContent(), PlayoffComposite.class))
			if (pc.isVisible())
				shown = pc.getPlayoff();
		assertEquals(added, shown);
	}
}
