/*
 * A 50×50 clickable tile with a hand cursor. It paints a translucent light-grey gradient rounded
 * square with an optional centered image, plus an orange ring while hovered. Its Interactions
 * helper runs in check mode. The Interactive update callback calls resize, which asks Animation to
 * grow the tile to 55×55 at full alpha on hover and to return it to 50×50 at half alpha otherwise.
 * It then repaints.
 */
package valberio;

import valberio.tasks.Animation;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class Button extends CenteredPanel implements Transparant, Interactive {
	private Interactions interactions;
	private Image image;
	private String label;

	public Button() {
		interactions = new Interactions(this);
		interactions.setCheck(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(50, 50));
		setSize(new Dimension(50, 50));
	}

	public void setImage(Image image) {
		// An image wider than 50 pixels is scaled to exactly 50×50, whatever its height or aspect
		// ratio. A narrower image is kept as is, even if it is tall.
		if (image.getWidth(null) > 50)
			this.image = image.getScaledInstance(50, 50, Image.SCALE_SMOOTH);
		else
			this.image = image;
	}

	public void setImage(String filename) {
		try {
			// The classpath is tried first, then a file under images/valberio/. A read error is
			// only printed and leaves the current image unchanged.
			URL url = getClass().getClassLoader().getResource("images/valberio/" + filename);
			if (url != null)
				setImage(ImageIO.read(url));
			else
				setImage(ImageIO.read(new File("images/valberio/" + filename)));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Alpha only affects the background fill. Its starting value of 0.5 matches the resting target
	 * that resize uses.
	 */
	private float alpha = 0.5f;

	public void resize() {
		if (interactions.isHoover()) {
			Animation.setSize(this, new Dimension(55, 55), true);
			Animation.setAlpha(this, 1f);
		} else {
			Animation.setSize(this, new Dimension(50, 50), true);
			Animation.setAlpha(this, 0.5f);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2D = (Graphics2D) g.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension d = getSize();
		// The gradient runs diagonally from grey 230 at the top-left to grey 250 at the
		// bottom-right.
		g2D.setPaint(new GradientPaint(0, 0, new Color(230, 230, 230),
				getSize().width, getSize().height, new Color(250, 250, 250)));
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha));
		g2D.fillRoundRect(0, 0, d.width, d.height, 30, 30);
		if (image != null) {
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			// The image is centered in the current size. For example, a 50-wide image on a 55-wide
			// tile is drawn at x = 27 - 25 = 2.
			g2D.drawImage(image, d.width / 2 - width / 2, d.height / 2 - height
					/ 2, null);
		}
		if (interactions.isHoover()) {
			g2D.setColor(Color.ORANGE);
			// The hover ring has a fixed 0.2 alpha, independent of the tile alpha. It uses a
			// 5-pixel stroke inset by 1 pixel.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.2f));
			g2D.setStroke(new BasicStroke(5));
			g2D.drawRoundRect(1, 1, d.width - 3, d.height - 3, 30, 30);
		}
		g2D.dispose();
	}

	@Override
	public float getAlpha() {
		return alpha;
	}

	@Override
	public void setAlpha(float alpha) {
		// No repaint happens here, so a new value shows only on the next paint.
		this.alpha = alpha;
	}

	@Override
	public Interactions getInteractions() {
		return interactions;
	}

	@Override
	public void update() {
		resize();
		repaint();
	}

	public void addActionListener(ActionListener listener) {
		interactions.addActionListener(listener);
	}
}
