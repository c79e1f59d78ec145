package renterio;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

/**
 * A Spinner composite allowing for more than the numerical value displayed at
 * the time.
 */
public class MultiSpinner extends Composite {
	/**
	 * In single mode the plain spinner is shown. Otherwise sumText is shown, and a drop-down grid
	 * holds one spinner per label; the arrow and largeText only appear while the pointer hovers.
	 */
	private HiddenSpinner spinner;
	private SumText sumText;
	private Button arrow;
	private Text largeText;
	private Object spinnerId;
	private InputGrid grid;
	private ILabelProvider labelProvider;
	private List<ModifyListener> listeners = new ArrayList<ModifyListener>();
	private List<DisposeListener> disposeListeners = new ArrayList<DisposeListener>();
	private List<Spinner> spinners = new ArrayList<Spinner>();
	private List<MouseTrackListener> mtlisteners = new ArrayList<MouseTrackListener>();
	private int trim;
	private String name;
	private String numberName;

	private boolean alwaysDropdown = false;

	/**
	 * Construct a new Spinner composite.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param type
	 *            style bits
	 */
	public MultiSpinner(Composite parent, int type) {
		super(parent, type);

		// The default provider labels an object with toString(), so a null label fails here unless
		// another provider is set.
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

		spinner = new HiddenSpinner(this, SWT.NONE);
		sumText = new SumText(this, SWT.BORDER | SWT.MULTI);
		sumText.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));
		arrow = new Button(this, SWT.ARROW | SWT.DOWN);

		largeText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		largeText.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));

		ToolTipManager ttm = new ToolTipManager(largeText, 3, 3, false);
		ttm.enableScroll(true);

		ttm.connect(arrow, 3, 3);
		// There is no height cap on the drop-down grid; long grids scroll instead.
		ttm.setMaxHeight(Integer.MAX_VALUE);
		
		grid = ttm.createTip(InputGrid.class, SWT.BORDER);
		grid.setPack(false);
		((GridLayout) grid.getLayout()).marginLeft = 5;
		((GridLayout) grid.getLayout()).marginRight = 5;
		((GridLayout) grid.getLayout()).verticalSpacing = 1;
		((GridLayout) grid.getLayout()).marginBottom = 5;
		((GridLayout) grid.getLayout()).marginHeight = 0;
		((GridLayout) grid.getLayout()).marginWidth = 0;

		grid.setBackground(GUI.SWTColor(SWT.COLOR_WHITE));

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		spinner.setLayoutData(data);

		data = new FormData();
		if (GUI.isWindows()) {
			data.top = new FormAttachment(0, 2);
		} else {
			data.top = new FormAttachment(0, 7);
		}
		data.right = new FormAttachment(100, -2);
		arrow.setLayoutData(data);

		// The extra width a spinner adds over a plain text, roughly its up/down buttons. sumText
		// keeps this much clear on its right, and computeSize adds it back.
		trim = spinner.computeTrim(0, 0, 0, 0).width
				- largeText.computeTrim(0, 0, 0, 0).width;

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

		// Hovering the compact sum shows the full read-only value with the arrow on top. Listeners
		// added through addMouseTrackListener see this enter.
		sumText.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent event) {
				arrow.setVisible(true);
				largeText.setVisible(true);
				largeText.setText(sumText.getValue().toString());
				arrow.moveAbove(largeText);
				handleEventEnter(event);
			}
		});

		largeText.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent event) {
				if (!largeText.getBounds().contains(event.x, event.y)
						|| !largeText.getBounds()
								.contains(event.x - 5, event.y)
						|| !largeText.getBounds()
								.contains(event.x, event.y + 5)
						|| !largeText.getBounds().contains(event.x, event.y - 5)) {
					arrow.setVisible(false);
					largeText.setVisible(false);
					handleEventExit(event);
				}
			}
		});

		arrow.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent event) {
				if (event.x > -1 && (event.x > 5 || event.y < 3 || event.y > 14)) {
					arrow.setVisible(false);
					largeText.setVisible(false);
					handleEventExit(event);
				}
			}

		});

		spinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Tags the change with the current label. It is null while a reset to 0 runs, so
				// those resets carry no label.
				event.data = spinnerId;
				handleEvent(event);
			}
		});

		spinner.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent event) {
				handleEvent(event);
			}
		});

		// Sets the stacking order: the arrow is topmost so it stays clickable over largeText, and
		// both stay hidden until hover.
		largeText.moveAbove(sumText);
		largeText.moveAbove(spinner);
		arrow.moveAbove(spinner);
		arrow.moveAbove(sumText);
		arrow.moveAbove(largeText);
		arrow.setVisible(false);
		largeText.setVisible(false);
		layout();
	}

	/**
	 * Set if this should always use a dropdown menu even when only one selector
	 * is selected.
	 * 
	 * @param always
	 *            always use a dropdown menu.
	 */
	public void setAlwaysDropdown(boolean always) {
		alwaysDropdown = always;
	}

	/**
	 * Set the label provider. The label provider work for both the drop-down
	 * menu and the small version in the form.
	 * 
	 * @param provider
	 *            the label provider
	 */
	public void setLabelProvider(ILabelProvider provider) {
		labelProvider = provider;
	}

	/**
	 * Pass on event to modification event.
	 * 
	 * @param event
	 *            the modification event
	 */
	private void handleEvent(ModifyEvent event) {
		for (ModifyListener listener : listeners)
			listener.modifyText(event);
	}

	/**
	 * Pass on event to mouse entered track listeners.
	 * 
	 * @param event
	 *            the mouse tracking event
	 */
	private void handleEventEnter(MouseEvent event) {
		for (MouseTrackListener listener : mtlisteners)
			listener.mouseEnter(event);
	}

	/**
	 * Pass on event to mouse exiting track listeners.
	 * 
	 * @param event
	 *            the mouse tracking event
	 */
	private void handleEventExit(MouseEvent event) {
		for (MouseTrackListener listener : mtlisteners)
			listener.mouseExit(event);
	}

	/**
	 * Pass on the dispose event to disposal listeners.
	 * 
	 * @param event
	 *            the disposal event
	 */
	private void handleEvent(DisposeEvent event) {
		for (DisposeListener listener : disposeListeners)
			listener.widgetDisposed(event);
	}

	/**
	 * Setup the headers of the numeric input grid.
	 * 
	 * @param name
	 *            the title of the label column
	 * @param numberName
	 *            the title of the number column
	 */
	public void setHeaders(String name, String numberName) {
		this.name = name;
		this.numberName = numberName;
	}

	/**
	 * Setup the labels.
	 * 
	 * @param labels
	 *            the objects to create one input each for
	 */
	public void setLabels(Object... labels) {
		// With no labels, nothing is editable and the sum is cleared.
		if (labels.length == 0) {
			spinner.moveBelow(sumText);
			spinner.setVisible(false);
			sumText.setVisible(true);
			grid.clear();
			spinners.clear();
			sumText.clear();
			sumText.setEnabled(false);
			spinner.setEnabled(false);
		} else if (labels.length == 1 && !alwaysDropdown) {
			spinner.setEnabled(true);
			spinner.moveAbove(sumText);
			spinner.setVisible(true);
			sumText.setVisible(false);
			// The id is cleared before the reset so that the modify fired by setSelection(0)
			// carries null rather than the new label. Only then is the label assigned.
			spinnerId = null;
			spinner.setSelection(0);
			spinnerId = labels[0];
		} else {
			sumText.setEnabled(true);
			spinner.moveBelow(sumText);
			spinner.setVisible(false);
			sumText.setVisible(true);
			sumText.clear();
			grid.clear();
			spinners.clear();

			// The title row is only added once setHeaders gave a non-null name.
			if (name != null) {
				grid.createTitle(name, numberName);
			}

			for (Object label : labels) {
				// Separators go between entries, not before the first. The test is by identity, so
				// a later entry that is the same object as labels[0] gets no separator either.
				if (label != labels[0])
					grid.createSeparator();
				Spinner s = grid.createInputControl(
						labelProvider.getText(label), Spinner.class, SWT.BORDER | SWT.RIGHT);
				spinners.add(s);
				sumText.connect(s);

				s.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent event) {
						// Listeners receive the label object itself as event data, so they can
						// tell the entries apart.
						event.data = label;
						handleEvent(event);
					}
				});
				s.addDisposeListener(new DisposeListener() {

					@Override
					public void widgetDisposed(DisposeEvent event) {
						handleEvent(event);
					}
				});

				((GridData) s.getLayoutData()).widthHint = 36;
				((GridData) s.getLayoutData()).verticalIndent = 0;
			}
			grid.layout();
		}
	}

	/**
	 * Width is largeText's preferred width plus the spinner button area. On non-Windows the height
	 * follows the spinner so the composite lines up with normal spinners.
	 */
	@Override
	public Point computeSize(int hint, int hint2, boolean changed) {
		Point p = largeText.computeSize(hint, hint2, changed);
		p.x += trim;
		if (!GUI.isWindows()) {
			Point p2 = spinner.computeSize(hint, hint2);
			p.y = p2.y;
		}
		return p;
	}
	
	@Override
	public Point computeSize(int hint, int hint2) {
		Point p = largeText.computeSize(hint, hint2);
		p.x += trim;
		if (!GUI.isWindows()) {
			Point p2 = spinner.computeSize(hint, hint2);
			p.y = p2.y;
		}
		return p;
	}

	/**
	 * Reports the spinner's trim so callers size this like a plain Spinner.
	 */
	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		return spinner.computeTrim(x, y, width, height);
	}

	/**
	 * Add a modification listener to the displayed value.
	 * 
	 * @param listener
	 *            the modification listener
	 */
	public void addModifyListener(ModifyListener listener) {
		listeners.add(listener);
	}

	/**
	 * The listener also fires when any inner spinner is disposed, so it may run more than once.
	 */
	@Override
	public void addDisposeListener(DisposeListener listener) {
		super.addDisposeListener(listener);
		disposeListeners.add(listener);
	}

	/**
	 * Get the internal spinner instance.
	 * 
	 * @return the internal spinner instance
	 */
	public HiddenSpinner getSpinner() {
		return spinner;
	}

	/**
	 * Set the selection values.
	 * 
	 * @param selection
	 *            the values to set
	 */
	public void setSelection(int... selection) {
		// Must match the mode chosen in setLabels. A single value goes to the plain spinner.
		// Otherwise values are applied by position: extra values are ignored and spinners without
		// a value keep theirs.
		if (selection.length == 1 && !alwaysDropdown) {
			spinner.setSelection(selection[0]);
		} else {
			// In grid mode the hidden plain spinner is zeroed with a null id, so this reset
			// reports no label.
			spinnerId = null;
			spinner.setSelection(0);
			for (int i = 0; i < selection.length && i < spinners.size(); i++) {
				spinners.get(i).setSelection(selection[i]);
			}
		}
	}

	/**
	 * Set the selection values.
	 * 
	 * @param selection
	 *            the values to set
	 */
	public void setSelection(Integer... selection) {
		// Same rules as the int version. A null element fails when unboxed.
		if (selection.length == 1 && !alwaysDropdown) {
			spinner.setSelection(selection[0]);
		} else {
			spinnerId = null;
			spinner.setSelection(0);
			for (int i = 0; i < selection.length && i < spinners.size(); i++) {
				spinners.get(i).setSelection(selection[i]);
			}
		}
	}

	/**
	 * Only the child controls are recoloured; the composite keeps its own background.
	 */
	@Override
	public void setBackground(Color color) {
		sumText.setBackground(color);
		spinner.setBackground(color);
		largeText.setBackground(color);
	}

	/**
	 * Listeners get the plain spinner's own mouse events plus the enter/exit events forwarded from
	 * the hover controls.
	 */
	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		mtlisteners.add(listener);
		spinner.addMouseTrackListener(listener);
	}

	/**
	 * Set the maximum values for each value.
	 * 
	 * @param maximum
	 *            the maximum values
	 */
	public void setMaximum(Integer[] maximum) {
		if (maximum.length == 1 && !alwaysDropdown) {
			spinner.setMaximum(maximum[0]);
		} else {
			for (int i = 0; i < maximum.length && i < spinners.size(); i++) {
				spinners.get(i).setMaximum(maximum[i]);
				// An entry with a maximum of 0 or less is hidden.
				spinners.get(i).setVisible(maximum[i] > 0);
			}
		}
	}

	/**
	 * Set if this should display the maximum norm when there are values on this
	 * control.
	 * 
	 * @param maxNorm
	 *            display the maximum norm
	 */
	public void setMaxNorm(boolean maxNorm) {
		sumText.setMaxNorm(maxNorm);
	}

	/**
	 * Set the maximum value of this and all sub-spinners.
	 * 
	 * @param maxValue
	 *            the maximum value
	 */
	public void setMaximum(int maxValue) {
		spinner.setMaximum(maxValue);
		for (int i = 0; i < spinners.size(); i++) {
			spinners.get(i).setMaximum(maxValue);
		}
	}

	/**
	 * Enable or disable the inputs; disabled inputs are reset to zero.
	 * 
	 * @param enabled
	 *            the enabled state of each input
	 */
	public void setEnabled(Boolean... enabled) {
		if (enabled.length == 1 && !alwaysDropdown) {
			spinner.setEnabled(enabled[0]);
			if (!enabled[0] && spinner.getSelection() > 0) {
				spinner.setSelection(0);
				Event event = new Event();
				event.type = SWT.Modify;
				event.widget = spinner;
				ModifyEvent e = new ModifyEvent(event);
				e.data = spinner.getData();
			}
		} else {
			spinnerId = null;
			// Disabled entries are hidden as well. A nonzero value is reset to 0 and reported to
			// the listeners, with the spinner's getData() as event data rather than the label.
			for (int i = 0; i < enabled.length && i < spinners.size(); i++) {
				spinners.get(i).setEnabled(enabled[i]);
				spinners.get(i).setVisible(enabled[i]);

				if (!enabled[i] && spinners.get(i).getSelection() > 0) {
					spinners.get(i).setSelection(0);

					Event event = new Event();
					event.type = SWT.Modify;
					event.widget = spinners.get(i);
					ModifyEvent e = new ModifyEvent(event);
					e.data = spinners.get(i).getData();
					handleEvent(e);
				}
			}
		}
	}

}
