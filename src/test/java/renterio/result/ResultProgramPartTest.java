package renterio.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.Match;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.ImageButton;
import renterio.TabFolderWithClose;

/**
 * The tab "Resultat" (job 27): a match found by its number gets its result typed on its
 * scoreboard and saved, and the group's table, opened beside it, counts it.
 */
public class ResultProgramPartTest {

	@Test
	public void aResultTypedOnTheScoreboardIsSavedAndTheGroupTableCountsIt() throws Exception {
		SampleCup s = scheduledSampleCup();
		loginAsGod();
		ResultProgramPart part = openPart(s.edition, ResultProgramPart.class);
		Match match = ((Conference) s.category.getDivisions().get(0)).getMatches().get(0);

		// the match number, then 3-1 on its scoreboard, and the status button saves it
		input(part.getContent(), T.T("Matchnr:"), Text.class).setText(match.getMatchNumber().getMatchNr());
		pump(500);
		Scoreboard board = find(part.getContent(), Scoreboard.class).get(0);
		List<Text> scores = find(board, Text.class);
		scores.get(0).setText("3");
		scores.get(scores.size() / 2).setText("1");
		for (ImageButton b : find(board, ImageButton.class))
			if (T.T("Sätt matchen som färdigspelad").equals(b.getToolTipText()))
				clickImage(b);
		pump(500);
		assertTrue(EntityFactory.reload(match).isFinished());

		// the match table of the first group: class, stage and group chosen in turn
		TabFolderWithClose tabs = find(part.getContent(), TabFolderWithClose.class).get(0);
		clickImage(tabs.getExtraButton());
		pump(500);
		Composite tab = (Composite) tabs.getSelection().getControl();
		List<Combo> combos = find(tab, Combo.class);
		for (int i = 0; i < 3; i++) {
			combos.get(i).select(0);
			combos.get(i).notifyListeners(SWT.Selection, new Event());
			pump(500);
		}
		Table groupTable = find(tab, Table.class).get(0);
		assertEquals(3, groupTable.getItemCount());
		// place, team, played, won, tied, lost, goals, difference, points
		assertEquals("1 1 0 0 3", row(groupTable, 0, 2, 3, 4, 5, 8));
		assertEquals("1 0 0 1 0", row(groupTable, 2, 2, 3, 4, 5, 8));
		// goals against are kept negative: "3 -1", and the difference is their sum
		assertEquals("3 -1 2", row(groupTable, 0, 6, 7));
		assertEquals("1 -3 -2", row(groupTable, 2, 6, 7));
	}

	private static String row(Table table, int row, int... columns) {
		StringBuilder text = new StringBuilder();
		for (int c : columns)
			text.append(text.length() == 0 ? "" : " ").append(table.getItem(row).getText(c));
		return text.toString();
	}
}
