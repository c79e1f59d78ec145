package renterio.datepicker.viewer;
public interface CalendarViewerListener { }
