package renterio.awt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

/**
 * A small button drawn by its parent figure: the parent calls paint from its own painting, and the
 * button follows the parent's mouse events inside its shape. The shape is a rectangle in the
 * parent's own coordinates. A click (press and release inside the shape) tells the listeners.
 */
public class ShapeButton {
	private IFigure parent;
	private Rectangle shape;
	private Path image;
	private boolean hoover;
	private boolean pressed;
	private float normalAlpha = 0.3f, hooverAlpha = 0.8f, pressedAlpha = 0.1f, borderAlpha = 0.4f;
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private MouseListener mouseListener = new MouseListener.Stub() {
		@Override
		public void mousePressed(MouseEvent me) {
			if (me.button == 1 && contains(toLocal(me))) {
				pressed = true;
				me.consume();
				parent.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			if (pressed) {
				pressed = false;
				parent.repaint();
				if (contains(toLocal(me))) {
					me.consume();
					fireSelected();
				}
			}
		}
	};

	private MouseMotionListener motionListener = new MouseMotionListener.Stub() {
		@Override
		public void mouseMoved(MouseEvent me) {
			setHoover(contains(toLocal(me)));
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			setHoover(contains(toLocal(me)));
		}

		@Override
		public void mouseExited(MouseEvent me) {
			setHoover(false);
		}
	};

	public ShapeButton(IFigure parent, Rectangle shape) {
		this.parent = parent;
		this.shape = shape;
		parent.addMouseListener(mouseListener);
		parent.addMouseMotionListener(motionListener);
	}

	private Point toLocal(MouseEvent me) {
		return new Point(me.x - parent.getBounds().x, me.y - parent.getBounds().y);
	}

	private void setHoover(boolean hoover) {
		if (this.hoover != hoover) {
			this.hoover = hoover;
			parent.repaint();
		}
	}

	private void fireSelected() {
		Event event = new Event();
		Widget widget = Display.getCurrent().getCursorControl();
		event.widget = widget != null ? widget : Display.getCurrent().getActiveShell();
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	public void addListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void setShape(Rectangle shape) {
		this.shape = shape;
	}

	/**
	 * The path is drawn in the parent's coordinates, like the shape.
	 */
	public void setImage(Path image) {
		this.image = image;
	}

	/**
	 * The fill opacity when idle, hovered and pressed, and the opacity of the outline and image.
	 */
	public void setAlphaValues(float normal, float hoover, float pressed, float border) {
		this.normalAlpha = normal;
		this.hooverAlpha = hoover;
		this.pressedAlpha = pressed;
		this.borderAlpha = border;
	}

	public boolean contains(Point point) {
		return shape.contains(point);
	}

	public boolean isPressed() {
		return pressed;
	}

	public boolean isHoover() {
		return hoover;
	}

	public void paint(Graphics g) {
		g.pushState();
		float alpha = pressed ? pressedAlpha : hoover ? hooverAlpha : normalAlpha;
		g.setAlpha(Math.round(alpha * 255));
		g.setBackgroundColor(GUI.SWTColor(GUI.RGB_WHITE));
		g.fillRoundRectangle(shape, 4, 4);
		g.setAlpha(Math.round(borderAlpha * 255));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		g.drawRoundRectangle(new Rectangle(shape.x, shape.y, shape.width - 1, shape.height - 1), 4, 4);
		if (image != null) {
			g.setAlpha(255);
			g.drawPath(image);
		}
		g.popState();
	}

	/**
	 * Stops following the parent's mouse events.
	 */
	public void dispose() {
		parent.removeMouseListener(mouseListener);
		parent.removeMouseMotionListener(motionListener);
	}
}
