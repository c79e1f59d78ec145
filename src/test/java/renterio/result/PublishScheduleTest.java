package renterio.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import renterio.main.FancyMainProgramPart;
import renterio.main.overview.RefereeOverviewControl;
import renterio.schedulenew.SchedulingStatusBar;

/**
 * The tab "Publicera & mail" (job 28): the schedule's status bar configures what is published;
 * publishing the whole schedule tags the edition as the web pages read it, marks every play day
 * and stage published, and the bar says so. The referee schedule's card releases that schedule.
 */
public class PublishScheduleTest {

	@Test
	public void theScheduleIsPublishedFromItsStatusBar() throws Exception {
		SampleCup s = scheduledSampleCup();
		loginAsGod();
		FancyMainProgramPart part = openPart(s.edition, FancyMainProgramPart.class);
		pumpUntil(() -> !find(part.getContent(), SchedulingStatusBar.class).isEmpty()
				&& label(find(part.getContent(), SchedulingStatusBar.class).get(0)).equals(T.T("Schemat är inte publicerat")), 30000);
		final SchedulingStatusBar bar = find(part.getContent(), SchedulingStatusBar.class).get(0);

		later(() -> {
			Shell dialog = activeShell();
			click(button(dialog, T.T("Publicera schemat")));
			click(button(dialog, IDialogConstants.OK_LABEL));
		});
		click(button(bar, T.T("Konfigurera")));
		pumpUntil(() -> !bar.isDisposed() && label(bar).equals(T.T("Hela spelschemat är publicerat")), 30000);

		Edition edition = EditionImpl.SQL.getEntity(s.edition.getId());
		assertTrue(edition.hasStatusTag(s.subCup, Edition.EditionStatusTags.Scheduling_published));
		assertTrue(edition.hasStatusTag(s.subCup, Edition.EditionStatusTags.Lot_published));
		for (EditionDay day : edition.getPlayDays())
			assertTrue(day.isSchedulePublished());
		assertEquals(s.edition.getInitialStage().getTransition().getAllTargets().size(), s.category.getSchedulePublishedStages().size());
	}

	/**
	 * The referee schedule's card, once the assignment has started: its toggle lets the referees
	 * see their own schedule (the question to mail them answered no), beside the toggle that
	 * publishes it.
	 */
	@Test
	public void theRefereeScheduleIsReleasedFromItsCard() throws Exception {
		SampleCup s = scheduledSampleCup();
		s.cup.addModule(Cup.Modules.referee);
		s.cup.useModule(Cup.Modules.referee);
		s.edition.tagEditionStatus(s.subCup, Edition.EditionStatusTags.Lot_started);
		s.edition.tagEditionStatus(s.subCup, Edition.EditionStatusTags.Referee_Started);
		loginAsGod();
		FancyMainProgramPart part = openPart(s.edition, FancyMainProgramPart.class);
		final String release = T.T("Låt domarna se sitt eget domarschema"), publish = T.T("Publicera domartillsättning offentligt");
		pumpUntil(() -> toggle(part, release) != null && toggle(part, publish) != null, 30000);
		assertTrue(toggle(part, publish) != null);

		later(() -> click(button(activeShell(), T.T("Nej, skicka inte nu"))));
		TreeItem item = toggle(part, release);
		item.setChecked(true);
		Event e = new Event();
		e.detail = SWT.CHECK;
		e.item = item;
		item.getParent().notifyListeners(SWT.Selection, e);

		Edition edition = EditionImpl.SQL.getEntity(s.edition.getId());
		assertTrue(edition.hasStatusTag(s.subCup, Edition.EditionStatusTags.Referee_Released));
	}

	/** The toggle of the referee card with the label, or null. */
	private static TreeItem toggle(FancyMainProgramPart part, String label) {
		for (RefereeOverviewControl card : find(part.getContent(), RefereeOverviewControl.class))
			for (Tree tree : find(card, Tree.class))
				for (TreeItem item : tree.getItems())
					if (item.getText().equals(label))
						return item;
		return null;
	}

	private static String label(SchedulingStatusBar bar) {
		List<Label> labels = find(bar, Label.class);
		return labels.isEmpty() ? "" : labels.get(0).getText();
	}
}
