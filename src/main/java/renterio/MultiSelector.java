/*
 * Edits an ordered list drawn from a fixed set of values. A list viewer shows input, the Add
 * drop-down offers content items not yet in it, and Up, Down and Remove move or drop the viewer's
 * selected item. Each button changes the input list in place, refreshes the viewer and adjusts
 * which buttons are enabled; it then calls the single listener and re-sends the raw Selection
 * event to the composite's own listeners. Buttons are enabled through the private setEnabled,
 * which records what it turned off so the public setEnabled can restore exactly that state.
 * setContent, setLabelProvider and setInput or parseString must be called before the viewer draws
 * or the menu opens.
 */
package renterio;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;

import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class MultiSelector extends RowGrid {
	private ListViewer viewer;
	private LabelProvider labelProvider;
	private Button up;
	private DropDownButton add;
	private Button down;
	private Button remove;
	/**
	 * The caller's list from setInput, not a copy, so every add, move and remove changes it.
	 */
	private List input;
	/**
	 * All values that may be added; the Add menu and Add's enabled state are derived from it.
	 */
	private Object[] content;
	/**
	 * Called after each add, move and remove; it does nothing until setListener replaces it.
	 */
	private SelectionListener listener = new SelectionAdapter() {
	};
	/**
	 * The last value given to the public setEnabled; the private setEnabled never enables a
	 * control beyond it.
	 */
	private boolean enabled = true;

	public MultiSelector(Composite parent, int style) {
		super(parent, style);
		ColumnGrid c = createControl(ColumnGrid.class, 0, true);
		viewer = c.createViewer(ListViewer.class, SWT.BORDER | SWT.V_SCROLL,
				false, 100);
		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				return MultiSelector.this.labelProvider.getText(object);
			}
		});
		// Disables up for the first item and down for the last. With an empty list, indexOf gives
		// -1, which equals size()-1, so only down goes off.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object s = ((IStructuredSelection) viewer.getSelection())
						.getFirstElement();
				setEnabled(up, true);
				setEnabled(down, true);
				if (input.indexOf(s) == 0)
					setEnabled(up, false);
				if (input.indexOf(s) == input.size() - 1)
					setEnabled(down, false);
			}
		});
		c = createControl(ColumnGrid.class, 0, true);
		ColumnGrid buttons = c.createControl(ColumnGrid.class, 0, false);
		buttons.removeMargins();
		buttons.removeSpacing();
		add = buttons.createControl(DropDownButton.class, 0, false);
		add.setText(T.T("Lägg till..."));
		add.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent event) {
			}

			@Override
			public void menuShown(MenuEvent event) {
				// Rebuilt on every opening from content minus input, compared by equals.
				add.clearMenu();

				for (final Object o : content) {
					if (!input.contains(o)) {
						MenuItem mi = add.createMenuItem(0,
								labelProvider.getText(o));
						mi.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent event) {
								input.add(o);
								viewer.refresh();
								// Add turns off once input holds as many items as content.
								if (input.size() == content.length)
									setEnabled(add, false);
								add.clearMenu();
								setEnabled(remove, true);
								ViewerHandler.select(viewer);
								listener.widgetSelected(event);
							}
						});
						// Registered after the typed listener, so SWT runs it once the list is
						// updated and composite listeners see the new order.
						mi.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event event) {
								notifyListeners(SWT.Selection, event);
							}
						});

					}
				}
			}
		});
		up = buttons.createControl(Button.class, 0, false);
		up.setText(T.T("Flytta upp"));
		// Shown only when the style includes SWT.UP; down likewise needs SWT.DOWN.
		up.setVisible((style & SWT.UP) != 0);
		up.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Object s = ((IStructuredSelection) viewer.getSelection())
						.getFirstElement();
				// Relies on up being disabled for the first item, since index 0 would make add(-1,
				// s) throw.
				int index = input.indexOf(s);
				input.remove(s);
				input.add(index - 1, s);
				viewer.refresh();
				setEnabled(up, input.indexOf(s) > 0);
				setEnabled(down, input.indexOf(s) < input.size() - 1);
				listener.widgetSelected(event);
			}
		});
		up.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				notifyListeners(SWT.Selection, event);
			}
		});
		down = buttons.createControl(Button.class, 0, false);
		down.setText(T.T("Flytta ner"));
		down.setVisible((style & SWT.DOWN) != 0);
		down.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Object s = ((IStructuredSelection) viewer.getSelection())
						.getFirstElement();
				// Relies on down being disabled for the last item, which would otherwise be
				// inserted past the end and throw.
				int index = input.indexOf(s);
				input.remove(s);
				input.add(index + 1, s);
				viewer.refresh();
				setEnabled(up, input.indexOf(s) > 0);
				setEnabled(down, input.indexOf(s) < input.size() - 1);
				listener.widgetSelected(event);
			}
		});
		down.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				notifyListeners(SWT.Selection, event);
			}
		});
		remove = buttons.createControl(Button.class, 0, false);
		remove.setText(T.T("Ta bort"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Object s = ((IStructuredSelection) viewer.getSelection())
						.getFirstElement();
				input.remove(s);
				viewer.refresh();
				ViewerHandler.select(viewer);
				setEnabled(add, true);
				// Once the list is empty, only Add stays usable.
				if (input.size() == 0) {
					setEnabled(up, false);
					setEnabled(down, false);
					setEnabled(remove, false);
				}
				listener.widgetSelected(event);
			}
		});
		remove.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				notifyListeners(SWT.Selection, event);
			}
		});
	}

	public void setContent(Object[] content) {
		this.content = content;
	}

	public void setInput(List input) {
		// Acts only when Util.equals reports a different list; up and down are left to the
		// viewer's selection listener unless the list is empty.
		if (!Util.equals(this.input, input)) {
			this.input = input;
			viewer.setInput(input);
			viewer.refresh();
			if (viewer.getSelection().isEmpty())
				ViewerHandler.select(viewer);
			if (input.size() == 0) {
				setEnabled(up, false);
				setEnabled(down, false);
				setEnabled(remove, false);
			} else {
				setEnabled(remove, true);
			}
		}
	}

	public void setLabelProvider(LabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public String getString() {
		// ["a", "b"] gives "a,b" and an empty list gives ""; parseString reverses this.
		StringBuilder string = new StringBuilder();
		for (Object s : input)
			string.append(s + ",");
		if (string.length() > 0)
			string.deleteCharAt(string.length() - 1);

		return string.toString();
	}

	public List<?> getList() {
		// A copy, so callers cannot change the displayed list through it.
		return new ArrayList<Object>(input);
	}

	public void parseString(String string) {
		List<Object> input;
		// Elements come back as strings, and an item whose text contains a comma comes back as
		// several items.
		if (string == null || string.equals(""))
			input = new ArrayList<Object>();
		else
			input = new ArrayList<Object>(Arrays.asList(string.split(",")));
		setInput(input);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Sets all buttons and the viewer, then turns off again each control the private
		// setEnabled last disabled; for example, up stays off while the first item is selected.
		this.enabled = enabled;
		super.setEnabled(enabled);
		add.setEnabled(enabled);
		down.setEnabled(enabled);
		up.setEnabled(enabled);
		remove.setEnabled(enabled);
		viewer.getControl().setEnabled(enabled);
		for (Control c : disabledControls) {
			c.setEnabled(false);
		}
	}

	/**
	 * Controls that the private setEnabled turned off because of the list's state; the public
	 * setEnabled reapplies this.
	 */
	Set<Control> disabledControls = new HashSet<Control>();

	private void setEnabled(Control control, boolean state) {
		control.setEnabled(state && enabled);

		if (state) {
			disabledControls.remove(control);
		} else {
			disabledControls.add(control);
		}
	}
}
