/*
 * An icon and a small, wrapping text label laid out in a row, with the preferred height fixed at
 * 30 pixels.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.util.GUI;

public class LegendControl extends RowGrid {
	private Icon icon;
	private Label label;

	public LegendControl(Composite parent, int type) {
		super(parent, type);

		removeMargins();
		removeSpacing();
		// Spacing is cleared first, then set to 2 pixels between the icon and the label.
		setSpacing(2);

		icon = createControl(Icon.class, SWT.NONE, false);
		label = createControl(Label.class, SWT.WRAP, false);

		GUI.setSmall(label);
	}

	public void setText(String description) {
		label.setText(description);
	}

	public void setImage(String filename) {
		GUI.syncSetImage(icon, filename);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Keeps the computed width but always reports a height of 30.
		Point p = super.computeSize(wHint, hHint, changed);
		return new Point(p.x, 30);
	}
}
