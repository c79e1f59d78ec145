package renterio.datepicker.viewer;
public class CalendarViewerEvent { }
