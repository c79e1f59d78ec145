package renterio.datepicker.tabu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import renterio.datepicker.days.SWTDaysDayChooser;
import renterio.util.GUI;

/**
 * The day grid of the tabu-time calendar. The roots are the weekly match times: from the first
 * root's date on, every day on a root's weekday is a match day (green). Double-clicking a match
 * day marks it as a tabu day (red) or unmarks it, and tells the listeners with doit set and with
 * state telling whether the day was a tabu day before.
 */
public class SWTTabuDayChooser extends SWTDaysDayChooser {
	private Set<Calendar> roots = new HashSet<Calendar>();
	private List<Calendar> calendars = new ArrayList<Calendar>();

	public SWTTabuDayChooser(Composite parent, int style) {
		super(parent, style);
	}

	public void setRoots(Set<Calendar> roots) {
		this.roots = new HashSet<Calendar>(roots);
		redraw();
	}

	/**
	 * The tabu days.
	 */
	public List<Calendar> getCalendars() {
		return new ArrayList<Calendar>(calendars);
	}

	public void setCalendars(List<Calendar> calendars) {
		this.calendars = new ArrayList<Calendar>(calendars);
		redraw();
	}

	private boolean isMatchDay(Calendar day) {
		for (Calendar root : roots) {
			if (root.get(Calendar.DAY_OF_WEEK) == day.get(Calendar.DAY_OF_WEEK)
					&& (sameDay(root, day) || root.before(day)))
				return true;
		}
		return false;
	}

	@Override
	protected Color getDayBackground(Calendar day) {
		if (contains(calendars, day))
			return GUI.SWTColor(GUI.RGB_RED_DARK);
		if (isMatchDay(day))
			return GUI.SWTColor(GUI.RGB_GREEN_DARK);
		return null;
	}

	@Override
	protected void dayDoubleClicked(Calendar day) {
		if (!isMatchDay(day))
			return;
		boolean wasTabu = contains(calendars, day);
		if (wasTabu) {
			for (Calendar c : new ArrayList<Calendar>(calendars)) {
				if (sameDay(c, day))
					calendars.remove(c);
			}
		} else {
			calendars.add(day);
		}
		redraw();
		fireDateChanged(true, wasTabu);
	}
}
