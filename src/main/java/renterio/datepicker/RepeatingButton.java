package renterio.datepicker;
public class RepeatingButton extends org.eclipse.swt.widgets.Composite { public RepeatingButton(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
