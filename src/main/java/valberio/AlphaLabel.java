/*
 * A lightweight label that draws its text centered on a translucent rounded background. Both
 * layers are scaled by an alpha that show and hide pass to Animation.setAlpha. Nothing is drawn
 * while the text is empty.
 */
package valberio;

import valberio.tasks.Animation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

public class AlphaLabel extends Component implements Transparant {
	private float alpha = 0;
	private String text = "";
	/**
	 * Extra pixels added to the text width in getPreferredSize.
	 */
	private int margin = 10;

	public AlphaLabel() {
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
	}

	public void paint(Graphics g) {
		if (!this.text.isEmpty()) {
			Dimension d = getSize();
			Graphics2D g2D = (Graphics2D) g.create();
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			// The background is drawn at half the alpha, so at alpha 1 the black box is 0.5 opaque
			// behind fully opaque text.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					alpha * 0.5f));
			g2D.setColor(getBackground());
			g2D.fillRoundRect(0, 0, d.width, d.height, 5, 5);
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					alpha));
			g2D.setFont(getFont());
			g2D.setColor(getForeground());
			Rectangle2D sb = getFont().getStringBounds(text,
					g2D.getFontRenderContext());
			// The text is centered horizontally by subtracting half its width. The baseline is
			// lowered by half the text height, less 2. For example, a 26-pixel-high label with
			// 20-pixel text bounds gives a baseline at 13 + 10 - 2 = 21.
			g2D.drawString(text, (int) (d.width / 2 - sb.getWidth() / 2),
					(int) (d.height / 2 + sb.getHeight() / 2 - 2));
			g2D.dispose();
		}
	}

	public void setText(String text) {
		this.text = text;
		repaint();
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
	public void show() {
		Animation.setAlpha(this, 1.0f);
	}

	@Override
	public void hide() {
		Animation.setAlpha(this, 0.0f);
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	@Override
	public Dimension getPreferredSize() {
		Rectangle2D r = getFont().getStringBounds(text,
				getFontMetrics(getFont()).getFontRenderContext());
		// The preferred height is the text height plus 6 pixels.
		return new Dimension((int) r.getWidth() + margin, (int) r.getHeight()
				+ 6);
	}
}
