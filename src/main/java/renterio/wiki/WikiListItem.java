/*
 * A list bullet symbol: an 8-pixel black dot in a 30-pixel slot. It pairs the " * " wiki format
 * with a regex for an asterisk between two whitespace characters.
 */
package renterio.wiki;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;

public class WikiListItem extends CustomSymbol {

	public WikiListItem(Wiki wiki) {
		super(wiki);
	}

	@Override
	public void drawGlyph(GC gc, Rectangle point, boolean selected) {
		Color black = new Color(gc.getDevice(), 0,0,0);
		gc.setBackground(black);
		gc.fillOval(point.x+10, point.y+5, 8, 8);
		black.dispose();
	}

	@Override
	public GlyphMetrics getMetrics(Font font) {
		// Ascent 4, descent 3 and advance 30, independent of the font.
		return new GlyphMetrics(4,3,30);
	}
	
	public String getWikiFormat() {
		return " \\* ";
	}

	public String pattern() {
		// Any whitespace counts, including newlines, unlike the literal spaces in getWikiFormat.
		return "\\s\\*\\s";
	}
}
