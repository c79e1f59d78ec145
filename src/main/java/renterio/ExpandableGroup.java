/*
 * A header composite created with extra style bits added to the caller's; both setters just set
 * the header text.
 */
package renterio;

import org.eclipse.swt.widgets.Composite;

import renterio.main.HeaderComposite;

public class ExpandableGroup extends HeaderComposite {
	public ExpandableGroup(Composite parent, int style) {
		super(parent, style | 1 | 0x10);
	}
	
	public void setText(String text) {
		setHeaderText(text);
	}
	
	public void setTextNoLayout(String text) {
		setText(text);
	}
}
