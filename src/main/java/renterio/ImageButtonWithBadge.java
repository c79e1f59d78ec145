package renterio;
public class ImageButtonWithBadge extends ImageButton { public ImageButtonWithBadge(org.eclipse.swt.widgets.Composite p, int s){super(p,s);} }
