/*
 * Shows a location and its sub-locations as scaled line drawings on an SWT canvas, through a
 * draw2d lightweight system whose root figure is laid out by LocationLayout. setInput builds a
 * vertical LocationComponent for the main location and a rotated one for each sub-location. It
 * copies the registered selection listeners onto each component and selects the one equal to the
 * given selection. LocationLayout gives every component one shared scale, and each component draws
 * its sizes' line shapes at that scale, centred in its bounds. Listeners must be added before
 * setInput, because they are copied only when components are built, and refresh needs the content
 * that setInput supplies.
 */
package renterio;

import common.Util;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.util.GUI;

public class LocationViewer extends Canvas {
	
	/**
	 * Root draw2d figure whose children are all LocationComponents, which the casts in the layout,
	 * setSelection and refresh rely on.
	 */
	private Figure panel;
	/**
	 * Listeners copied onto every component that setInput creates; one added later does not reach
	 * components that already exist.
	 */
	private List<SelectionListener> listeners;
	/**
	 * While false, setInput only clears the panel and paints it grey.
	 */
	private boolean enabled = true;
	private LocationViewerContentProvider<?> content;
	private Object selection;
	
	/**
	 * Supplies the main location, its sub-locations, the sizes drawn for each location, and the
	 * surface whose colour becomes the panel background.
	 */
	public interface LocationViewerContentProvider<T> {
		T getMainLocation();	
		List<T> getSubLocations();
		List<Size> getSizes(T l);
		Surface getSurface();
	}
	
	/**
	 * The lightweight system ties the draw2d figure tree to this canvas, with panel as its root
	 * content.
	 */
	public LocationViewer(Composite parent, int type) {
		super(parent, type);
		LightweightSystem lws = new LightweightSystem(this);
		panel = new Figure();
		lws.setContents(panel);
		panel.setLayoutManager(new LocationLayout());
		listeners = new ArrayList<SelectionListener>();
	}

	public void addListener(SelectionListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Only recolours the background; the components are untouched.
	 */
	public void setSurface(Surface surface) {
		panel.setBackgroundColor(GUI.SWTColor(surface.getColor()));
		panel.repaint();
	}
	
	/**
	 * One selectable figure that draws a single location's sizes as outlines; vertical marks the
	 * main location, and the others are drawn turned by a quarter turn.
	 */
	public static class LocationComponent<T> extends CustomComponent {
		
		private T object;
		private LocationViewerContentProvider<T> content;
		private boolean vertical;
		/**
		 * Set by LocationLayout; it stays 0 until the first layout, so shapes drawn before then
		 * collapse to nothing.
		 */
		private double scale;
		
		public LocationComponent(LocationViewerContentProvider<T> content, T object, boolean vertical) {
			this.content = content;
			this.object = object;
			this.vertical = vertical;
			refresh();
		}
		
		/**
		 * Recomputes the preferred size from the union bounds of all size shapes, at least 1 each
		 * way so the layout's divisions by it stay finite; shapes spanning 120 by 30 give 120x30
		 * when vertical and 30x120 otherwise.
		 */
		public void refresh() {
			GeneralPath maxpath = new GeneralPath();
			for (Size s : content.getSizes(object)) {
				maxpath.append(s.getLineShape(), false);
			}
			java.awt.Rectangle r = maxpath.getBounds();
			// Non-vertical components are drawn rotated, so width and height swap
			this.setPreferredSize(vertical ? new Dimension((int) Math.max(1, r.getWidth()), 
					(int) Math.max(1, r.getHeight())) :
                new Dimension((int) Math.max(1, r.getHeight()), 
					(int) Math.max(1, r.getWidth())));
		}
		
		public Object getObject() {
			return object;
		}
		public boolean isVertical() {
			return vertical;
		}
		
		public void setScale(double scale) {
			this.scale = scale;
		}
		
		@Override
		protected void drawBodyBg(Graphics g) {
			// Only the main component fills its background, in the graphics' current background
			// colour.
			if (this.isVertical()) {
				g.fillRectangle(0, 0, getSize().width, getSize().height);
			}
			for (Size s : content.getSizes(object)) {
				g.setForegroundColor(GUI.SWTColor(s.getColor()));
			
				AffineTransform at = new AffineTransform();
				GeneralPath p = s.getLineShape();
				// Scales to 99% of the layout scale, leaving a small margin inside the area the
				// layout reserved.
				at.scale(scale * 0.99, scale * 0.99);
				Shape shape = p.createTransformedShape(at);

				// Rotating 90 degrees about the origin turns y into minus x, so the translation by
				// the shape's former height brings it back into positive x.
				if (!isVertical()) {
					at = new AffineTransform();
					at.translate(shape.getBounds().getHeight(), 0);
					at.rotate(Math.PI / 2.0);
					shape = at.createTransformedShape(shape);
				}
					
				// Centres the shape: a 200x100 component and a 120x60 shape give an offset of (40,
				// 20).
				at = new AffineTransform();
				at.translate((this.getSize().width - shape.getBounds().getWidth()) / 2.0, 
								(this.getSize().height - shape.getBounds().getHeight()) / 2.0);
				shape = at.createTransformedShape(shape);
				
				// An SWT Path holds an OS resource, so it is disposed right after each size is
				// drawn.
				Path path = new Path(Display.getDefault());
				
				// Convert the AWT shape into an SWT path
				PathIterator pi = shape.getPathIterator(null);
				float coords[] = new float[6];
				// Each AWT segment type maps to the SWT call with the same meaning; coords holds
				// up to three points.
				while (!pi.isDone()) {
					int type = pi.currentSegment(coords);
					switch (type) {
						case PathIterator.SEG_MOVETO:
							path.moveTo(coords[0], coords[1]);
							break;
						case PathIterator.SEG_LINETO:
							path.lineTo(coords[0], coords[1]);
							break;
						case PathIterator.SEG_QUADTO:
							path.quadTo(coords[0], coords[1], coords[2], coords[3]);
							break;
						case PathIterator.SEG_CUBICTO:
							path.cubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
							break;
						case PathIterator.SEG_CLOSE:
							path.close();
							break;
					}
					pi.next();
				}
				// Math.round(1.3f) yields a line width of 1.
				g.setLineWidth(Math.round(1.3f));
				g.drawPath(path);
				path.dispose();
			
			}
			
		}

		@Override
		protected void drawHeaderBg(Graphics g) {
			
		}

		@Override
		protected void drawHeaderFg(Graphics g) {
			
		}

		@Override
		protected void drawFooterBg(Graphics g) {
			
		}

		@Override
		protected void drawFooterFg(Graphics g) {
			
		}

		@Override
		protected void drawBodyFg(Graphics g) {
			
		}

		@Override
		protected void drawHoover(Graphics g) {
			// Hover shows a 3-pixel orange frame inset by one pixel, with alpha taken from
			// calcAlpha.
			g.setAlpha(calcAlpha(0.4f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
			g.setLineWidth(Math.round(3.0f));
			g.drawRectangle(1, 1, getSize().width - 3, getSize().height - 3);
			
		}

		@Override
		protected void drawSelectedNotHoover(Graphics g) {
			
		}

		@Override
		protected void drawSelected(Graphics g) {
			// Selection shows as a translucent orange fill over the component.
			g.setAlpha(calcAlpha(0.2f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
			g.fillRectangle(1, 1, getSize().width, getSize().height);
		}
	}

	/**
	 * Places the main component over the whole inset area, stacks the rest as equal rows, then
	 * picks one scale at which every component's preferred size fits.
	 */
	private static class LocationLayout extends AbstractLayout {

		public void layout(IFigure container) {
			int i = 0;
			Rectangle bounds = container.getBounds();
			// Leaves a 10-pixel margin on each side.
			bounds = new Rectangle(bounds.x + 10, bounds.y + 10, bounds.width - 20, bounds.height - 20);
			// The vertical (main) component fills the area, the others are stacked as rows
			for (LocationComponent<?> lc : (List<LocationComponent<?>>) container.getChildren()) {
				if (lc.isVertical()) {
				
					lc.setBounds(bounds);
				} else {
					// Rows split the height among all children but the main one: 400 px and two
					// sub-locations give dy 200 and rows 195 high, with x fixed at 5.
					int dy = bounds.height / (container.getChildren().size() - 1);
					lc.setBounds(new Rectangle(5, 8 + i * dy, bounds.width, dy - 5));
					i++;
				}
			}
			
			// The scale is the minimum of each component's height and width ratios; with an inset
			// of 500x400, a main component preferring 200x100 gives 4 and 2.5, and a row
			// preferring 40x100 gives 195/100 = 1.95 and 12.5, so the scale is 1.95.
			double scale = Double.MAX_VALUE;
			Dimension size = bounds.getSize();
			for (LocationComponent<?> c : (List<LocationComponent<?>>) container.getChildren()) {
				Dimension d = c.getPreferredSize();
				if (!c.isVertical()) {
					int dy = bounds.height / (container.getChildren().size() - 1) - 5;
					if ((double) dy / d.height < scale) {
						scale = (double) dy / d.height;
					}
				} else {
					if ((double) size.height / d.height < scale) {
						scale = (double) size.height / d.height;
					}
				}
				if ((double) size.width / d.width < scale) {
					scale = (double) size.width / d.width;
				}
			
			}
			
			// Narrows each row to its scaled width plus 10, centred: with width 500, preferred
			// width 40 and scale 1.95, dx = 500 - 78 - 10 = 412, so the row moves right by 206 and
			// becomes 88 wide.
			for (LocationComponent<?> c : (List<LocationComponent<?>>) container.getChildren()) {
				Dimension d = c.getPreferredSize();
				int dx = Math.max(0, bounds.width - (int) (d.width * scale) - 10);
				Rectangle b = c.getBounds();
				
				c.setScale(scale);
				if (!c.isVertical() && d.width > 0) {
					c.setBounds(new Rectangle(b.x + dx / 2, b.y, b.width - dx, b.height));
				}
			}
			
		}
		
		/**
		 * Reports Short.MAX_VALUE both ways, whatever the children or hints.
		 */
		protected Dimension calculatePreferredSize(IFigure container,
					int wHint, int hHint) {
			return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
		}

		
		
	}

	/**
	 * Content and selection are stored before the enabled check, so refresh still finds content
	 * after a disabled call; the main component is always added first.
	 */
	public <T> void setInput(LocationViewerContentProvider<T> content, T selection) {
		this.content = content;
		this.selection = selection;
		if (!enabled) {
			panel.removeAll();
			panel.setBackgroundColor(GUI.SWTColor(new Color(210, 210, 210)));
			return;
		}
		panel.removeAll();
		panel.setBackgroundColor(GUI.SWTColor(content.getSurface().getColor()));
		LocationComponent<T> c = new LocationComponent<T>(content, content.getMainLocation(), true);
		for (SelectionListener sL : listeners) {
			c.addSelectionListener(sL);
		}
		panel.add(c);
		// Selection is matched with equals against the main location and each sub-location.
		if (content.getMainLocation().equals(selection)) {
			c.select(true);
		}
		for (T l : content.getSubLocations()) {
			c = new LocationComponent<T>(content, l, false);
			for (SelectionListener sL : listeners) {
				c.addSelectionListener(sL);
			}
			panel.add(c);
			if (l.equals(selection)) {
				c.select(true);
			}
		}
		// Lays out at once so the components get their scale before the repaint.
		panel.getLayoutManager().layout(panel);
		panel.repaint();
	}

	@Override
	public void setEnabled(boolean b) {
		// Disabling clears the components, but enabling again does not rebuild them; setInput has
		// to be called again.
		this.enabled = b;
		if (!enabled) {
			panel.removeAll();
			panel.setBackgroundColor(GUI.SWTColor(new Color(210, 210, 210)));
		}
	}

	public void setSelection(Object location) {
		// Selects each component whose object equals location and deselects all the others.
		for (LocationComponent<?> c : (List<LocationComponent<?>>) panel.getChildren()) {
			c.select(location.equals(c.getObject()));
		}
	}

	public void refresh() {
		// Rebuilds each component's preferred size from its current sizes, then lays out again so
		// the scale follows.
		for (LocationComponent<?> c : (List<LocationComponent<?>>) panel.getChildren()) {
			c.refresh();
		}
		panel.getLayoutManager().layout(panel);
		panel.setBackgroundColor(GUI.SWTColor(content.getSurface().getColor()));
		panel.repaint();
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
		
	}

	public void setInput(Location location, EditionLocationWrapper elw) {
		Arena selection = (Arena) location;
		// When the parent is an arena it becomes the main location, so the given arena shows as a
		// selected sub-location next to its siblings, which are the ArenaImpl children for the
		// wrapper's entity.
		if (location.getParent() instanceof Arena) {
			location = ((Arena) location.getParent());
		}
		final Arena arena = (Arena) location;
		setInput(new LocationViewerContentProvider<Arena>() {

			public Arena getMainLocation() {
				return arena;
			}

			public List<Size> getSizes(Arena l) {
				return l.getSupportedSizes();
			}

			public List<Arena> getSubLocations() {
				return Util.convertList(arena.getChildren(ArenaImpl.class, elw.getEntity()));
			}

			public Surface getSurface() {
				return arena.getSurface();
			}
		}, selection);
	}
	
}
