/*
 * Autocompletes a text widget against the elements of a content provider. Each edit is rebuilt and
 * matched, without case and with bracket characters removed, as a prefix of the element labels;
 * the best label replaces the text, with its completed tail selected. Registered ComboViewers
 * share this state through getFilter, which narrows their drop-downs to the typed prefix, and
 * selection listeners are told of each change. The ignore flag marks the listener's own text
 * changes so that verifyText only recolors. The stop flag, set on focus loss and by some keys,
 * halts matching.
 */
package renterio.verifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionChangedListener;
import renterio.util.GUI;

/**
 * Limits the widget input to existing objects.
 * The widget shows the object string representation
 * and the typed text is completed to the label
 * of a matching object.
 */
public class VerifyObjectListener implements VerifyListener {

	private IStructuredContentProvider cprovider;
	private ILabelProvider lprovider;
	/**
	 * selection is the matched or combo-chosen object; null means none.
	 */
	private Object input, selection;
	private boolean ignore, stop;
	private RGB right, wrong;
	/**
	 * True while viewer selections are cleared, so the combo listener does not take it as a user
	 * choice.
	 */
	private boolean selecting;
	public List<Viewer> viewers = new ArrayList<Viewer>();
	private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();
	/**
	 * currentText and textSelection feed the filter: textSelection.x is the length of the typed
	 * prefix.
	 */
	private String currentText = "";
	private boolean refreshing;
	private Point textSelection;
	/**
	 * While non-null, the filter shows every element.
	 */
	private Object comboSelection;
	
	public VerifyObjectListener(IStructuredContentProvider cprovider, ILabelProvider lprovider) {
		this.cprovider = cprovider;
		this.lprovider = lprovider;
		setRightColor(new RGB(0xFF, 0xFF, 0xFF));
		setWrongColor(new RGB(0xFF, 0xE6, 0xE6));
		}
	
	public void setWrongColor(RGB color) {
		wrong = color;
	}
	
	public void setRightColor(RGB color) {
		right = color;
	}
	
	public void ignore(boolean ignore) {
		this.ignore = ignore;
	}
	
	public void verifyText(VerifyEvent event) {
		if(event.doit && ! stop && ((Control) event.widget).isEnabled()) {
			String s = GUI.getText(event.widget);
			// Without input no matching is done; only the colour shows whether an object is
			// selected.
			if(ignore || input == null) {// show whether an object is currently selected
				if(selection == null) GUI.setBackground(event.widget, GUI.SWTColor(wrong));
				else GUI.setBackground(event.widget, GUI.SWTColor(right));
				}
			else {// try to match a string representation with contents
				event.doit = true;
				selection = null;
				String before = s.substring(0, event.start);// from beginning to the start of what was inserted
				if(event.character == SWT.BS) before = before.substring(0, Math.max(0, before.length()));
				if(event.character != SWT.BS) before += event.text;// add text that was inserted
				System.err.println("event.text=" + event.text);
				// A one-character edit clears combo choices, so the drop-down narrows again.
				if(event.text.length() == 1) {
					selecting = true;
					for(Viewer v: viewers) { v.setSelection(new StructuredSelection()); comboSelection = null; }
					selecting = false;
					}
				System.err.println("VERIFY " + s + "|" + before + "|" + ignore);
				String text = before + s.substring(event.end);// add what is left
				if(text.length() != 0 && event.character != SWT.BS) {
					currentText = text;
					System.err.println("2:>>" + currentText);
					if(stop) return;
					selection = null;
					String selectedName = "";
					int length = Integer.MAX_VALUE;
					// Pattern.quote makes typed characters literal, and a '>' after the prefix
					// rejects a label. The label with the shortest part before its first period
					// wins. Example: typing "ab" matches "Abc.x" (3) and "Ab" (2), so "Ab" is
					// chosen.
					for(Object o: cprovider.getElements(input)) {
						String name = lprovider.getText(o);
						if(name != null && name.replaceAll("[\\[\\(\\)\\]]", "").toLowerCase().matches("^" + Pattern.quote(text.replaceAll("[\\[\\(\\)\\]]", "").toLowerCase()) + "[^>]*$")) {
							if(getLengthToPeriod(name) < length) {
								selectedName = name;
								length = getLengthToPeriod(name);
								selection = o;
								System.err.println("SELECTED: " + name);
								}
							}
						}
					// The widget text is set directly, so the event is cancelled; the selected
					// tail is overwritten by the next keystroke.
					if(selection != null) {// select matching object
						notifyListeners();
						ignore = true;
						System.err.println("set:>>" + selectedName);
						GUI.doSetText(event.widget, selectedName);
						ignore = false;
						setSelection(event.widget, text.length(), selectedName.length());
						event.doit = false;
						}
					else {// only select what was written
						ignore = true;
						GUI.doSetText(event.widget, text);
						System.err.println("set:>>" + text);								
						setSelection(event.widget, text.length(), text.length());
						event.doit = false;
						ignore = false;
						}
					ignore = true;
					ignore = false;
					refreshComboDropDowns();
					notifyListeners();
					return;
					}
				// Reached on backspace or when the result is empty: the deletion proceeds and
				// currentText is cleared, so the filter shows everything.
				GUI.setBackground(event.widget, GUI.SWTColor(wrong));
				currentText = "";
				System.err.println("1:>>" + currentText);
				if(stop) return;
				selection = null;
				if(event.character == SWT.BS) comboSelection = null;
				notifyListeners();
				ignore = true;
				for(Viewer viewer: viewers) {
					refreshViewer(viewer);
					}
				ignore = false;
				refreshComboDropDowns();
				}
			}
		}
	
	/**
	 * The focused combo hides an empty list, or opens it when it is closed and nothing is chosen.
	 * ignore stops the restored text from starting a new match.
	 */
	private void refreshComboDropDowns() {
		ignore = true;
		for(Viewer viewer: viewers) {
			refreshViewer(viewer);
			if(viewer instanceof ComboViewer) {
				Combo c = ((ComboViewer) viewer).getCombo();
				if(c.isFocusControl()) {
					if(c.getItemCount() == 0) c.setListVisible(false);
					else {
						c.setVisibleItemCount(20);// force list refresh
						if(! c.getListVisible() && GUI.getSelection((ComboViewer) viewer) == null) setListVisible(c);
						}
					}
				}
			}
		ignore = false;
		}
	
	/**
	 * Opening the list can change the combo text, so text and selection are saved and put back.
	 */
	private void setListVisible(Combo c) {
		String text = c.getText();
		Point s = c.getSelection();
		c.setListVisible(true);
		c.setText(text); c.setSelection(s);
		}
	
	private void refreshViewer(Viewer viewer) {
		if(viewer instanceof ComboViewer) {
			ComboViewer cv = (ComboViewer) viewer;
			Combo c = cv.getCombo();
			String text = c.getText();
			Point s = c.getSelection();
			cv.refresh();
			c.setVisibleItemCount(20);// force refresh the drop down list
			c.setText(text); c.setSelection(s);
			}
		}
	
	private void setSelection(Widget widget, int start, int end) {
		GUI.setSelection(widget, start, end);
		textSelection = new Point(start, end);
		}
	
	/**
	 * Example: "ab.c" gives 2 and "abc" gives 3.
	 */
	private int getLengthToPeriod(String string) {
		return string.contains(".") ? string.indexOf('.') : string.length();
		}
	
	/**
	 * Each listener gets an event holding the current selection, or an empty one. The source is an
	 * ISelectionProvider whose methods do nothing and whose getSelection returns null.
	 */
	private void notifyListeners() {
		for(ISelectionChangedListener listener: listeners) {
			StructuredSelection s = null;
			if(selection == null) { System.err.println("DESELECTED"); s = new StructuredSelection(); }
			else {
				System.err.println("NOTIFIED SELECTED " + selection);
				s = new StructuredSelection(selection);
				}
			ISelectionProvider provider = new ISelectionProvider() {

				public void addSelectionChangedListener(ISelectionChangedListener listener) {
				}

				public ISelection getSelection() {
					return null;
				}

				public void removeSelectionChangedListener(ISelectionChangedListener listener) {
				}

				public void setSelection(ISelection selection) {
				}
				
				};
			SelectionChangedEvent event = new SelectionChangedEvent(provider, s);
			listener.selectionChanged(event);
			}
		}

	/**
	 * A background label lookup is queued for each element; the returned labels are discarded.
	 */
	public void setInput(Object input) {
		this.input = input;
		// queue a label lookup for every element
		for(final Object o: cprovider.getElements(this.input)) GUI.rm.queue(GUI.PRIORITY_BACKGROUND, new Runnable() { public void run() { lprovider.getText(o); } } );
		}

	/**
	 * Registers the viewer and hooks its focus, key and selection events; the caller must add the
	 * returned filter to the viewer.
	 */
	public ViewerFilter getFilter(final ComboViewer viewer) {
		viewers.add(viewer);
		viewer.addPostSelectionChangedListener(new SelectionChangedListener<Object>() {
			public void selectionChanged(Object object) {
				ignore = true;
				viewer.refresh();
				ignore = false;
				}
			});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				}
			});
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				System.err.println("OPEN");
				}

				});
		viewer.getCombo().addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) { stop = false; }
			public void focusLost(FocusEvent event) { System.err.println("LOST"); stop = true; }
			});
		viewer.getCombo().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				System.err.println("PRESSED " + (int) event.character);
				// Enter halts matching and pushes the current selection into the combo. A key with
				// no character also halts matching, and any other key resumes it.
				if(event.character == SWT.CR) {
					stop = true;
					// this will force the select event
					viewer.setSelection(selection == null ? new StructuredSelection() : new StructuredSelection(selection));
					}
				else if(event.character == SWT.NULL) { stop = true; }
				else stop = false;
				}
			public void keyReleased(KeyEvent event) { System.err.println("RELEASED"); }
			});
		viewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			public void selectionChanged(Object object) {
				// A choice made in the combo becomes the selection and lifts filtering until the
				// combo is cleared.
				if(! selecting) {
					if(object == null) {
						System.err.println("SAJKDHKASJDH");
						VerifyObjectListener.this.comboSelection = null;
						}
					else {
						selection = object;
						VerifyObjectListener.this.comboSelection = object;
						notifyListeners();
						}
					}
				}
			});
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parent, Object element) {
				if(comboSelection != null) return true;
				// Only the typed prefix filters, not the completed tail. Example: "ab" completed
				// to "abc" gives textSelection (2,3), so the prefix is "ab".
				Point s = textSelection;
				if(textSelection == null) s = new Point(0, 0);
				if(s.x > 0 && currentText.length() >= s.x) {
					String ct = currentText.substring(0, s.x).replaceAll("[\\[\\(\\)\\]]", "");
					String text = lprovider.getText(element);
					return text.toLowerCase().replaceAll("[\\[\\(\\)\\]]", "").matches("^" + Pattern.quote(ct.toLowerCase()) + "[^>]*$");
					}
				return true;// display anything when there isnt text
				}
			};
		}

	public Object getSelection() {
		return selection;
		}

	public void addSelectionChangedListener(ISelectionChangedListener selectionListener) {
		listeners.add(selectionListener);
		}

	}
