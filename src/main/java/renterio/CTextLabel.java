package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * <pre>
 *
 * A composite with as subclass like CLabel.
 * Disposing this composite will work.
 *
 * </pre>
 *
 *
 */
public class CTextLabel extends Composite {

	/** The label. */
	private CLabel label;

	public CTextLabel(Composite parent, int style) {
		// The given style goes to the inner label; the wrapper itself is always created with
		// SWT.NONE.
		super(parent, SWT.NONE);
		label = new CLabel(this, style);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 0;
		// A border gets 3 pixels of horizontal padding; without one the label fills the wrapper.
		layout.marginWidth = (style & SWT.BORDER) == SWT.BORDER ?  3 : 0;
		layout.spacing = 0;
		this.setLayout(layout);
	}

	/**
	 * Set the text and notify all the modify listeners
	 * @param text The text to set.
	 */
	public void setText(String text) {
		label.setText(text);
		Event event = new Event();
		event.widget = this;
		event.text = text;
		// Handed to the listeners of the inner label, where they are registered, with this
		// composite as event.widget and the new text in event.text.
		event.type = SWT.Modify;
		event.display = getDisplay();
		for (Listener listener : label.getListeners(SWT.Modify)) {
			listener.handleEvent(event);
		}
	}

	@Override
	public void setBackground(Color color) {
		label.setBackground(color);
	}

	@Override
	public void addListener(int type, Listener listener) {
		// Listeners go to the inner label, not to this composite.
		label.addListener(type, listener);
	}

	@Override
	public void setFont(Font font) {
		label.setFont(font);
	}

	@Override
	public void setForeground(Color color) {
		label.setForeground(color);
	}

	public String getText() {
		return label.getText();
	}
}
