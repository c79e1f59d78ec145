/*
 * A 15×15 clickable check box with a hand cursor. It is drawn as a rounded square outlined in the
 * foreground color over a half-alpha background fill. A filled inner square appears when it is
 * selected, and a fainter one while it is hovered.
 */
package valberio;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class ColorTag extends Component implements Transparant, Interactive {
	private float alpha;
	private Interactions interactions = new Interactions(this);

	public ColorTag() {
		interactions.setCheck(true);
		setPreferredSize(new Dimension(15, 15));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setBackground(Color.WHITE);
	}

	@Override
	public float getAlpha() {
		// Inside a Transparant parent the larger alpha wins. A tag with alpha 0 in a parent at 0.8
		// therefore paints at 0.8.
		if (getParent() instanceof Transparant)
			return Math.max(alpha, ((Transparant) getParent()).getAlpha());
		else
			return alpha;
	}

	@Override
	public void setAlpha(float alpha) {
		// No repaint happens here; the value is used on the next paint.
		this.alpha = alpha;
	}

	@Override
	public Interactions getInteractions() {
		return interactions;
	}

	@Override
	public void update() {
		repaint();
	}

	public void paint(Graphics g) {
		Graphics2D g2D = (Graphics2D) g.create();
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				getAlpha() * 0.5f));
		g2D.setColor(getBackground());
		g2D.fillRoundRect(1, 1, 13, 13, 5, 5);
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				getAlpha()));
		g2D.setStroke(new BasicStroke(2));
		g2D.setColor(getForeground());
		g2D.drawRoundRect(1, 1, 12, 12, 5, 5);
		// Selection takes precedence over hover, so a selected tag never shows the fainter hover
		// mark.
		if (interactions.isSelected())
			g2D.fillRoundRect(4, 4, 7, 7, 3, 3);
		else if (interactions.isHoover()) {
			// The hover mark uses 0.6 of the effective alpha, for example 0.48 at alpha 0.8.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					getAlpha() * 0.6f));
			g2D.fillRoundRect(4, 4, 7, 7, 3, 3);
		}
		g2D.dispose();
	}
}
