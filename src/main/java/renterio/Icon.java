package renterio;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import renterio.util.GUI;

/**
 * The Icon control functions as a more user interface friendly Image control.
 * Whereas the Image control does not support image scaling only image disposal
 * this class implements that functionality.
 * 
 */
public class Icon extends Canvas {

    /**
     * The image that this icon displays. If there are no images the icon won't
     * be painted
     */
    private Image image;

    /**
     * The overlay that is painted over the icon
     */
    private Image overlay;

    /**
     * Create a new Icon
     * 
     * @param parent the parent composite
     * @param style the style of the canvas
     */
    public Icon(final Composite parent, final int style) {
        super(parent, style);

        addPaintListener(new PaintListener() {
            public void paintControl(final PaintEvent e) {
                if (image != null) {
                    Rectangle bounds = getBounds();
                    Rectangle size = image.getBounds();
                    // Centres the image; bounds 40 wide with a 16 wide image gives x = 12. It goes
                    // negative when the image is larger.
                    int x = (bounds.width - size.width) / 2;
                    int y = (bounds.height - size.height) / 2;
                    e.gc.drawImage(image, x, y);
                    // The overlay is drawn only over a base image, at the position computed from
                    // the base image's size.
                    if (overlay != null) {
                        size = image.getBounds();
                        x = (bounds.width - size.width) / 2;
                        y = (bounds.height - size.height) / 2;
                        e.gc.drawImage(overlay, x, y);
                    }
                }
            }
        });
    }

    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        // With no image, the GridData hints are reported if present, otherwise 0 x 0.
        if (image == null) {
            if (getLayoutData() instanceof GridData) {
                GridData data = (GridData) getLayoutData();
                return new Point(data.widthHint, data.heightHint);
            }
            return new Point(0, 0);
        } else {
            Rectangle b = image.getBounds();
            // Width is at least wHint; hHint is ignored and the height is the image height.
            return new Point(Math.max(b.width, wHint), b.height);
        }
    }

    @Override
    public Point computeSize(final int wHint, final int hHint) {
        return computeSize(wHint, hHint, false);
    }

    /**
     * Scale this image to (an multiple of) a certain size. This will only be
     * correct if the image is set before this method is called.
     * 
     * @param scale the factor to dimension the icon in.
     */
    public void setScale(double scale) {
        // Relative to the current image size: 16x16 at scale 1.5 becomes 24x24. The scaled image
        // is handed to GUI.disposer for this control and replaces the displayed one.
        Point size = computeSize(-1, -1);
        Image i = image;
        Image image = new Image(i.getDevice(), i.getImageData().scaledTo((int) (scale * size.x),
                (int) (scale * size.y)));
        GUI.disposer(this, image);
        setBackgroundImage(image);
    }

    public void setBackgroundImage(final Image image) {
        this.image = image;
    }

    public void setForegroundImage(final Image image) {
        this.overlay = image;
    }

    /**
     * Dispose of the image that this icon uses
     */
    public void disposeImage() {
        // The field keeps pointing at the disposed image.
        if (image != null) {
            image.dispose();
        }
    }
}
