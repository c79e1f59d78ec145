/*
 * A container that lays out its children in a centered row with 3-pixel gaps and paints them over
 * a rounded black backdrop. One alpha value, starting at 0, fades both the backdrop and the
 * children. show and hide pass their target alpha to Animation.setAlpha.
 */
package valberio;

import valberio.tasks.Animation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class AlphaButtonBar extends Container implements Transparant {
	private float alpha;

	public AlphaButtonBar() {
		setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
		alpha = 0.0f;
	}

	@Override
	public float getAlpha() {
		return alpha;
	}

	@Override
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2D = (Graphics2D) g.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The backdrop uses three quarters of the alpha, so the 0.8 that show requests gives a 0.6
		// black behind children drawn at 0.8.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha * 0.75f));
		Dimension d = getSize();
		g2D.setColor(Color.BLACK);
		g2D.fillRoundRect(0, 0, d.width, d.height, 5, 5);
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha));
		super.paint(g2D);
		g2D.dispose();
	}

	@Override
	public void show() {
		// A bar with no children is never faded in, so an empty bar stays invisible.
		if (getComponentCount() > 0)
			Animation.setAlpha(this, 0.8f);
	}

	@Override
	public void hide() {
		Animation.setAlpha(this, 0.0f);
	}
}
