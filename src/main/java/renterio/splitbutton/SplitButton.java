package renterio.splitbutton;
public class SplitButton extends renterio.DropDownButton { public SplitButton(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} @Override public org.eclipse.swt.widgets.Menu getMenu(){ return dropDownMenu; } }
