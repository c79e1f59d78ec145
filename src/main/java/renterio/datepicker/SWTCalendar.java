package renterio.datepicker;
public class SWTCalendar extends org.eclipse.swt.widgets.Composite { public SWTCalendar(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
