package renterio.datepicker.week;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.util.GUI;

/**
 * A calendar for choosing a week: the whole week of the chosen date is marked. The listeners hear
 * of the week also when it is set from code, since the pages that choose a week keep it from
 * their listener.
 */
public class SWTWeekCalendar extends SWTDaysCalendar {
	private List<SWTCalendarListener> listeners = new ArrayList<SWTCalendarListener>();

	public SWTWeekCalendar(Composite parent, int style) {
		super(parent, style);
		setColors(GUI.SWTColor(GUI.RGB_BLUE_DARK), null);
		addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent e) {
				markWeek(e.getCalendar());
			}
		});
		markWeek(getCalendar());
	}

	@Override
	public void setCalendar(Calendar c) {
		super.setCalendar(c);
		Event event = new Event();
		event.widget = this;
		event.data = getCalendar();
		for (SWTCalendarListener listener : new ArrayList<SWTCalendarListener>(listeners))
			listener.dateChanged(new SWTCalendarEvent(event));
	}

	@Override
	public void addSWTCalendarListener(SWTCalendarListener l) {
		super.addSWTCalendarListener(l);
		listeners.add(l);
	}

	@Override
	public void removeSWTCalendarListener(SWTCalendarListener l) {
		super.removeSWTCalendarListener(l);
		listeners.remove(l);
	}

	private void markWeek(Calendar c) {
		Calendar day = getCalendar();
		day.setTimeInMillis(c.getTimeInMillis());
		int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		day.add(Calendar.DAY_OF_MONTH, -offset);
		List<Calendar> week = new ArrayList<Calendar>();
		for (int i = 0; i < 7; i++) {
			week.add((Calendar) day.clone());
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		setDays(week, new ArrayList<Calendar>());
	}
}
