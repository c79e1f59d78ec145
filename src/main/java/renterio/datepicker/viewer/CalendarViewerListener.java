package renterio.datepicker.viewer;

/**
 * Told when the date shown by a CalendarViewer changes.
 */
public interface CalendarViewerListener {

	void dateChanged(CalendarViewerEvent event);
}
