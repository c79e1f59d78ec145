/*
 * A 100x120 thumbnail tile made of a caption, a progress label, a button bar, a tags bar and a
 * spinner, which a private layout manager places at fixed positions according to the order they
 * were added. setImage works out a thumbnail size that fits a 100-pixel square and starts
 * ThumbnailWorker, which scales the image off the event thread; when it finishes, the spinner is
 * hidden and paintComponent draws the thumbnail centred above the caption. ImageLoader reads a
 * file with ImageIO in the background and passes the result to setImage. Selection and hover state
 * live in an Interactions object: update recolours the caption and shows or hides the progress
 * label and button bar, and painting draws frames whose opacity comes from alpha.
 */
package valberio.folder;

import valberio.AlphaButtonBar;
import valberio.AlphaLabel;
import valberio.Interactions;
import valberio.Interactive;
import valberio.Transparant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class ImageControl extends JPanel implements Interactive, Transparant {
    /**
     * Finds children by index, so the constructor's add order (caption, progress, button bar,
     * tags, spinner) must be kept; with fewer than five children getComponent throws.
     */
    private static class ImageLayoutManager implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void layoutContainer(Container parent) {
            Component label = parent.getComponent(0);
            // The caption fills the strip below the 100x100 image square, from y 105 to 120.
            label.setBounds(0, 105, 100, 15);

            Component progress = parent.getComponent(1);
            progress.setBounds(30, 40, 40, 15);

            Component buttonBar = parent.getComponent(2);
            Dimension d = buttonBar.getPreferredSize();
            // Right-aligns the bar to x 95 using its preferred width; a bar 40 wide starts at x
            // 55.
            buttonBar.setBounds(95 - d.width, 5, d.width, 16);

            Component tags = parent.getComponent(3);
            tags.setBounds(5, 82, 38, 17);

            Component spinner = parent.getComponent(4);
            spinner.setBounds(20, 20, 60, 60);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // Always the 100x100 image square plus the 20-pixel caption strip, whatever the
            // children want.
            return new Dimension(100, 120);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(100, 120);
        }

        @Override
        public void removeLayoutComponent(Component comp) {}
    }

    /**
     * Writes the thumbnail field directly and reads image, imageWidth and imageHeight, so setImage
     * has to assign those before it calls execute.
     */
    private class ThumbnailWorker extends SwingWorker<Image, Void> {
        @Override
        protected Image doInBackground() throws Exception {
            thumbnail = image.getScaledInstance(imageWidth, imageHeight, Image.SCALE_SMOOTH);
            // Drawing the scaled instance once makes it produce its pixels in the background
            BufferedImage i = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY);
            Graphics g = i.getGraphics();
            g.drawImage(thumbnail, 0, 0, null);
            g.dispose();
            // Once the scaled copy holds its own pixels, only the thumbnail is drawn, so the
            // full-size image's cached resources can be released.
            image.flush();
            return thumbnail;
        }

        @Override
        protected void done() {
            // done runs on the event dispatch thread, so touching the spinner and calling repaint
            // here is allowed.
            spinner.setVisible(false);
            repaint();
        }
    }

    /**
     * If reading or setImage throws, the stack trace is printed and the control keeps no image.
     */
    private class ImageLoader extends SwingWorker<Image, Void> {
        private File image;

        public ImageLoader(File image) {
            this.image = image;
        }

        @Override
        protected Image doInBackground() throws Exception {
            return ImageIO.read(image);
        }

        @Override
        protected void done() {
            try {
                setImage(get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Image image;
    private Image thumbnail;
    private JLabel label;
    protected AlphaLabel progress;
    protected AlphaButtonBar buttonBar;
    protected AlphaButtonBar tags;
    private Interactions interactions;
    /**
     * Opacity of the selection and hover overlays, 0.3 unless setAlpha changes it.
     */
    private float alpha = .3f;
    /**
     * Size and centring offset of the thumbnail inside the 100x100 square, all set by setImage.
     */
    private int imageHeight;
    private int imageWidth;
    private int imageX;
    private int imageY;
    private DragSource source;
    private JLabel spinner;

    /**
     * Move gestures on the tile are forwarded to startDrag, which does nothing unless a subclass
     * overrides it.
     */
    public ImageControl(String name) {
        super();
        interactions = new Interactions(this);
        setLayout(new ImageLayoutManager());
        source = new DragSource();
        source.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_MOVE, new DragGestureListener() {
            @Override
            public void dragGestureRecognized(DragGestureEvent dge) {
                startDrag(source, dge);
            }
        });

        label = new JLabel(name);
        label.setToolTipText(name);
        label.setFont(new Font("Verdana", Font.PLAIN, 10));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        add(label);

        progress = new AlphaLabel();
        add(progress);

        buttonBar = new AlphaButtonBar();
        add(buttonBar);

        tags = new AlphaButtonBar();
        add(tags);

        // A relative path, so the spinner is looked up from the working directory.
        ImageIcon icon = new ImageIcon("images/valberio/spinner.gif");
        spinner = new JLabel(icon, SwingConstants.CENTER);
        spinner.setBackground(Color.WHITE);
        add(spinner);

        setPreferredSize(new Dimension(100, 120));
        setBackground(Color.WHITE);
    }

    public ImageControl(Image image, String name) {
        this(name);
        setImage(image);
    }

    /**
     * Only the file name becomes the caption; no image is loaded here, so hasImage stays false
     * until setImage runs.
     */
    public ImageControl(File image) {
        this(image.getName());
    }

    public void setImage(Image image) {
        this.image = image;

        // Scales the longer side to 100. For example, a 400x300 image gives scale 0.25, a 100x75
        // thumbnail and an offset of (0, 12).
        int max = Math.max(image.getWidth(null), image.getHeight(null));
        double scale = 100.0 / max;
        imageWidth = (int)Math.round(image.getWidth(null) * scale);
        imageHeight = (int)Math.round(image.getHeight(null) * scale);
        imageX = (100 - imageWidth) / 2;
        imageY = (100 - imageHeight) / 2;

        // Every call starts a fresh worker; the spinner stays visible until that worker finishes.
        new ThumbnailWorker().execute();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2D = (Graphics2D) g;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Dimension d = getSize();
        // The thumbnail stays null until the worker has run, so only the frame is drawn before
        // then.
        if (thumbnail != null) {
            g2D.drawImage(thumbnail, imageX, imageY, null);
        }
        g2D.setColor(Color.LIGHT_GRAY);
        // The frame covers the 100-pixel image square and leaves out the 20-pixel caption strip.
        g2D.drawRect(0, 0, d.width - 1, d.height - 20);
        if (interactions.isSelected()) {
            g2D.setColor(Color.BLUE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Tints the caption strip blue behind the label, which update turns white when the
            // tile is selected.
            g2D.fillRect(0, 105, d.width, 15);
            g2D.setStroke(new BasicStroke(3));
            g2D.drawRect(1, 1, d.width - 3,  d.height - 22);
        }
        if (interactions.isHoover()) {
            g2D.setColor(Color.ORANGE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2D.setStroke(new BasicStroke(3));
            g2D.drawRect(1, 1, d.width - 3,  d.height - 22);
        }
        // Puts the composite back to fully opaque after the translucent overlays.
        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    @Override
    public Interactions getInteractions() {
        return interactions;
    }

    /**
     * Has to be called after the selection or hover state changes, because neither the caption
     * colour nor the visibility of the progress label and button bar follow those flags on their
     * own.
     */
    @Override
    public void update() {
        if (interactions.isSelected()) {
            label.setForeground(Color.WHITE);
        } else {
            label.setForeground(Color.BLACK);
        }
        if (interactions.isHoover()) {
            progress.show();
            buttonBar.show();
        } else {
            progress.hide();
            buttonBar.hide();
        }
        repaint();
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void startDrag(DragSource source, DragGestureEvent dge) {}

    /**
     * Becomes true once setImage has run and stays true after the worker flushes the image.
     */
    public boolean hasImage() {
        return image != null;
    }
}
