package renterio.datepicker.tabu;
public class SWTTabuDayChooser extends org.eclipse.swt.widgets.Composite { public SWTTabuDayChooser(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
