/*
 * Draws an inline wiki symbol as a boxed text label, centred in the space the symbol reserves.
 * getMetrics builds a font two points smaller than the surrounding style font and reserves a width
 * from the label length. drawGlyph then paints with that font, so getMetrics must run before the
 * first paint.
 */
package renterio.wiki;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

public class AutoText extends CustomSymbol {

	private String text;
	private Font font;
	
	public AutoText(Wiki wiki, String text) {
		super(wiki);
		this.text = text;
	}


	@Override
	public void drawGlyph(GC gc, Rectangle point, boolean selected) {
		Color color = null;
		if(selected) {
			// The colour is created on every paint and disposed at the end of the call.
			color = new Color(gc.getDevice(), new RGB(200, 200, 165));
		} else {
			color = new Color(gc.getDevice(), GUI.RGB_YELLOW);
		}
		gc.setFont(font);
		gc.setBackground(color);
		int stringWidth = GUI.getStringWidth(gc, text);
		// Half of widthDiff centres the label: a reserved width of 43 with a string width of 31
		// starts the text 6 pixels in.
		int widthDiff = point.width - stringWidth;
		int height = gc.getFontMetrics().getHeight();
		gc.fillRectangle(point.x+2, point.y+2, point.width-4, height);
		gc.drawString(text, point.x+widthDiff/2, point.y+2);
		gc.drawRectangle(point.x+2, point.y+2, point.width-4, height);
		color.dispose();
	}

	@Override
	public GlyphMetrics getMetrics(Font font) {
		FontData[] fd = font.getFontData();
		fd[0].setHeight(fd[0].getHeight()-2);
		// Disposes the font from the previous metrics call before replacing it, so only one font
		// is held at a time.
		if (this.font != null && !this.font.isDisposed()) {
			this.font.dispose();
		}
		this.font = new Font(Display.getDefault(), fd);
		// The width allows 4.5 pixels per character plus 16: a 6-character label reserves 27 + 16
		// = 43.
		return new GlyphMetrics(4, 3, (int) (4.5 * text.length()) + 16);
	}
}
