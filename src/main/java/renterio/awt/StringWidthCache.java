package renterio.awt;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Font;

import renterio.util.GUI;

/**
 * Remembers the width of the last string measured, so a string drawn on every paint is measured
 * again only when it or the font changes.
 */
public class StringWidthCache {
	private String string;
	private Font font;
	private int width;

	public int getWidth(Graphics g, String string) {
		Font font = g.getFont();
		if (!string.equals(this.string) || !font.equals(this.font)) {
			width = GUI.getStringWidth(g, string);
			this.string = string;
			this.font = font;
		}
		return width;
	}
}
