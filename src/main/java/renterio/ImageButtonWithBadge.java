package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

/**
 * An ImageButton with an optional badge: a small red disc with a text (a count) over its top
 * right corner.
 */
public class ImageButtonWithBadge extends ImageButton {
	private String badge;

	public ImageButtonWithBadge(Composite parent, int style) {
		super(parent, style);
		GUI.setSmall(this);
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (badge != null)
					paintBadge(e.gc);
			}
		});
	}

	private void paintBadge(GC gc) {
		gc.setAntialias(SWT.ON);
		Point text = gc.textExtent(badge);
		int height = text.y + 2;
		int width = Math.max(height, text.x + 6);
		int x = getSize().x - width;
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
		gc.fillRoundRectangle(x, 0, width, height, height, height);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		gc.drawText(badge, x + (width - text.x) / 2, 1, true);
	}

	/**
	 * Shows the text in the badge; null removes the badge. May be called from any thread.
	 */
	public void setBadge(final String badge) {
		if (Display.getCurrent() == null) {
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!isDisposed())
						setBadge(badge);
				}
			});
			return;
		}
		this.badge = badge;
		redraw();
	}
}
