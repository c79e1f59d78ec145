package renterio.datepicker.viewer;
public abstract class CalendarViewer extends org.eclipse.jface.viewers.Viewer { }
