package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite that can be used to show a gradient fill.
 * Vertical when the style contains SWT.VERTICAL.
 */
public class GradientComposite extends Composite {
	private int bg=SWT.COLOR_WIDGET_BACKGROUND;
	private int fg=31;

	/**
	 * style only picks the direction; the composite itself gets SWT.NONE.
	 */
	public GradientComposite(Composite parent, final int style) {
		super(parent, SWT.NONE);
		addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent event) {
						Rectangle rect = getClientArea(); 
						// Colors are looked up on each paint, so setColors shows on the next
						// repaint; it calls no redraw itself.
						event.gc.setBackground(event.display.getSystemColor(bg));
						event.gc.setForeground(event.display.getSystemColor(fg));
						event.gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, (style & SWT.VERTICAL) == SWT.VERTICAL);
					}
				});
	}
	
	/**
	 * Set system colors for the background and fill of the stripe.
	 */
	public void setColors(int bg,int fg) {
		// Both are system color constants, not Color objects.
		this.fg=fg;
		this.bg=bg;
	}
}
