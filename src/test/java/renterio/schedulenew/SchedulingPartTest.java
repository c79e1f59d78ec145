package renterio.schedulenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;
import algorithm.conference.StandardConferenceLotter;

import common.ProgressAdapter;
import common.T;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Match;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.bundle.cupmanager.SchedulingPart;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

/**
 * Scheduling from the "Schema" part after the draw: the wizard of "Schemalägg allt automatiskt"
 * and moving a match in the schedule by drag and drop.
 */
public class SchedulingPartTest {

	/**
	 * The wizard with the group stage checked for the first day: every group match gets a time on
	 * that day and one of the cup's arenas, both saved, and the schedule shows them.
	 */
	@Test
	public void theWizardSchedulesTheGroupMatchesAndTheScheduleShowsThem() throws Exception {
		SampleCup s = sampleCup();
		SchedulingPart part = openDrawnCup(s);
		scheduleByWizard(part);

		List<Match> matches = groupMatches(s);
		assertEquals(6, matches.size());
		ScheduleChanges saved = new ScheduleChanges();
		Schedule shown = visibleSchedule(part);
		for (Match m : matches) {
			Date start = saved.getMatchTime(m);
			assertNotNull(m + " has no saved time", start);
			assertEquals(s.edition.getPlayDays().get(0), s.edition.getEditionDay(start));
			// an arena of the edition (another test may have added one to the shared sample cup)
			assertNotNull(m + " has no saved arena", saved.getMatchLocation(m));
			assertNotNull(m + " is not shown", entity(shown, m));
		}
	}

	/**
	 * A scheduled match dragged to another arena later in the day is saved there.
	 */
	@Test
	public void aMatchDraggedToAnotherArenaAndTimeIsSavedThere() throws Exception {
		SampleCup s = sampleCup();
		SchedulingPart part = openDrawnCup(s);
		scheduleByWizard(part);
		Match match = groupMatches(s).get(0);
		Schedule schedule = visibleSchedule(part);
		ScheduleEntity<?> se = entity(schedule, match);
		Location from = new ScheduleChanges().getMatchLocation(match);
		Date before = new ScheduleChanges().getMatchTime(match);

		// to the middle of another arena's column, about six hours later
		AxisPosition x = schedule.getXAxis().getPosition(se), y = schedule.getYAxis().getPosition(se);
		int toX = (x.getMiddle() + schedule.getXAxis().getPosition(entity(schedule, otherArenaMatch(s, match))).getMiddle()) / 2;
		if (Math.abs(toX - x.getMiddle()) < 20)
			toX = schedule.getXAxis().getPosition(entity(schedule, otherArenaMatch(s, match))).getMiddle();
		int toY = y.getMiddle() + 120;
		dragAndDrop(schedule, x.getMiddle(), y.getMiddle(), toX, toY);
		pump(2000);

		ScheduleChanges saved = new ScheduleChanges();
		assertNotNull(saved.getMatchLocation(match));
		assertNotEquals(from, saved.getMatchLocation(match));
		assertTrue(saved.getMatchTime(match).getTime() > before.getTime() + 3600 * 1000L);
	}

	private static SchedulingPart openDrawnCup(SampleCup s) throws Exception {
		loginAsGod();
		new StandardConferenceLotter(true).execute(s.category, new ProgressAdapter());
		SchedulingPart part = openPart(s.edition, SchedulingPart.class);
		pump(2000);
		return part;
	}

	/** Runs the wizard of "Schemalägg allt automatiskt" with the group stage on the first day. */
	private static void scheduleByWizard(SchedulingPart part) {
		Hyperlink link = null;
		for (Hyperlink h : find(part.getContent(), Hyperlink.class))
			if (h.getText().equals(T.T("Schemalägg allt automatiskt")))
				link = h;
		link.notifyListeners(SWT.MouseUp, new Event());
		pump(1000);
		Shell wizard = activeShell();
		// the round-day page: one tree a day, the stage checked on the first
		Tree firstDay = find(wizard, Tree.class).get(0);
		TreeItem stage = firstDay.getItem(0);
		stage.setChecked(true);
		Event check = new Event();
		check.item = stage;
		check.detail = SWT.CHECK;
		firstDay.notifyListeners(SWT.Selection, check);
		while (!buttonShows(wizard, IDialogConstants.CLOSE_LABEL)) {
			next(wizard);
			pump(500);
		}
		// the finish page offers Retry once the run has ended
		final Shell w = wizard;
		pumpUntil(() -> buttonShows(w, IDialogConstants.RETRY_LABEL), 120000);
		click(button(wizard, IDialogConstants.CLOSE_LABEL));
		pump(3000);
	}

	private static boolean buttonShows(Shell wizard, String text) {
		for (Button b : find(wizard, Button.class))
			if (b.getText().equals(text))
				return true;
		return false;
	}

	private static List<Match> groupMatches(SampleCup s) {
		List<Match> matches = new ArrayList<Match>();
		for (Division d : s.category.getDivisions())
			matches.addAll(((Conference) d).getMatches());
		return matches;
	}

	private static Match otherArenaMatch(SampleCup s, Match match) {
		ScheduleChanges saved = new ScheduleChanges();
		for (Match m : groupMatches(s))
			if (!saved.getMatchLocation(m).equals(saved.getMatchLocation(match)))
				return m;
		throw new AssertionError("every match on one arena");
	}

	private static Schedule visibleSchedule(SchedulingPart part) {
		for (Schedule schedule : find(part.getContent(), Schedule.class))
			if (schedule.isVisible())
				return schedule;
		throw new AssertionError("no schedule shows");
	}

	private static ScheduleEntity<?> entity(Schedule schedule, Match match) {
		for (ScheduleEntity<?> se : schedule.getEntities())
			if (se.contains(match))
				return se;
		return null;
	}

	/**
	 * Drags on the schedule's canvas from one point to another (canvas coordinates), through the
	 * drag source and drop target that the schedule registered on it, as SWT calls them.
	 */
	private static void dragAndDrop(Schedule schedule, int fromX, int fromY, int toX, int toY) throws Exception {
		for (Canvas canvas : find(schedule, Canvas.class)) {
			DragSource source = (DragSource) canvas.getData(DND.DRAG_SOURCE_KEY);
			DropTarget target = (DropTarget) canvas.getData(DND.DROP_TARGET_KEY);
			if (source == null || target == null)
				continue;
			DragSourceEvent drag = dndEvent(DragSourceEvent.class, source, fromX, fromY);
			for (DragSourceListener l : source.getDragListeners())
				l.dragStart(drag);
			assertTrue("the drag did not start", drag.doit);
			pump(200);
			Point to = canvas.toDisplay(toX, toY);
			for (DropTargetListener l : target.getDropListeners())
				l.dragEnter(dndEvent(DropTargetEvent.class, target, to.x, to.y));
			DropTargetEvent over = dndEvent(DropTargetEvent.class, target, to.x, to.y);
			for (DropTargetListener l : target.getDropListeners())
				l.dragOver(over);
			assertEquals("the schedule refuses the drop", DND.DROP_MOVE, over.detail & DND.DROP_MOVE);
			DropTargetEvent drop = dndEvent(DropTargetEvent.class, target, to.x, to.y);
			for (DropTargetListener l : target.getDropListeners())
				l.dropAccept(drop);
			drop = dndEvent(DropTargetEvent.class, target, to.x, to.y);
			for (DropTargetListener l : target.getDropListeners())
				l.drop(drop);
			drag = dndEvent(DragSourceEvent.class, source, fromX, fromY);
			drag.detail = drop.detail;
			for (DragSourceListener l : source.getDragListeners())
				l.dragFinished(drag);
			return;
		}
		throw new AssertionError("no drag and drop on the schedule");
	}

	/** SWT's own drag-and-drop event (package private), as the platform hands it to the listeners. */
	private static <E> E dndEvent(Class<E> type, Widget widget, int x, int y) throws Exception {
		Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> c = dnd.getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.widget = widget;
		e.display = widget.getDisplay();
		e.x = x;
		e.y = y;
		e.doit = true;
		e.detail = DND.DROP_MOVE;
		e.time = (int) System.currentTimeMillis();
		java.lang.reflect.Field operations = dnd.getDeclaredField("operations");
		operations.setAccessible(true);
		operations.setInt(e, DND.DROP_MOVE | DND.DROP_COPY);
		Constructor<E> wrap = type.getDeclaredConstructor(dnd);
		wrap.setAccessible(true);
		return wrap.newInstance(e);
	}
}
