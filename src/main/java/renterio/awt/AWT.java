package renterio.awt;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Helpers for drawing with java.awt.
 */
public class AWT {

	/**
	 * Draws from now on with the given opacity (0-1) and returns the composite it replaced.
	 */
	public static Composite setAlpha(float alpha, Graphics2D g2D) {
		Composite old = g2D.getComposite();
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		return old;
	}

	/**
	 * Sets the font and smooths the text drawn with it.
	 */
	public static void setFont(Font font, Graphics2D g2D) {
		g2D.setFont(font);
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
}
