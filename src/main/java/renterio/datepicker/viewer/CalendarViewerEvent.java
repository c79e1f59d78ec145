package renterio.datepicker.viewer;

import java.util.Calendar;
import java.util.EventObject;

/**
 * The date of a CalendarViewer has changed; the source is the viewer.
 */
public class CalendarViewerEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private Calendar calendar;

	public CalendarViewerEvent(CalendarViewer source, Calendar calendar) {
		super(source);
		this.calendar = calendar;
	}

	public Calendar getCalendar() {
		return calendar;
	}
}
