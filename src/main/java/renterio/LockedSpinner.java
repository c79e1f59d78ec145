/*
 * Presents an integer as a text field with a lock toggle, and swaps in a real Spinner only while
 * the mouse is over the field. The text holds the value at all times: a spinner is built from it
 * on mouse enter, writes each change back to it, and is disposed on mouse exit. Because the
 * spinner comes and goes, the listener methods record most listeners in lists and also attach them
 * to a live spinner, and createSpinner attaches the recorded ones to each new spinner. A static
 * field tracks the instance whose spinner is showing, so entering another instance restores the
 * previous one.
 */
package renterio;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

public class LockedSpinner extends Composite {
	
	private Text text;
	private Spinner spinner;
	private ImageButton lock;
	/**
	 * Guard so that a value copied from spinner to text does not start another copy.
	 */
	private boolean editing;
	/**
	 * These are never attached to a widget; handleEventEnter and handleEventExit call them when
	 * the spinner appears or goes.
	 */
	private List<MouseTrackListener> mtlisteners = new ArrayList<MouseTrackListener>();
	private List<SelectionListener> slisteners = new ArrayList<SelectionListener>();
	private List<ControlListener> clisteners = new ArrayList<ControlListener>();
	private List<FocusListener> flisteners = new ArrayList<FocusListener>();
	private List<HelpListener> hlisteners = new ArrayList<HelpListener>();
	private List<KeyListener> klisteners = new ArrayList<KeyListener>();
	private List<MouseListener> mlisteners = new ArrayList<MouseListener>();
	private List<MouseMoveListener> mmlisteners = new ArrayList<MouseMoveListener>();
	private List<PaintListener> plisteners = new ArrayList<PaintListener>();
	private List<TraverseListener> tlisteners = new ArrayList<TraverseListener>();
	/**
	 * Range and step applied to each spinner that createSpinner builds; the text itself is not
	 * limited by them.
	 */
	private int minimum = 0;
	private int maximum = 100;
	private int increment = 1;
	/**
	 * The lock state changes only the lock icon, its tooltip and a yellow background; it does not
	 * stop editing.
	 */
	private boolean locked;
	
	public LockedSpinner(Composite parent, int style) {
		super(parent, style);
		
		// yellow is already set here, because field initialisers run before the constructor body.
		GUI.disposer(this, yellow);

		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		setLayout(layout);
		this.text = new Text(this, SWT.BORDER);
		this.lock = new ImageButton(this, SWT.NONE);
		// Runs before any spinner exists, so it styles only the text and the button.
		setLocked(false);
		// This spinner is built only to measure its trim for the text's layout and is disposed at
		// the end of the constructor.
		spinner = new Spinner(this, SWT.BORDER);
		
		spinner.setVisible(false);
		text.moveAbove(spinner);
		lock.moveAbove(spinner);
		
		
		FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        spinner.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        // Offsets the text's right edge by the difference between the text's and the spinner's
        // trim widths.
        data.right = new FormAttachment(100, text.computeTrim(0, 0, 0, 0).width - spinner.computeTrim(0, 0, 0, 0).width);
        data.left = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        text.setLayoutData(data);

        data = new FormData();
        // The lock button is pinned to the top right, 3 pixels down.
        data.top = new FormAttachment(0, 3);
        data.right = new FormAttachment(100, 0);
        lock.setLayoutData(data);
        
		this.layout();
		
		text.addVerifyListener(new VerifyNumberListener());
		
		// Swap the text field for a spinner while the mouse is over it
		text.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent event) {
				createSpinner();
				text.setVisible(false);
				lock.setVisible(false);
				handleEventEnter(event);
				// Entering this field disposes the spinner of any other instance still showing one
				// and restores that instance's text and lock, so only one spinner is visible at a
				// time.
				if (notHidden != null && notHidden != LockedSpinner.this && !notHidden.isDisposed()) {
					notHidden.spinner.dispose();
					notHidden.spinner = null;
					notHidden.text.setVisible(true);
					notHidden.lock.setVisible(true);
				}
				notHidden = LockedSpinner.this;
			}
		});
		
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (!editing) {
					editing = true;
					String s = text.getText();
					if (s.equals("")) {
						s = 0 + "";
					}
				}
				editing = false;
			}
		});
		
		lock.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setLocked(!locked);
			}	
		});
		
		text.addListener(SWT.FocusIn, new Listener() {
			
			public void handleEvent(Event event) {
				// The text at focus-in is remembered so focus-out can tell whether it changed.
				beforeFocus = text.getText();
				
			}
		});
		text.addListener(SWT.FocusOut, new Listener() {
			
			public void handleEvent(Event event) {
				// Typed edits reach the selection listeners here, once per focus loss and only if
				// the text differs from its focus-in value, with the event's widget set to this
				// composite.
				if (!text.getText().equals(beforeFocus)) {
					SelectionEvent se = new SelectionEvent(event);
					se.widget = LockedSpinner.this;
					for (SelectionListener sl : slisteners) {
						sl.widgetSelected(se);
					}
				}
				
			}
		});
		
		// Starting value until setSelection is called.
		this.text.setText("0");
		
		// The spinner is only created on demand, see createSpinner()
		spinner.dispose();
		spinner = null;
	}
	
	/**
	 * Instance whose spinner is currently shown, shared by all instances; null when none is.
	 */
	private static LockedSpinner notHidden = null;
	private Color yellow = GUI.SWTColor(GUI.RGB_YELLOW);
	private String beforeFocus;

	/**
	 * Locked shows the lock image on yellow; unlocked keeps the lock image, adds an empty up image
	 * and resets the background. A live spinner is restyled too.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		if (locked) {
			lock.setImage("images/silk/lock.png");
			lock.setToolTipText(T.T("Lås upp värde"));
			text.setBackground(yellow);
			if (spinner != null && !spinner.isDisposed()) {
				spinner.setBackground(yellow);
			}
		} else {
			lock.setImage("images/silk/lock.png");
			lock.setToolTipText(T.T("Lås värde"));
			lock.setUpImage("images/silk/empty.png");
			text.setBackground(null);
			if (spinner != null && !spinner.isDisposed()) {
				spinner.setBackground(null);
			}
		}
	}

	private void createSpinner() {
		// Does nothing while a spinner exists; the range is set before the value, so the selection
		// falls within minimum to maximum, and the background copies the text, carrying over the
		// locked yellow.
		if (spinner == null) {
			spinner = new Spinner(this, SWT.BORDER);
			spinner.setMinimum(minimum);
			spinner.setMaximum(maximum);
			spinner.setMinimum(minimum);
			spinner.setIncrement(increment);
			spinner.setBackground(text.getBackground());
			
			FormData data = new FormData();
	        data.top = new FormAttachment(0, 0);
	        data.right = new FormAttachment(100, 0);
	        data.left = new FormAttachment(0, 0);
	        data.bottom = new FormAttachment(100, 0);
	        spinner.setLayoutData(data);
	        
			// The spinner starts at the field's current value, parsed by Util.toInt.
			spinner.setSelection(Util.toInt(text.getText()));
			spinner.addMouseTrackListener(new MouseTrackAdapter() {
	
				@Override
				public void mouseExit(MouseEvent event) {
					
					// The spinner is dropped when the exit point, or the point 4 px left of it, or
					// 3 px below or above it, lies outside its bounds; the text then regains focus
					// with all of it selected, and the mouse-track listeners hear the exit.
					if (!spinner.getBounds().contains(event.x, event.y)
							|| !spinner.getBounds().contains(event.x - 4, event.y)
							|| !spinner.getBounds().contains(event.x, event.y + 3)
							|| !spinner.getBounds().contains(event.x, event.y - 3)) {
						spinner.dispose();
						spinner = null;
						text.setVisible(true);
						lock.setVisible(true);
						text.setFocus();
						text.setSelection(0, Integer.MAX_VALUE);
						handleEventExit(event);
						notHidden = null;
					}
				}
				
			});
			
			
			// Each spinner change is written into the text, which fires the text's modify
			// listeners, including those added through addModifyListener.
			spinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					if (!editing) {
						editing = true;
						text.setText(spinner.getSelection() + "");
					}
					editing = false;
				}
			});
			// Recorded listeners are attached to each new spinner, so the selection listeners hear
			// spinner changes directly.
			for (SelectionListener sl : slisteners) {
				spinner.addSelectionListener(sl);
			}
			for (ControlListener l : clisteners) {
				spinner.addControlListener(l);
			}
			for (FocusListener l : flisteners) {
				spinner.addFocusListener(l);
			}
			for (HelpListener l : hlisteners) {
				spinner.addHelpListener(l);
			}
			for (KeyListener l : klisteners) {
				spinner.addKeyListener(l);
			}
			for (MouseListener l : mlisteners) {
				spinner.addMouseListener(l);
			}
			for (MouseMoveListener l : mmlisteners) {
				spinner.addMouseMoveListener(l);
			}
			for (PaintListener l : plisteners) {
				spinner.addPaintListener(l);
			}
			for (TraverseListener l : tlisteners) {
				spinner.addTraverseListener(l);
			}
			
			this.layout();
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
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Measures a throwaway spinner with redraw turned off, so the composite reports a
		// spinner's size whichever child is showing.
		this.setRedraw(false);
		Spinner s = new Spinner(this, SWT.BORDER);
		Point p = s.computeSize(wHint, hHint, changed);
		s.dispose();
		this.setRedraw(true);
		return p;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint) {
		this.setRedraw(false);
		Spinner s = new Spinner(this, SWT.BORDER);
		Point p = s.computeSize(wHint, hHint);
		s.dispose();
		this.setRedraw(true);
		return p;
	}
	
	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		this.setRedraw(false);
		Spinner s = new Spinner(this, SWT.BORDER);
		Rectangle r = s.computeTrim(x, y, width, height);
		s.dispose();
		this.setRedraw(true);
		return r;
	}
	
	
	
	@Override
	public void addControlListener(ControlListener listener) {
		// Like the other add methods here, records the listener for later spinners and attaches it
		// at once if a spinner is live; the matching remove methods undo both.
		clisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addControlListener(listener);
		}
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		flisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addFocusListener(listener);
		}
	}

	public void addHelpListener(HelpListener listener) {
		hlisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addHelpListener(listener);
		}
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		klisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addKeyListener(listener);
		}
	}

	
	public void addModifyListener(ModifyListener listener) {
		// Modify listeners go on the text, which receives every value change, including those from
		// the spinner.
		this.text.addModifyListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		mlisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addMouseListener(listener);
		}
	}
	
	@Override
	public void addMouseMoveListener(MouseMoveListener listener) {
		mmlisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addMouseMoveListener(listener);
		}
	}

	@Override
	public void addPaintListener(PaintListener listener) {
		plisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addPaintListener(listener);
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		// Only recorded: the listener reaches spinners created afterwards and the focus-out
		// notice, but not a spinner already showing.
		slisteners.add(listener);
	}

	@Override
	public void addTraverseListener(TraverseListener listener) {
		tlisteners.add(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.addTraverseListener(listener);
		}
	}
	
	public int getSelection() {
		// The value is always read from the text, whether or not a spinner is showing.
		return Util.toInt(text.getText());
	}

	public void removeControlListener(ControlListener listener) {
		clisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeControlListener(listener);
		}
	}

	public void removeDisposeListener(DisposeListener listener) {
		super.removeDisposeListener(listener);
	}

	public void removeFocusListener(FocusListener listener) {
		flisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeFocusListener(listener);
		}
	}

	public void removeHelpListener(HelpListener listener) {
		hlisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeHelpListener(listener);
		}
	}

	public void removeKeyListener(KeyListener listener) {
		klisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeKeyListener(listener);
		}
	}

	@Override
	public void removeListener(int eventType, Listener handler) {
		super.removeListener(eventType, handler);
	}

	public void removeModifyListener(ModifyListener listener) {
		text.removeModifyListener(listener);
	}
	
	public void removeMouseListener(MouseListener listener) {
		mlisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeMouseListener(listener);
		}
	}
	public void removeMouseMoveListener(MouseMoveListener listener) {
		mmlisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeMouseMoveListener(listener);
		}
	}
	
	public void removeMouseTrackListener(MouseTrackListener listener) {
		mtlisteners.remove(listener);
	}
	public void removePaintListener(PaintListener listener) {
		plisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removePaintListener(listener);
		}
	}
	public void removeSelectionListener(SelectionListener listener) {
		slisteners.remove(listener);
	}

	public void removeTraverseListener(TraverseListener listener) {
		tlisteners.remove(listener);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.removeTraverseListener(listener);
		}
	}
	
	public void setIncrement(int value) {
		increment = value;
		if (spinner != null && !spinner.isDisposed()) {
			spinner.setIncrement(value);
		}
	}
	
	public void setMaximum(int value) {
		maximum = value;
		if (spinner != null && !spinner.isDisposed()) {
			spinner.setMaximum(value);
		}
	}
	
	public void setMinimum(int value) {
		minimum = value;
		if (spinner != null && !spinner.isDisposed()) {
			spinner.setMinimum(value);
		}
	}
	

	public void setSelection(int value) {
		
		// Writes only the text and puts the caret after the last digit, returning quietly once the
		// text is disposed; a spinner already showing keeps its own value.
		if (text.isDisposed()) {
			return;
		}
		text.setText("" + value);
		text.setSelection(("" + value).length());
		
	}

	@Override
	public void setBackground(Color color) {
		// The composite's background goes to the text and any live spinner; setBackground2 reaches
		// the composite itself.
		text.setBackground(color);
		if (spinner != null && !spinner.isDisposed()) {
			spinner.setBackground(color);
		}
	}

	@Override
	public Color getBackground() {
		return text.getBackground();
	}
	
	public void setBackground2(Color color) {
		super.setBackground(color);
	}

	public Spinner getSpinner() {
		// Returns null whenever the mouse is not over the field.
		return spinner;
	}

	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		// Stored for handleEventEnter and handleEventExit rather than added to any widget.
		mtlisteners.add(listener);
	}

	@Override
	public void setEnabled(boolean b) {
		// Only the text is enabled or disabled; the lock button stays as it is.
		text.setEnabled(b);
	}
	
	public Text getText() {
		return text;
	}

	public void addLockSelectionListener(SelectionListener listener) {
		// Adds a listener to the lock button alongside the constructor's own, which flips the
		// locked state.
		lock.addSelectionListener(listener);
	}
	
	public boolean isLocked() {
		return locked;
	}
	
}
