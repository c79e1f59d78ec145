package renterio.gmaps;
public class GoogleMap extends org.eclipse.swt.widgets.Composite { public GoogleMap(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
