/*
 * Bridges a JFace structured viewer to a days calendar widget. Each input change triggers a
 * refresh, which rebuilds the element list from the sorted children and gives the calendar one or
 * two colour groups of days, so the calendar provider must be set before the input. A date change
 * in the widget first fires the viewer's selection change, read back from the new date, and then
 * tells the viewer's own listeners. Selecting an element moves the calendar to that element's
 * date.
 */
package renterio.datepicker.viewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;

/**
 * A viewer that shows its elements as marked days of a calendar. The calendar provider gives each
 * element's date, the label provider's background its color (at most two colors are told apart).
 * The selection is the element on the calendar's date, or empty; it changes with the date, and
 * the calendar viewer listeners are told of each date change.
 */
public class CalendarViewer extends StructuredViewer {
	private SWTDaysCalendar calendar;
	private CalendarViewerCalendarProvider calendarProvider;
	private List<Object> elements = new ArrayList<Object>();
	/**
	 * Copied before each notification, so a listener may add another listener during a callback
	 * without breaking the loop.
	 */
	private List<CalendarViewerListener> listeners = new ArrayList<CalendarViewerListener>();

	public CalendarViewer(Composite parent, int style) {
		calendar = new SWTDaysCalendar(parent, style);
		calendar.addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent e) {
				fireSelectionChanged(new SelectionChangedEvent(CalendarViewer.this, getSelection()));
				CalendarViewerEvent event = new CalendarViewerEvent(CalendarViewer.this, e.getCalendar());
				for (CalendarViewerListener listener : new ArrayList<CalendarViewerListener>(listeners))
					listener.dateChanged(event);
			}
		});
		hookControl(calendar);
	}

	public SWTDaysCalendar getCalendar() {
		return calendar;
	}

	public void setCalendarProvider(CalendarViewerCalendarProvider calendarProvider) {
		this.calendarProvider = calendarProvider;
	}

	public void addCalendarViewerListener(CalendarViewerListener listener) {
		listeners.add(listener);
	}

	@Override
	public Control getControl() {
		return calendar;
	}

	/**
	 * Compares only the year and the day of the year, so 09:00 and 23:30 on the same date match; a
	 * null on either side never matches.
	 */
	private boolean sameDay(Calendar a, Calendar b) {
		return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Linear scan over the sorted elements; when two elements share a day, the first one is the
	 * element selected.
	 */
	private Object elementOn(Calendar day) {
		if (calendarProvider == null)
			return null;
		for (Object element : elements) {
			if (sameDay(calendarProvider.getCalendar(element), day))
				return element;
		}
		return null;
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	/**
	 * Marks the elements' days, in two groups by the label provider's background.
	 */
	@Override
	protected void internalRefresh(Object element) {
		// The list is renewed on every refresh, but without a calendar provider the earlier marks
		// and colours stay on the calendar.
		elements = new ArrayList<Object>();
		if (getContentProvider() != null && getInput() != null) {
			for (Object child : getSortedChildren(getRoot()))
				elements.add(child);
		}
		if (calendarProvider == null)
			return;
		// Insertion order decides which colours are shown: with backgrounds red, blue, red, green,
		// red gets two days, blue gets one, and green is dropped. A label provider without colours
		// puts every day under the null key.
		Map<Color, List<Calendar>> days = new LinkedHashMap<Color, List<Calendar>>();
		for (Object child : elements) {
			Color color = getLabelProvider() instanceof IColorProvider ? ((IColorProvider) getLabelProvider()).getBackground(child) : null;
			if (!days.containsKey(color))
				days.put(color, new ArrayList<Calendar>());
			days.get(color).add(calendarProvider.getCalendar(child));
		}
		List<Color> colors = new ArrayList<Color>(days.keySet());
		List<Calendar> empty = new ArrayList<Calendar>();
		// With no elements, both colours are null and both day lists are empty, which clears the
		// marks.
		calendar.setColors(colors.size() > 0 ? colors.get(0) : null, colors.size() > 1 ? colors.get(1) : null);
		calendar.setDays(colors.size() > 0 ? days.get(colors.get(0)) : empty, colors.size() > 1 ? days.get(colors.get(1)) : empty);
	}

	@Override
	protected List getSelectionFromWidget() {
		List<Object> list = new ArrayList<Object>();
		Object element = elementOn(calendar.getCalendar());
		if (element != null)
			list.add(element);
		return list;
	}

	/**
	 * Selecting an element shows its date.
	 */
	@Override
	protected void setSelectionToWidget(List list, boolean reveal) {
		// Only the first element is used, and the reveal flag is ignored; a null date leaves the
		// calendar where it is.
		if (list != null && !list.isEmpty() && calendarProvider != null) {
			Calendar day = calendarProvider.getCalendar(list.get(0));
			if (day != null)
				calendar.setCalendar(day);
		}
	}

	/**
	 * Elements have no widgets of their own, so item lookups find nothing and item updates do
	 * nothing; a changed colour appears only after a refresh.
	 */
	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
	}

	@Override
	public void reveal(Object element) {
	}
}
