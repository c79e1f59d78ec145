/*
 * Shows either a single checkbox or, for several labels, a read-only "selected/total" field whose
 * hover overlay opens a popup grid of labeled checkboxes. setLabels chooses the mode and rebuilds
 * the grid. Each checkbox toggle puts its label (or spinnerId for the single box) into the event's
 * data, forwards the event to the listeners from addSelectionListener and refreshes the count
 * through updateText. Hovering sumText raises largeText and the arrow over it, and leaving them
 * hides both again; mouse-track listeners added to the component hear both transitions. Call
 * setLabelProvider and setHeaders before setLabels, since labels and headers are read only while
 * the grid is built.
 */
package renterio;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class MultiCheckbox extends Composite {
	private Button checkbox;
	private Text sumText;
	private Button arrow;
	private Text largeText;
	/**
	 * Event data for the single checkbox: the sole label set by setLabels, cleared to null by the
	 * multi-value setSelection and setEnabled overloads.
	 */
	private Object spinnerId;
	private Composite grid;
	private ILabelProvider labelProvider;
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();
	private List<DisposeListener> disposeListeners = new ArrayList<DisposeListener>();

	/**
	 * One entry per label in the popup grid, in label order; the index-based setSelection and
	 * setEnabled overloads address these by position, and updateText counts them.
	 */
	private List<Button> checkboxes = new ArrayList<Button>();
	private List<MouseTrackListener> mtlisteners = new ArrayList<MouseTrackListener>();
	/**
	 * Extra width in pixels computed in the constructor; it is reserved at sumText's right edge
	 * and added to every size and trim this component reports.
	 */
	private int trim;
	private String name;
	private String checkboxName;

	public MultiCheckbox(Composite parent, int style) {
		super(parent, style);
		// Default row texts are each label's toString, until setLabelProvider replaces this.
		labelProvider = new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				return object.toString();
			}
		};
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);
		checkbox = new Button(this, SWT.CHECK);
		sumText = new Text(this, SWT.BORDER);
		sumText.setEditable(false);
		GUI.highlight(sumText);
		sumText.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		largeText = new Text(this, SWT.BORDER);
		largeText.setEditable(false);
		GUI.highlight(largeText);
		ToolTipManager ttm = new ToolTipManager(largeText, 3,
				3, true);
		ttm.enableScroll(true);
		ttm.connect(arrow, 3, 3);
		ttm.setMaxHeight(Integer.MAX_VALUE);
		// The popup grid is the tip content created by the manager that is tied to largeText and
		// connected to the arrow; its two columns hold a label and its checkbox on each row.
		grid = ttm.createTip(Composite.class, SWT.BORDER);
		grid.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(2, false);
		GUI.removeMargings(gridLayout);
		gridLayout.marginLeft = 5;
		gridLayout.marginRight = 7;
		gridLayout.marginBottom = 5;
		gridLayout.verticalSpacing = 1;
		grid.setLayout(gridLayout);
		// The checkbox fills the whole component, indented 5 pixels from the left.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 5);
		data.bottom = new FormAttachment(100, 0);
		checkbox.setLayoutData(data);
		data = new FormData();
		// The arrow sits at the top right, 2 pixels from the top on Windows and 7 elsewhere, and 2
		// pixels from the right.
		if (GUI.isWindows())
			data.top = new FormAttachment(0, 2);
		else
			data.top = new FormAttachment(0, 7);
		data.right = new FormAttachment(100, -2);
		arrow.setLayoutData(data);
		// Extra width a spinner needs over a plain text field, used to make room for the arrow
		Spinner spinner = new Spinner(this, SWT.BORDER);
		trim = spinner.computeTrim(0, 0, 0, 0).width
				- largeText.computeTrim(0, 0, 0, 0).width;
		spinner.dispose();
		// sumText stops trim pixels short of the right edge, while largeText spans the full width
		// so the arrow can overlay its right part; off Windows both are inset 3 pixels at top and
		// bottom.
		data = new FormData();
		data.right = new FormAttachment(100, -trim);
		data.left = new FormAttachment(0, 0);
		if (GUI.isWindows()) {
			data.bottom = new FormAttachment(100, 0);
			data.top = new FormAttachment(0, 0);
		} else {
			data.bottom = new FormAttachment(100, -3);
			data.top = new FormAttachment(0, 3);
		}
		sumText.setLayoutData(data);
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		if (GUI.isWindows()) {
			data.bottom = new FormAttachment(100, 0);
			data.top = new FormAttachment(0, 0);
		} else {
			data.bottom = new FormAttachment(100, -3);
			data.top = new FormAttachment(0, 3);
		}
		largeText.setLayoutData(data);
		// Entering the sum field shows the wider overlay with the same text and the arrow above
		// it, then passes the enter event to the added mouse-track listeners.
		sumText.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent event) {
				arrow.setVisible(true);
				largeText.setVisible(true);
				largeText.setText(sumText.getText());
				arrow.moveAbove(largeText);
				handleEventEnter(event);
			}
		});
		largeText.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent event) {
				// Hides the overlay unless the reported point and the points 5 pixels to its left,
				// below and above it all lie inside largeText's bounds rectangle.
				if (!(largeText.getBounds().contains(event.x, event.y)
						&& largeText.getBounds().contains(event.x - 5, event.y)
						&& largeText.getBounds().contains(event.x, event.y + 5) && largeText
						.getBounds().contains(event.x, event.y - 5))) {
					arrow.setVisible(false);
					largeText.setVisible(false);
					handleEventExit(event);
				}
			}
		});
		arrow.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent event) {
				// Keep the popup open when the pointer leaves the arrow towards the text field
				if (event.x > -1 && (event.x > 5 || event.y < 3 || event.y > 14)) {
					// Reached for an exit at x=8 or at y=20; exits at x=-1, or at x=3 with y=10,
					// keep the overlay shown.
					arrow.setVisible(false);
					largeText.setVisible(false);
					handleEventExit(event);
				}
			}
		});
		checkbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Listeners get the sole label as event data, just as grid checkboxes pass their
				// own label.
				event.data = spinnerId;
				handleEvent(event);
				updateText();
			}
		});
		// This checkbox is disposed along with the component, so the listeners given to
		// addDisposeListener hear once from the composite and again from each child that forwards
		// disposal.
		checkbox.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				handleEvent(event);
			}
		});
		// largeText ends above sumText and the checkbox, and the arrow above all three; the
		// overlay starts hidden until the pointer enters sumText.
		largeText.moveAbove(sumText);
		largeText.moveAbove(checkbox);
		arrow.moveAbove(checkbox);
		arrow.moveAbove(sumText);
		arrow.moveAbove(largeText);
		arrow.setVisible(false);
		largeText.setVisible(false);
		layout();
	}

	public void setLabelProvider(ILabelProvider provider) {
		labelProvider = provider;
	}

	private void handleEvent(SelectionEvent event) {
		for (SelectionListener listener : listeners) {
			listener.widgetSelected(event);
		}
	}

	private void handleEventEnter(MouseEvent event) {
		for (MouseTrackListener listener : mtlisteners) {
			listener.mouseEnter(event);
		}
	}

	private void handleEventExit(MouseEvent event) {
		for (MouseTrackListener listener : mtlisteners) {
			listener.mouseExit(event);
		}
	}

	/**
	 * Grid checkboxes also fire this as clearGrid disposes them, so each setLabels call notifies
	 * the dispose listeners once for every removed checkbox.
	 */
	private void handleEvent(DisposeEvent event) {
		for (DisposeListener listener : disposeListeners) {
			listener.widgetDisposed(event);
		}
	}

	/**
	 * Disposes every row widget, headers and separators included; callers clear checkboxes right
	 * after, so the list holds no disposed buttons.
	 */
	private void clearGrid() {
		for (Control c : grid.getChildren())
			c.dispose();
	}

	/**
	 * The header row appears only in the next setLabels call with several labels, and only when
	 * name is non-null; checkboxName then heads the checkbox column.
	 */
	public void setHeaders(String name, String checkboxName) {
		this.name = name;
		this.checkboxName = checkboxName;
	}

	public void setLabels(Object... labels) {
		// With no labels, the disabled sum field is shown and the grid is emptied, so updateText
		// would give "0/0".
		if (labels.length == 0) {
			checkbox.moveBelow(sumText);
			checkbox.setVisible(false);
			sumText.setVisible(true);
			clearGrid();
			checkboxes.clear();
			sumText.setEnabled(false);
			checkbox.setEnabled(false);
		} else if (labels.length == 1) {
			// One label shows the plain checkbox, unchecked, with that label as its event data,
			// and empties the grid.
			checkbox.setEnabled(true);
			checkbox.moveAbove(sumText);
			checkbox.setVisible(true);
			sumText.setVisible(false);
			spinnerId = null;
			checkbox.setSelection(false);
			spinnerId = labels[0];
			clearGrid();
			checkboxes.clear();
		} else {
			// Two or more labels show the sum field and rebuild the grid with one row per label.
			sumText.setEnabled(true);
			checkbox.moveBelow(sumText);
			checkbox.setVisible(false);
			sumText.setVisible(true);
			clearGrid();
			checkboxes.clear();
			if (name != null) {
				CLabel l = new CLabel(grid, SWT.NONE);
				l.setText(name);
				l.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
				GUI.setGray(l);
				GUI.highlight(l);
				CLabel c = new CLabel(grid, SWT.NONE);
				c.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
				c.setText(checkboxName);
				GUI.setGray(c);
				GUI.highlight(c);
			}
			for (final Object label : labels) {
				// Compared by reference: a one-pixel gray line spanning both columns goes above
				// each row whose label is not the same object as the first label.
				if (label != labels[0]) {
					CLabel separator = new CLabel(grid, SWT.NONE);
					GUI.setBackground(separator,
							GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
					GridData data = new GridData();
					data.grabExcessHorizontalSpace = true;
					data.horizontalAlignment = SWT.FILL;
					data.horizontalSpan = 2;
					data.heightHint = 1;
					separator.setLayoutData(data);
				}
				CLabel clabel = new CLabel(grid, SWT.NONE);
				GridData data = new GridData();
				data.grabExcessHorizontalSpace = true;
				data.horizontalAlignment = SWT.FILL;
				clabel.setLayoutData(data);
				clabel.setText(labelProvider.getText(label));
				GUI.highlight(clabel);
				Button check = new Button(grid, SWT.CHECK);
				// The label is kept as widget data so the multi-value setEnabled can report it in
				// the events it builds.
				check.setData(label);
				checkboxes.add(check);
				check.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						event.data = label;
						handleEvent(event);
						updateText();
					}
				});
				check.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent event) {
						handleEvent(event);
					}
				});
			}
			// Lays out the rebuilt rows; sumText keeps its old text until updateText runs.
			grid.layout();
		}
	}

	/**
	 * With 5 grid checkboxes and 2 of them checked, the field reads "2/5"; the single checkbox is
	 * not counted.
	 */
	public void updateText() {
		int selected = 0;
		for (Button b : checkboxes) {
			if (b.getSelection())
				selected++;
		}
		sumText.setText(selected + "/" + checkboxes.size());
	}

	/**
	 * Width is largeText's preferred width plus trim; off Windows, the height follows the
	 * checkbox.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point p = largeText.computeSize(wHint, hHint, changed);
		p.x += trim;
		if (!GUI.isWindows()) {
			Point p2 = checkbox.computeSize(wHint, hHint);
			p.y = p2.y;
		}
		return p;
	}

	@Override
	public Point computeSize(int wHint, int hHint) {
		Point p = largeText.computeSize(wHint, hHint);
		p.x += trim;
		if (!GUI.isWindows()) {
			Point p2 = checkbox.computeSize(wHint, hHint);
			p.y = p2.y;
		}
		return p;
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		// Widened by trim so that the space reserved for the arrow is included.
		Rectangle r = largeText.computeTrim(x, y, width, height);
		r.width += trim;
		return r;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addDisposeListener(DisposeListener listener) {
		// Registered both on the composite and in disposeListeners, which the checkboxes also
		// notify.
		super.addDisposeListener(listener);
		disposeListeners.add(listener);
	}

	public Button getCheckbox() {
		return checkbox;
	}

	public void setSelection(boolean... selection) {
		// One value sets the single checkbox. Any other count, zero included, clears it and
		// spinnerId and then sets grid checkboxes by index up to the shorter length; for example,
		// 3 values for 5 boxes change only the first 3.
		if (selection.length == 1) {
			checkbox.setSelection(selection[0]);
		} else {
			spinnerId = null;
			checkbox.setSelection(false);
			for (int i = 0; i < selection.length && i < checkboxes.size(); i++) {
				checkboxes.get(i).setSelection(selection[i]);
			}
		}
		updateText();
	}

	public void setSelection(Integer... selection) {
		if (selection.length == 1) {
			// Values above zero mean checked, so 0 and negative values uncheck.
			checkbox.setSelection(selection[0] > 0);
		} else {
			spinnerId = null;
			checkbox.setSelection(false);
			for (int i = 0; i < selection.length && i < checkboxes.size(); i++) {
				checkboxes.get(i).setSelection(selection[i] > 0);
			}
		}
		updateText();
	}

	public void setSelection(Boolean... selection) {
		if (selection.length == 1) {
			checkbox.setSelection(selection[0]);
		} else {
			spinnerId = null;
			checkbox.setSelection(false);
			for (int i = 0; i < selection.length && i < checkboxes.size(); i++) {
				checkboxes.get(i).setSelection(selection[i]);
			}
		}
		updateText();
	}

	@Override
	public void setBackground(Color color) {
		// Colors sumText, the checkbox and largeText; the composite itself and the arrow keep
		// their background.
		sumText.setBackground(color);
		checkbox.setBackground(color);
		largeText.setBackground(color);
	}

	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		// Not registered on the composite itself. The checkbox delivers events directly, while
		// mtlisteners receive mouseEnter from sumText hover and mouseExit when the overlay hides.
		mtlisteners.add(listener);
		checkbox.addMouseTrackListener(listener);
	}

	public void setEnabled(Boolean... enabled) {
		if (enabled.length == 1) {
			checkbox.setEnabled(enabled[0]);
			// Programmatic setSelection raises no SWT event, so unchecking a box while disabling
			// it builds a Selection event by hand to tell the listeners.
			if (!enabled[0] && checkbox.getSelection()) {
				checkbox.setSelection(false);
				Event event = new Event();
				event.type = SWT.Selection;
				event.widget = checkbox;
				SelectionEvent e = new SelectionEvent(event);
				e.data = spinnerId;
				updateText();
				handleEvent(e);
			}
		} else {
			// Several values enable and show, or disable and hide, grid checkboxes by index; each
			// checked box that is turned off is unchecked and reported with its label as data.
			spinnerId = null;
			for (int i = 0; i < enabled.length && i < checkboxes.size(); i++) {
				checkboxes.get(i).setEnabled(enabled[i]);
				checkboxes.get(i).setVisible(enabled[i]);
				if (!enabled[i] && checkboxes.get(i).getSelection()) {
					checkboxes.get(i).setSelection(false);
					updateText();
					Event event = new Event();
					event.type = SWT.Selection;
					event.widget = checkboxes.get(i);
					SelectionEvent e = new SelectionEvent(event);
					e.data = checkboxes.get(i).getData();
					handleEvent(e);
				}
			}
		}
	}
}
