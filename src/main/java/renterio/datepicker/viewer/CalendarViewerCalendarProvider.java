package renterio.datepicker.viewer;
public interface CalendarViewerCalendarProvider { }
