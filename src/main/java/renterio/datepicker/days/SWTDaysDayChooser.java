package renterio.datepicker.days;
public class SWTDaysDayChooser extends org.eclipse.swt.widgets.Composite { public SWTDaysDayChooser(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
