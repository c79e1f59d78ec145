/*
 * Draws the sidebar button for a source as a rounded gradient card with a centred icon and a short
 * label below it, animating its size and opacity with hover and selection state. Selection behaves
 * like a radio button, and dragging something onto the card selects it, which switches to that
 * source during a drag. An optional close button sits in the top-right corner and is visible only
 * while hovered.
 */
package valberio.source;

import common.T;
import common.Util;

import valberio.CenteredPanel;
import valberio.ImageButton;
import valberio.Interactions;
import valberio.Interactive;
import valberio.Transparant;
import valberio.tasks.Animation;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A component that is used in the source bar to represent a source.
 */
public class SourceComponent extends CenteredPanel implements Transparant, Interactive {
	private Interactions interactions;
	
	/**
	 * Places the first child, the close button, in the top-right corner with a 5-pixel margin and
	 * reports a fixed 85 by 110 size; it assumes exactly that child has been added.
	 */
	private static class SourceCompontLayout implements LayoutManager {
	
		public void addLayoutComponent(String name, Component comp) {}
	
		public void layoutContainer(Container parent) {
			Component button = parent.getComponent(0);
			Dimension d = button.getPreferredSize();
			button.setBounds(parent.getWidth() - d.width - 5, 5, d.width, d.height);
		}
	
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(85, 110);
		}
	
		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(85, 110);
		}
	
		public void removeLayoutComponent(Component comp) {
		}
	}
	
	public SourceComponent() {
		this.interactions = new Interactions(this);
		// Radio mode makes selecting one source component behave as a choice among its group
		// rather than a free toggle.
		this.interactions.setRadio(true);
		
		setBackground(Color.WHITE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setSize(new Dimension(70, 70));
		
		DropTarget dropTarget = new DropTarget();
		dropTarget.setComponent(this);
		try {
			dropTarget.addDropTargetListener(new DropTargetAdapter() {
				// Selecting on drag entry lets a drag pick a source before anything is dropped;
				// the drop itself is rejected.
				public void dragEnter(DropTargetDragEvent dtde) {
					if(!SourceComponent.this.getInteractions().isSelected()){
						SourceComponent.this.getInteractions().setSelected(true);
					}
				}
				
				@Override
				public void drop(DropTargetDropEvent dtde) {
					dtde.rejectDrop();
				}
			});
		} catch (Exception e) {}
	}
	
	private float alpha = 1;
	private Image image;
	private String label = "";
	private ImageButton closeButton;
	
	/**
	 * Chooses a target size and opacity from the interaction state, with selection taking priority
	 * over hover: selected 80 by 105 fully opaque, hovered 75 by 100 fully opaque, otherwise 70 by
	 * 95 at half opacity.
	 */
	public void resize() {
		if(closeButton!=null){
			closeButton.setVisible(interactions.isHoover());
		}
		if(interactions.isSelected()) {
			Animation.setSize(this, new Dimension(80, 105), true);
			Animation.setAlpha(this, 1f);
		} else if(interactions.isHoover()) {
			Animation.setSize(this, new Dimension(75, 100), true);
			Animation.setAlpha(this, 1f);
		} else {
			Animation.setSize(this, new Dimension(70, 95), true);
			Animation.setAlpha(this, .5f);
		}
	}
	
	private static final int LABEL_HEIGHT = 25;
	/**
	 * The bottom 25 pixels are kept for the label; the card, centred image and hover outline all
	 * use the height above them.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2D = (Graphics2D)g.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension d = getSize();
		g2D.setPaint(new GradientPaint(0f, 0f, new Color(230, 230, 230), getSize().width, getSize().height-SourceComponent.LABEL_HEIGHT, new Color(250, 250, 250)));
		// The current alpha, which resize animates, fades the whole card.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2D.fillRoundRect(0, 0, d.width, d.height - SourceComponent.LABEL_HEIGHT, 30, 30);
		// Draw image
		if(image!=null){
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			g2D.drawImage(image, d.width/2 - (width/2), (d.height - SourceComponent.LABEL_HEIGHT)/2 - (height/2), null);
		}
		if(interactions.isHoover()) {
			g2D.setColor(Color.ORANGE);
			// The hover outline is drawn at a fixed low opacity independent of the card's alpha.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f));
			g2D.setStroke(new BasicStroke(5f));
			g2D.drawRoundRect(1, 1, d.width - 3, d.height - 3 - SourceComponent.LABEL_HEIGHT, 30, 30);
		}

		// Draw label.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2D.setColor(new Color(75, 75, 75));
		// The shortened label is written back to the field, so later paints start from the cut
		// text.
		label = Util.cutStringMiddle(label, 12);
		g2D.setFont(g2D.getFont().deriveFont(9f));
		Rectangle2D r = g2D.getFontMetrics().getStringBounds(label, g2D);
		// Subtracting the bounds' centre x centres the text horizontally; the baseline sits one
		// text height below the top of the label strip.
		g2D.drawString(label, (int)(d.width/2 - r.getCenterX()), (int)(d.height - SourceComponent.LABEL_HEIGHT + r.getHeight()));
		g2D.dispose();
	}
	
	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public Interactions getInteractions() {
		return interactions;
	}
	public void update() {
		resize();
		repaint();
	}
	
	/**
	 * Installs the corner layout and adds the close button, returning its interactions so the
	 * caller can react to a close click.
	 */
	public Interactions createCloseControl() {
		setLayout(new SourceCompontLayout());
		closeButton = new ImageButton();
		closeButton.setImage("cross.png");
		closeButton.setToolTipText(T.T("Stäng"));
		
		add(closeButton);
		validate();
		return closeButton.getInteractions();
	}
	
	public void setImage(Image image){
		// Only the width is checked, and wider images are scaled to a fixed 70 by 70 without
		// keeping the aspect ratio, so a 128 by 64 icon becomes 70 by 70; narrower images are kept
		// as they are.
		if(image.getWidth(null) > 70){
			this.image = image.getScaledInstance(70, 70, Image.SCALE_SMOOTH);
		} else {
			this.image = image;
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Looks on the classpath first, then under images/valberio/. On an IOException the trace is
	 * printed and the image is left unchanged.
	 */
	public void setImage(String filename) {
		try {
			URL url = getClass().getClassLoader().getResource("images/valberio/" + filename);
			if(url != null){
				setImage(ImageIO.read(url));
			} else {
				setImage(ImageIO.read(new File("images/valberio/" + filename)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
