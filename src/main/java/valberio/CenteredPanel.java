/*
 * A JPanel that remembers a center point and keeps that point fixed when resized, so size changes
 * grow or shrink it around its center. While lock is set, the panel's own moves do not recompute
 * the center from rounded corner coordinates. Any other call to setBounds or setLocation derives a
 * new center from the given corner and the size.
 */
package valberio;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public class CenteredPanel extends JPanel implements Centered {
	private Point2D center = new Point(0, 0);
	private boolean lock = false;

	@Override
	public Point getCenter() {
		return new Point((int) Math.round(center.getX()), (int) Math
				.round(center.getY()));
	}

	@Override
	public void setCenter(Point center) {
		this.center = center;
		lock = true;
		super.setLocation((int) Math.round(center.getX() - getWidth() / 2d),
				(int) Math.round(center.getY() - getHeight() / 2d));
		lock = false;
	}

	@Override
	public void setSize(Dimension d) {
		lock = true;
		// The corner is derived from the stored center and the new size. For example, center
		// (100,100) with size 55×55 gives 100 - 27.5 = 72.5, which Math.round makes 73.
		super.setLocation((int) Math.round(center.getX() - d.width / 2d),
				(int) Math.round(center.getY() - d.height / 2d));
		super.setSize(d);
		lock = false;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		if (!lock)
			center = new Point.Double(x + width / 2d, y + height / 2d);
		super.setBounds(x, y, width, height);
	}

	@Override
	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	@Override
	public void setLocation(int x, int y) {
		if (!lock) {
			Dimension d = this.getSize();
			center = new Point.Double(x + d.width / 2d, y + d.height / 2d);
		}
		super.setLocation(x, y);
	}

	@Override
	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}
}
