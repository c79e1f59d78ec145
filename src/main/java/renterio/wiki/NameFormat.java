/*
 * Shows an id as a boxed label, highlighted blue when selected and yellow otherwise. It pairs the
 * id with a wiki format string and a regex matching "$" plus the id. The font and colours come
 * from the caller and are never disposed here.
 */
package renterio.wiki;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;

import renterio.util.GUI;

public class NameFormat extends CustomSymbol {

	private String id;
	private String format;
	private Font font;
	private Color yellow;
	private Color blue;

	public NameFormat(Wiki wiki, String id, String format, Font font, Color yellow, Color blue) {
		super(wiki);
		this.id = id;
		this.format = format;
		this.font = font;
		this.yellow = yellow;
		this.blue = blue;
	}

	@Override
	public void drawGlyph(GC gc, Rectangle rectangle, boolean selected) {
		gc.setFont(font);
		int width = width();
		int stringWidth = GUI.getStringWidth(gc, id);
		int widthDiff = width - stringWidth;
		if(selected) {
			gc.setBackground(blue);
		} else {
			gc.setBackground(yellow);
		}
		// The box is a fixed 12 pixels high, and 4 pixels narrower than the reserved width.
		gc.fillRectangle(rectangle.x+2, rectangle.y+2, width-4, 12);
		gc.drawString(id, rectangle.x+widthDiff/2, rectangle.y+2);
		gc.drawRectangle(rectangle.x+2, rectangle.y+2, width-4, 12);
	}

	private int width() {
		// 4.5 pixels per id character plus 16: "name" gives 18 + 16 = 34.
		return (int) (4.5 * id.length() + 16);
	}

	@Override
	public GlyphMetrics getMetrics(Font font) {
		return new GlyphMetrics(4, 3, width());
	}

	public String pattern() {
		// The id is placed in the regex unescaped, so characters in it act as regex syntax.
		return "\\$" + id;
	}

	public String getWikiFormat() {
		return format;
	}

}
