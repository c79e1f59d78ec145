package renterio.datepicker;
public class SWTMonthChooser extends org.eclipse.swt.widgets.Composite { public SWTMonthChooser(org.eclipse.swt.widgets.Composite p){super(p,0);} }
