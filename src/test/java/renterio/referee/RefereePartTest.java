package renterio.referee;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.ProgressAdapter;

import common.imports.ImportMatchRefereeParserListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.impl.NationImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.TabFolderWithClose;
import renterio.schedulenew.bundle.referee.RefereePart;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;

/**
 * The tab "Domare" (job 26): in the day's match table that the tab opens, a referee's number
 * typed in a match's referee cell assigns the referee to the match, and the row names him.
 */
public class RefereePartTest {

	@Test
	public void aRefereeNumberTypedInTheMatchTableAssignsTheReferee() throws Exception {
		SampleCup s = scheduledSampleCup();
		s.cup.addModule(Cup.Modules.referee);
		s.cup.useModule(Cup.Modules.referee);
		// Settings, Domare: referees are used and the class's matches have a main referee
		SuperModel settings = new SuperModel(s.edition, s.subCup);
		settings.builtModel(RefereeFormSettingsModel.class).getCurrent().get(0).useReferees = true;
		settings.manifest(new ProgressAdapter());
		s.category.getRuleTemplate().setRefereePositions(Arrays.asList(Referee.RefereePositions.MainJudge));
		// a referee registers and is approved
		Referee rut = referee(s, "Rut");
		rut.setRefereeNr("17");

		loginAsGod();
		RefereePart part = openPart(s.edition, RefereePart.class);
		Match match = ((Conference) s.category.getDivisions().get(0)).getMatches().get(0);
		final TabFolderWithClose tabs = find(part.getContent(), TabFolderWithClose.class).get(0);
		// the day's schedules load first, and set the part's day
		pumpUntil(() -> tabs.getItemCount() > 0, 60000);
		Field selectedDay = RefereePart.class.getDeclaredField("selectedDay");
		selectedDay.setAccessible(true);
		pumpUntil(() -> { try { return selectedDay.get(part) != null; } catch (IllegalAccessException e) { throw new IllegalStateException(e); } }, 60000);
		clickImage(tabs.getExtraButton());
		pump(1000);
		Table table = find((Composite) tabs.getSelection().getControl(), Table.class).get(0);
		int row = 0;
		while (!match.getMatchNumber().getMatchNr().equals(table.getItem(row).getText(0)))
			row++;

		// the main referee's cell (column 9) of the match, edited as a click opens it
		Field tables = RefereePart.class.getDeclaredField("tables");
		tables.setAccessible(true);
		List<?> viewers = (List<?>) tables.get(part);
		TableViewer viewer = (TableViewer) viewers.get(viewers.size() - 1);
		assertEquals("REFEREE_MainJudge", viewer.getColumnProperties()[9]);
		viewer.editElement(match, 9);
		Text editor = (Text) viewer.getCellEditors()[9].getControl();
		editor.setText("17");
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		pump(500);

		assertEquals(Arrays.asList(rut), RefereeImpl.getReferees(match.getId(), Referee.RefereePositions.MainJudge));
		assertEquals("17", table.getItem(row).getText(9));
		assertEquals("Rut Domare", table.getItem(row).getText(10));
	}

	/** An imported row that swaps a match's two referees leaves each at his new position. */
	@Test
	public void anImportedRowSwapsTheReferees() throws Exception {
		SampleCup s = scheduledSampleCup();
		s.cup.addModule(Cup.Modules.referee);
		s.cup.useModule(Cup.Modules.referee);
		SuperModel settings = new SuperModel(s.edition, s.subCup);
		settings.builtModel(RefereeFormSettingsModel.class).getCurrent().get(0).useReferees = true;
		settings.manifest(new ProgressAdapter());
		s.category.getRuleTemplate().setRefereePositions(Arrays.asList(Referee.RefereePositions.MainJudge, Referee.RefereePositions.AssistingJudge));
		Referee ada = referee(s, "Ada"), bo = referee(s, "Bo");
		Match match = ((Conference) s.category.getDivisions().get(0)).getMatches().get(1);
		ada.assignMatch(match, Referee.RefereePositions.MainJudge);
		bo.assignMatch(match, Referee.RefereePositions.AssistingJudge);

		Map<String, String> values = new HashMap<String, String>();
		values.put(common.T.T("Match-ID", common.T.RETURN_ORIGINAL), "" + match.getId());
		Map<String, Object> objects = new HashMap<String, Object>();
		objects.put(Referee.RefereePositions.MainJudge.description() + " (1/3)", new ArrayList<Referee>(Arrays.asList(bo)));
		objects.put(Referee.RefereePositions.AssistingJudge.description() + " (2/3)", new ArrayList<Referee>(Arrays.asList(ada)));
		new ImportMatchRefereeParserListener.ImportRefereeMatchTask(s.edition, s.subCup, values, objects).run(null);

		assertEquals(Arrays.asList(bo), RefereeImpl.getReferees(match.getId(), Referee.RefereePositions.MainJudge));
		assertEquals(Arrays.asList(ada), RefereeImpl.getReferees(match.getId(), Referee.RefereePositions.AssistingJudge));
	}

	private static Referee referee(SampleCup s, String name) {
		LocalRefereePostWrapper post = LocalRefereeFormImpl.getForm(s.edition, s.subCup).createPost();
		post.setName(name, "Domare");
		post.setEmail(name.toLowerCase() + "@domare.test");
		post.setNation(NationImpl.getByCode.getEntity("se"));
		post.setStatus(Revision.Status.APPROVED);
		return post.manifest();
	}
}
