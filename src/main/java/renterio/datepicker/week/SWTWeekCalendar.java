package renterio.datepicker.week;
public class SWTWeekCalendar extends org.eclipse.swt.widgets.Composite { public SWTWeekCalendar(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
