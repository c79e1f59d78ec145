/*
 * A list bullet symbol: a 5-pixel black antialiased dot drawn 10 pixels in, within a 30-pixel-wide
 * slot.
 */
package renterio.wiki;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;

public class ListMarker extends CustomSymbol {

	public ListMarker(Wiki wiki) {
		super(wiki);
	}

	@Override
	public void drawGlyph(GC gc, Rectangle point, boolean selected) {
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		Color black = new Color(gc.getDevice(), 0,0,0);
		gc.setBackground(black);
		gc.fillOval(point.x+10, point.y+5, 5, 5);
		black.dispose();
	}

	@Override
	public GlyphMetrics getMetrics(Font font) {
		// Ascent 4, descent 3 and advance 30, independent of the font.
		return new GlyphMetrics(4,3,30);
	}
}
