/*
 * Hosts a row of ProgressComponent parts on an SWT canvas through a Draw2D LightweightSystem and
 * acts as a small JFace-style viewer over them. refresh asks the content provider for elements,
 * builds one part per element and wires each part's selection events to the registered listeners.
 * ProgressLayout then orders the parts by indexOf. Selection is held both in the selected field
 * and in the parts' own flags. The inner ProgressViewerViewer adapts these methods to the JFace
 * Viewer API.
 */
package renterio.main;

import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.awt.CustomComponent;
import renterio.awt.Draw2DDNDSupport;
import renterio.awt.SelectionListener;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class ProgressViewer extends Canvas {

	/**
	 * tan(pi/8) ≈ 0.414, the slope ProgressComponent uses for its slanted edges, notch and
	 * margins.
	 */
	public static final double LAMBDA = Math.tan(Math.PI / 8);

	public class ProgressViewerViewer extends Viewer {

		@Override
		public Control getControl() {
			return ProgressViewer.this;
		}

		@Override
		public Object getInput() {
			return input;
		}

		@Override
		public ISelection getSelection() {
			// Returns an empty selection when nothing is held; otherwise it wraps the selected
			// field, which setSelection and verifyChange set.
			if (selected == null) {
				return new StructuredSelection();
			}
			return new StructuredSelection(selected);
		}

		@Override
		public void refresh() {
			ProgressViewer.this.refresh();
		}

		@Override
		public void setInput(Object input) {
			ProgressViewer.this.setInput(input);
		}

		@Override
		public void setSelection(ISelection selection, boolean reveal) {
			// Only the first element is used, and the selection must be a StructuredSelection or
			// the cast throws.
			ProgressViewer.this.setSelection(((StructuredSelection) selection).getFirstElement());
		}

		@Override
		public void addSelectionChangedListener(final ISelectionChangedListener listener) {
			addSelectionListener(new SelectionListener() {

				@Override
				public void select(CustomComponent component, boolean selected) {
					// Only selections are forwarded, not deselections, and the part's element must
					// be a ProgramPart.
					if (selected) {
						ProgramPart pp = (ProgramPart) ((ProgressComponent) component).getObject();
						SelectionChangedEvent event = new SelectionChangedEvent(ProgressViewerViewer.this, new StructuredSelection(pp));
						listener.selectionChanged(event);
					}
				}

			});
		}

	}

	public ProgressViewerViewer realViewer = new ProgressViewerViewer();
	private Figure panel;
	private IStructuredContentProvider contentProvider;
	private ILabelProvider labelProvider;
	private ILabelProvider circleLabelProvider;
	private Object selected;
	private Object input;
	private Map<Object, ProgressComponent> partMap;
	private DragGestureListener drag;
	/**
	 * Elements from the last refresh; indexOf reads it, so it is null until refresh has run.
	 */
	private Object[] content;
	/**
	 * The element that reset selects: the first element of the first non-empty refresh, or the
	 * part last given to verifyChange.
	 */
	private Object resetToValue;

	private List<SelectionListener> listeners;
	public final Draw2DDNDSupport dnd;

	private int size = 100;
	public boolean center;
	
	/**
	 * Default provider for both label and badge: the element's string form on a yellow background.
	 * It implements IColorProvider as ProgressComponent requires.
	 */
	private class LabelProvider extends StandardLabelProvider implements IColorProvider {
		@Override
		public String getText(Object element) {
			return "" + element;
		}

		@Override
		public Color getBackground(Object element) {
			return GUI.SWTColor(GUI.RGB_YELLOW);
		}
	}

	public ProgressViewer(Composite parent, int type) {
		// Bit 24 of the style flags (SWT.CENTER) turns on centring in ProgressLayout. It is kept
		// from the Canvas, where the same bit is SWT.EMBEDDED and the canvas would paint nothing.
		super(parent, (type & ~SWT.CENTER) | SWT.DOUBLE_BUFFERED);
		center = ((1<<24) == (1<<24 & type));
		listeners = new ArrayList<SelectionListener>();
		partMap = new HashMap<Object, ProgressComponent>();
		LightweightSystem lws = new LightweightSystem(this);
		panel = new Figure();
		panel.setLayoutManager(new ProgressLayout(this));
		dnd = new Draw2DDNDSupport(this, panel);
		lws.setContents(panel);
		labelProvider = new LabelProvider();
		circleLabelProvider = new LabelProvider();
	}

	public void setInput(Object input) {
		this.input = input;
	}

	public void setContentProvider(IStructuredContentProvider provider) {
		this.contentProvider = provider;

	}

	public void setLabelProvider(ILabelProvider provider, ILabelProvider circleProvider) {
		this.labelProvider = provider;
		this.circleLabelProvider = circleProvider;
	}

	public void refresh() {
		// With no input, the current selection is passed to the provider instead.
		content = contentProvider.getElements(input == null ? selected : input);
		if (resetToValue == null && content.length > 0) {
			resetToValue = content[0];
		}
		// Copies the keys first because the map is changed inside the loop; every old part is
		// removed before new ones are added.
		for (Object element : new ArrayList<Object>(partMap.keySet())) {
			panel.remove(partMap.get(element));
			partMap.remove(element);
		}

		for (Object element : content) {
			ProgressComponent pc = new ProgressComponent(element, labelProvider, this.size, circleLabelProvider);
			panel.add(pc);
			partMap.put(element, pc);
			// Each part relays its events to every listener in listeners, including ones added
			// after this refresh, since the list is read when an event fires.
			pc.addSelectionListener(new SelectionListener() {
				@Override
				public void select(CustomComponent component, boolean selected) {
					for (SelectionListener listener : listeners) {
						listener.select(component, selected);
					}
				}
			});

			addDragSourceListener(pc);
		}

		panel.revalidate();
		panel.repaint();
	}

	/**
	 * revalidate makes Draw2D run ProgressLayout again before the repaint.
	 */
	public void repaint() {
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Linear scan with equals; it returns -1 when the element is absent, and ProgressLayout's
	 * comparator then sorts that part ahead of every listed one.
	 */
	public int indexOf(Object o) {
		for (int i = 0; i < content.length; i++) {
			if (content[i].equals(o)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A known element has its part selected and becomes the selection; anything else, including
	 * null, deselects every part and clears the field.
	 */
	public synchronized void setSelection(Object selection) {
		if (partMap.containsKey(selection)) {
			partMap.get(selection).select(true);
			selected = selection;
		} else {
			for (IFigure component : (List<IFigure>) panel.getChildren()) {
				if (component instanceof CustomComponent) {
					CustomComponent c = (CustomComponent) component;
					c.select(false);
				}
			}
			selected = null;
		}
	}

	public void setEnabled(Object element, boolean enabled) {
		if (partMap.containsKey(element)) {
			partMap.get(element).setEnabled(enabled);
		}
	}

	public void setDropTargetListener(DropTargetListener l) {

	}

	/**
	 * Reads the parts' flags rather than the selected field; if several parts are selected, the
	 * one returned depends on HashMap order.
	 */
	public Object getSelection() {
		for (Object o : partMap.keySet()) {
			if (partMap.get(o).isSelected()) {
				return o;
			}
		}
		return null;
	}

	public void addSelectionListener(SelectionListener sl) {
		listeners.add(sl);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint, hHint, changed);
	}

	@Override
	public void setBackground(Color color) {
		panel.setBackgroundColor(color);
		super.setBackground(color);
	}

	public void disableAll() {
		for (CustomComponent cc : partMap.values()) {
			cc.setEnabled(false);
		}
	}

	public void enableAll() {
		for (CustomComponent cc : partMap.values()) {
			cc.setEnabled(true);
		}
	}

	public void addDragSourceListener(ProgressComponent pc) {

	}

	public void setPartSize(int size) {
		this.size = size;
	}

	public void reset() {
		setSelection(resetToValue);
	}

	/**
	 * Returns an element only when the figure found at the point is itself a part; otherwise it
	 * returns null.
	 */
	public Object findObjectAt(int x, int y) {
		IFigure f = panel.findFigureAt(x, y);
		if (f instanceof ProgressComponent) {
			ProgressComponent pc = (ProgressComponent) f;
			return pc.getObject();
		}
		return null;
	}

	public Object getObjectAt(java.awt.Point point) {
		return null;
	}

	/**
	 * Changes only the stored values, not the parts. The next refresh with no input passes this
	 * part to the provider, and reset selects it.
	 */
	public void verifyChange(ProgramPart programPart) {
		this.resetToValue = programPart;
		selected = programPart;
	}

}
