/*
 * Keeps its own list of elements, rebuilt from the content provider in internalRefresh, together
 * with one selected element and a set of defaults, and draws them all on a single canvas. Layout
 * is computed on demand: getTileSize scans every element's image for the largest, and
 * getTileBounds places tile i by a column count derived from the canvas width. Both paint and
 * indexAt use these two methods, so a click hits the same rectangle that was drawn. The selection
 * lives only in the selected field; clicks and setSelectionToWidget change it and redraw.
 */
package renterio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

/**
 * A viewer that shows its elements as tiles, each the label provider's image above its text, in
 * rows that wrap with the width. A click selects one tile. With SWT.CHECK the selected tile gets a
 * check mark, otherwise a frame. Elements set as defaults get a tinted tile.
 */
public class ImageChooserViewer extends StructuredViewer {
	/**
	 * Height reserved below each image for its label text.
	 */
	private static final int TEXT_HEIGHT = 20;

	private TileCanvas canvas;
	private boolean check;
	private List<Object> elements = new ArrayList<Object>();
	private Object selected;
	private Set<Object> defaults = new HashSet<Object>();
	private Point imageSize;
	private int margin = 10;

	private class TileCanvas extends Canvas {
		public TileCanvas(Composite parent, int style) {
			// Double buffering avoids flicker, since every redraw repaints all tiles.
			super(parent, style | SWT.DOUBLE_BUFFERED);
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			Point tile = getTileSize();
			// Without a width hint the canvas asks to be wide enough to hold all elements on one
			// row, and at least one tile wide.
			int width = wHint != SWT.DEFAULT ? wHint : Math.max(1, elements.size()) * tile.x + margin;
			// Example: width 250, margin 10 and tile width 80 give (250-10)/80 = 3 columns, and 7
			// elements then need (7+3-1)/3 = 3 rows.
			int columns = Math.max(1, (width - margin) / tile.x);
			int rows = (elements.size() + columns - 1) / columns;
			int height = hHint != SWT.DEFAULT ? hHint : Math.max(1, rows) * tile.y + margin;
			Rectangle trim = computeTrim(0, 0, width, height);
			return new Point(trim.width, trim.height);
		}
	}

	public ImageChooserViewer(Composite parent, int style) {
		// SWT.CHECK is used as a viewer option here, not a canvas style, so it is removed before
		// the canvas is created.
		check = (style & SWT.CHECK) != 0;
		canvas = new TileCanvas(parent, style & ~SWT.CHECK);
		canvas.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A disabled canvas ignores clicks, although it is still drawn, with grey text.
				if (!canvas.isEnabled())
					return;
				int index = indexAt(e.x, e.y);
				// Clicking the tile that is already selected does nothing, so no repeated
				// selection event fires; a click can never clear the selection.
				if (index >= 0 && elements.get(index) != selected) {
					selected = elements.get(index);
					canvas.redraw();
					fireSelectionChanged(new SelectionChangedEvent(ImageChooserViewer.this, getSelection()));
				}
			}
		});
		// hookControl lets the StructuredViewer base class attach its own listeners, such as
		// disposal handling, to the canvas.
		hookControl(canvas);
	}

	@Override
	public Control getControl() {
		return canvas;
	}

	/**
	 * Images are drawn scaled to this size; by default at their own size.
	 */
	public void setImageSize(int width, int height) {
		imageSize = new Point(width, height);
		canvas.redraw();
	}

	public void setMargins(int margin) {
		this.margin = margin;
		canvas.redraw();
	}

	public void setEnabled(boolean enabled) {
		canvas.setEnabled(enabled);
		canvas.redraw();
	}

	public void setDefaults(Collection<?> defaults) {
		this.defaults = new HashSet<Object>(defaults);
		canvas.redraw();
	}

	/**
	 * The element shown at the index, or null.
	 */
	public Object getElementAt(int index) {
		return index >= 0 && index < elements.size() ? elements.get(index) : null;
	}

	/**
	 * Selects the element shown at the index, as a click on it would.
	 */
	public void setSelection(int index) {
		setSelection(new StructuredSelection(getElementAt(index)), true);
	}

	/**
	 * The index of the selected element, or -1.
	 */
	public int getSelectionIndex() {
		return elements.indexOf(selected);
	}

	private Image getImage(Object element) {
		// Without an ILabelProvider there is no image, and the text falls back to the element's
		// string form.
		return getLabelProvider() instanceof ILabelProvider ? ((ILabelProvider) getLabelProvider()).getImage(element) : null;
	}

	private String getText(Object element) {
		if (getLabelProvider() instanceof ILabelProvider) {
			String text = ((ILabelProvider) getLabelProvider()).getText(element);
			return text != null ? text : "";
		}
		return "" + element;
	}

	private Point getImageSize(Image image) {
		// A fixed image size overrides every image's own size, including a missing image, so all
		// tiles share the same size.
		if (imageSize != null)
			return imageSize;
		if (image == null)
			return new Point(0, 0);
		return new Point(image.getBounds().width, image.getBounds().height);
	}

	/**
	 * The size of a tile including the margin after it: large enough for the biggest image.
	 */
	private Point getTileSize() {
		// Tiles are at least 60 pixels wide and 10 pixels wider than the widest image. Example:
		// 48x48 images with margin 10 give a width of max(60, 58) + 10 = 70 and a height of 48 +
		// 20 + 10 + 10 = 88.
		int width = 60, height = 0;
		for (Object element : elements) {
			Point size = getImageSize(getImage(element));
			width = Math.max(width, size.x + 10);
			height = Math.max(height, size.y);
		}
		return new Point(width + margin, height + TEXT_HEIGHT + 10 + margin);
	}

	private Rectangle getTileBounds(int index, Point tile) {
		// The column count comes from the current client width, so tiles rewrap on resize; there
		// is at least one column even when the canvas is narrower than a tile.
		int columns = Math.max(1, (canvas.getClientArea().width - margin) / tile.x);
		// The margin is cut from each tile's size so tiles sit one margin apart. Example: index 4
		// with 3 columns, tile 70x88 and margin 10 gives x = 10 + 70 = 80, y = 10 + 88 = 98 and
		// size 60x78.
		return new Rectangle(margin + (index % columns) * tile.x, margin + (index / columns) * tile.y, tile.x - margin, tile.y - margin);
	}

	private int indexAt(int x, int y) {
		Point tile = getTileSize();
		// A linear search over all tiles; a click in a gap or margin finds no tile and gives -1.
		for (int i = 0; i < elements.size(); i++) {
			if (getTileBounds(i, tile).contains(x, y))
				return i;
		}
		return -1;
	}

	private void paint(GC gc) {
		Point tile = getTileSize();
		gc.setAntialias(SWT.ON);
		for (int i = 0; i < elements.size(); i++) {
			Object element = elements.get(i);
			Rectangle r = getTileBounds(i, tile);
			// The default tint is filled first so the image and text are drawn on top of it.
			if (defaults.contains(element)) {
				gc.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				gc.fillRoundRectangle(r.x, r.y, r.width, r.height, 8, 8);
			}
			Image image = getImage(element);
			Point size = getImageSize(image);
			if (image != null) {
				Rectangle b = image.getBounds();
				// Draws the whole image into the target size, which scales it when setImageSize is
				// in effect, centred horizontally and 5 pixels below the tile's top.
				gc.drawImage(image, 0, 0, b.width, b.height, r.x + (r.width - size.x) / 2, r.y + 5, size.x, size.y);
			}
			String text = getText(element);
			gc.setForeground(canvas.getDisplay().getSystemColor(canvas.isEnabled() ? SWT.COLOR_BLACK : SWT.COLOR_GRAY));
			int textWidth = gc.textExtent(text).x;
			// A label wider than the tile starts at the tile's left edge and may run past its
			// right edge.
			gc.drawText(text, r.x + Math.max(0, (r.width - textWidth) / 2), r.y + size.y + 8, true);
			if (element == selected) {
				gc.setForeground(GUI.SWTColor(GUI.RGB_ORANGE));
				gc.setLineWidth(2);
				// The check mark is a three-point polyline near the tile's top right corner.
				if (check) {
					gc.drawPolyline(new int[] { r.x + r.width - 16, r.y + 10, r.x + r.width - 11, r.y + 15, r.x + r.width - 4, r.y + 4 });
				} else {
					gc.drawRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
				}
				// Restores the default line width so the next tile is not drawn with the thicker
				// line.
				gc.setLineWidth(1);
			}
		}
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	@Override
	protected void internalRefresh(Object element) {
		// The element argument is ignored, so every refresh rebuilds the whole list from the
		// root's sorted children.
		elements = new ArrayList<Object>(Arrays.asList(getSortedChildren(getRoot())));
		// A selected element that is no longer among the children is dropped without a selection
		// event.
		if (!elements.contains(selected))
			selected = null;
		Composite parent = canvas.getParent();
		// Sizes the canvas to the parent's width so rows wrap; before the parent has a width, the
		// canvas is sized for a single row.
		canvas.setSize(canvas.computeSize(parent.getClientArea().width > 0 ? parent.getClientArea().width : SWT.DEFAULT, SWT.DEFAULT));
		parent.layout();
		canvas.redraw();
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		// No per-element widgets exist, so item lookups return null and doUpdateItem does nothing;
		// changes show only through refresh.
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
	}

	@Override
	protected List getSelectionFromWidget() {
		List<Object> list = new ArrayList<Object>();
		if (selected != null)
			list.add(selected);
		return list;
	}

	@Override
	protected void setSelectionToWidget(List list, boolean reveal) {
		// Only the first element of the list is used, and only if it is currently shown; otherwise
		// the selection is cleared.
		selected = list != null && !list.isEmpty() && elements.contains(list.get(0)) ? list.get(0) : null;
		canvas.redraw();
	}

	/**
	 * Left empty, so a selection set with reveal does not scroll to the element.
	 */
	@Override
	public void reveal(Object element) {
	}
}
