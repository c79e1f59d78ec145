package renterio.datepicker.viewer;

import java.util.Calendar;

/**
 * Gives the date of an element of a CalendarViewer.
 */
public interface CalendarViewerCalendarProvider {

	Calendar getCalendar(Object element);
}
