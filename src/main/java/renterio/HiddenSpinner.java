/*
 * Shows a number in a plain text field and swaps in a real SWT spinner only while the mouse is
 * over it, so the value looks like a label until hovered. Entering the text calls createSpinner,
 * which builds a fresh spinner from the stored minimum, maximum, increment and the text's value.
 * Leaving the spinner copies its selection back into the text and disposes it. The text is the one
 * record of the value, held inside the range by its modify listener, and the editing flag keeps
 * the two controls' modify listeners from re-running each other. A static field shared by all
 * instances holds the one whose spinner is open, so opening another closes it first, and sizes and
 * trims are those of a throwaway spinner, cached per argument.
 */
package renterio;

import common.HashMatrix;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

/**
 * A spinner that behaves like a label when not hoovered over.
 * 
 */
public class HiddenSpinner extends Composite {

    private Text text;
    private Spinner spinner;
    /**
     * Set while code writes into the text itself, so the text's clamping listener and the
     * spinner's mirroring listener skip that change instead of running again from their own
     * setText.
     */
    private boolean editing;
    /**
     * Listeners given to addMouseTrackListener; no control holds them, they are called by hand
     * when the text is entered and when the spinner is left and closed.
     */
    private List<MouseTrackListener> mtlisteners = new ArrayList<MouseTrackListener>();
    /**
     * Kept here and attached to each spinner as createSpinner builds it, since a new spinner is
     * made on every hover.
     */
    private List<SelectionListener> slisteners = new ArrayList<SelectionListener>();
    /**
     * Copied into each new spinner; minimum and maximum also bound what the text may hold.
     */
    private int minimum = 0, maximum = 100, increment = 1;
    /**
     * Shared across every instance: the one whose spinner is open, or null.
     */
    private static HiddenSpinner notHidden = null;

    public HiddenSpinner(Composite parent, int style) {
        super(parent, style);
        FormLayout layout = new FormLayout();
        GUI.removeMargings(layout);
        GUI.removeSpacing(layout);
        setLayout(layout);
        text = new Text(this, SWT.BORDER);
        // This first spinner only supplies its trim for placing the text below and is disposed at
        // the end of the constructor; from then on spinner is null except while hovered.
        spinner = new Spinner(this, SWT.BORDER);
        spinner.setVisible(false);
        text.moveAbove(spinner);
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        spinner.setLayoutData(data);
        data = new FormData();
        // The text's right edge is pulled in by the difference between the text's and the
        // spinner's trim widths, and off Windows by the same 23 px that computeSize and
        // computeTrim add. Example: text trim width 4 and spinner trim width 10 on Windows give an
        // offset of -6, so the text ends 6 px short of the right side.
        data.right = new FormAttachment(100, text.computeTrim(0, 0, 0, 0).width - spinner.computeTrim(0, 0, 0, 0).width
                - (GUI.isWindows() ? 0 : 23));
        data.left = new FormAttachment(0, 0);

        if (GUI.isWindows()) {
            data.bottom = new FormAttachment(100, 0);
            data.top = new FormAttachment(0, 0);
        } else {
            // Off Windows the text is inset 3 px top and bottom, so it is 6 px shorter than the
            // spinner that fills the composite.
            data.bottom = new FormAttachment(100, -3);
            data.top = new FormAttachment(0, 3);
        }
        text.setLayoutData(data);
        layout();
        text.addVerifyListener(new VerifyNumberListener());
        text.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                // createSpinner does nothing if a spinner already exists, so entering again keeps
                // the current one.
                createSpinner();

                text.setVisible(false);
                handleEventEnter(event);
                // An instance left open, whose mouseExit test did not close it, is closed here:
                // its spinner is disposed without a final copy, which its spinner modify listener
                // has kept current, and its text is shown again unless disposed.
                if (notHidden != null && notHidden != HiddenSpinner.this) {
                    notHidden.spinner.dispose();
                    notHidden.spinner = null;
                    if (!notHidden.text.isDisposed()) {
                        notHidden.text.setVisible(true);
                    }
                }

                notHidden = HiddenSpinner.this;
            }
        });

        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Holds typed input within minimum and maximum. The setText below fires this
                // listener again, and editing makes that nested call return at once. Example: with
                // maximum 100, typing 250 leaves the text at 100.
                if (!editing) {
                    editing = true;
                    String string = text.getText();
                    int selection = Util.toInt(string);
                    if (selection > maximum) {
                        text.setText("" + maximum);
                    } else if (selection < minimum) {
                        text.setText("" + minimum);
                    }
                    editing = false;
                }
            }
        });

        text.setText("0");
        spinner.dispose();
        spinner = null;
    }

    /**
     * Builds a spinner over the whole composite when the pointer enters, seeded from the stored
     * range and step and from the text's value, so changes made while closed carry over. It takes
     * focus and gets every stored selection listener.
     */
    private void createSpinner() {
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
            spinner.setSelection(Util.toInt(text.getText()));
            spinner.addMouseTrackListener(new MouseTrackAdapter() {
                @Override
                public void mouseExit(MouseEvent event) {
                    // The spinner closes when any of four points fails the bounds test: the exit
                    // point, 4 px to its left, or 3 px above or below it. Closing writes the
                    // selection to the text through the clamping listener, disposes the spinner
                    // and gives the text focus with all its content selected before the stored
                    // mouse track listeners hear the exit.
                    if (!spinner.getBounds().contains(event.x, event.y) || !spinner.getBounds().contains(event.x - 4, event.y)
                            || !spinner.getBounds().contains(event.x, event.y + 3)
                            || !spinner.getBounds().contains(event.x, event.y - 3)) {
                        text.setText("" + spinner.getSelection());
                        spinner.dispose();
                        spinner = null;
                        text.setVisible(true);
                        text.setFocus();
                        text.setSelection(0, Integer.MAX_VALUE);
                        handleEventExit(event);
                        // Cleared so the next instance to open does not try to close this disposed
                        // spinner.
                        notHidden = null;
                    }
                }
            });

            // Mirrors each spinner change into the text, so getSelection and the text's modify
            // listeners see it as it happens; editing stops the text's own listener from clamping
            // again during the copy.
            spinner.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent event) {
                    if (!editing) {
                        editing = true;
                        text.setText("" + spinner.getSelection());
                        editing = false;
                    }
                }
            });

            // Only listeners stored at this moment are attached; one added while this spinner is
            // open waits for the next spinner.
            for (SelectionListener sl : slisteners) {
                spinner.addSelectionListener(sl);
            }

            spinner.setFocus();
            layout();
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
     * Preferred size of a plain bordered spinner per pair of hints, measured once with a throwaway
     * spinner.
     */
    private HashMatrix<Integer, Integer, Point> sizes = new HashMatrix<Integer, Integer, Point>();
    /**
     * Same cache for computeTrim, keyed by the requested rectangle, which SWT compares by value.
     */
    private Map<Rectangle, Rectangle> trims = new HashMap<Rectangle, Rectangle>();

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // On a miss a temporary spinner is built and measured with redraw off, so the changed flag
        // only affects that first measurement. Off Windows 23 px is added to the width on each
        // call, never stored. Example: a cached 60x24 is returned as 83x24.
        if (!sizes.containsKey(wHint, hHint)) {
            setRedraw(false);
            Spinner spinner = new Spinner(this, SWT.BORDER);
            Point size = spinner.computeSize(wHint, hHint, changed);
            spinner.dispose();
            sizes.put(wHint, hHint, size);
            setRedraw(true);
        }
        Point size = sizes.get(wHint, hHint);
        if (!GUI.isWindows()) {
            size = new Point(size.x + 23, size.y);
        }
        return size;
    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        // Shares the cache with the three-argument form and measures with changed set to true on a
        // miss.
        if (!sizes.containsKey(wHint, hHint)) {
            setRedraw(false);
            Spinner spinner = new Spinner(this, SWT.BORDER);
            Point size = spinner.computeSize(wHint, hHint, true);
            spinner.dispose();
            sizes.put(wHint, hHint, size);
            setRedraw(true);
        }
        Point size = sizes.get(wHint, hHint);
        if (!GUI.isWindows()) {
            size = new Point(size.x + 23, size.y);
        }
        return size;
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        Rectangle r = new Rectangle(x, y, width, height);
        // Measured and padded like computeSize, the 23 px again going into the width only.
        if (!trims.containsKey(r)) {
            setRedraw(false);
            Spinner spinner = new Spinner(this, SWT.BORDER);
            Rectangle trim = spinner.computeTrim(x, y, width, height);
            spinner.dispose();
            trims.put(r, trim);
            setRedraw(true);
        }
        Rectangle trim = trims.get(r);
        if (!GUI.isWindows()) {
            trim = new Rectangle(trim.x, trim.y, trim.width + 23, trim.height);
        }
        return trim;
    }

    /**
     * The control that the listener methods below add to and remove from: the spinner showing,
     * or the text when none is showing.
     */
    private Control listenerTarget() {
        return spinner != null ? spinner : text;
    }

    /**
     * Like the other add/remove methods that use the spinner, this reaches only the spinner
     * showing at call time, or the text when none is showing; unlike selection listeners, it is
     * not applied again to later spinners.
     */
    @Override
    public void addControlListener(ControlListener listener) {
        listenerTarget().addControlListener(listener);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        listenerTarget().addFocusListener(listener);
    }

    public void addHelpListener(HelpListener listener) {
        listenerTarget().addHelpListener(listener);
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        listenerTarget().addKeyListener(listener);
    }

    /**
     * Modify listeners always go on the text, which sees every value change, including those
     * copied from the spinner.
     */
    public void addModifyListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        listenerTarget().addMouseListener(listener);
    }

    @Override
    public void addMouseMoveListener(MouseMoveListener listener) {
        listenerTarget().addMouseMoveListener(listener);
    }

    @Override
    public void addPaintListener(PaintListener listener) {
        listenerTarget().addPaintListener(listener);
    }

    /**
     * Stored only; attached to spinners built after this call.
     */
    public void addSelectionListener(SelectionListener listener) {
        slisteners.add(listener);
    }

    @Override
    public void addTraverseListener(TraverseListener listener) {
        listenerTarget().addTraverseListener(listener);
    }

    /**
     * Reads the text even while the spinner is open, since the spinner's modify listener keeps it
     * current.
     */
    public int getSelection() {
        return Util.toInt(text.getText());
    }

    public void removeControlListener(ControlListener listener) {
        listenerTarget().removeControlListener(listener);
    }

    /**
     * Removes from the composite itself rather than from the text or spinner.
     */
    public void removeDisposeListener(DisposeListener listener) {
        super.removeDisposeListener(listener);
    }

    public void removeFocusListener(FocusListener listener) {
        listenerTarget().removeFocusListener(listener);
    }

    public void removeHelpListener(HelpListener listener) {
        listenerTarget().removeHelpListener(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        listenerTarget().removeKeyListener(listener);
    }

    @Override
    public void removeListener(int eventType, Listener listener) {
        super.removeListener(eventType, listener);
    }

    public void removeModifyListener(ModifyListener listener) {
        text.removeModifyListener(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        listenerTarget().removeMouseListener(listener);
    }

    public void removeMouseMoveListener(MouseMoveListener listener) {
        listenerTarget().removeMouseMoveListener(listener);
    }

    public void removeMouseTrackListener(MouseTrackListener listener) {
        // Removes only from the stored list, since no control holds these listeners.
        mtlisteners.remove(listener);
    }

    public void removePaintListener(PaintListener listener) {
        listenerTarget().removePaintListener(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        // Removes only from the stored list; a spinner already built keeps the listener until it
        // is disposed.
        slisteners.remove(listener);
    }

    public void removeTraverseListener(TraverseListener listener) {
        listenerTarget().removeTraverseListener(listener);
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
        // A value above the new maximum is cut down in the text, with editing set so the clamping
        // listener does not act on this write. Example: text 80 and setMaximum(50) give 50.
        if (Util.toInt(text.getText()) > value) {
            editing = true;
            text.setText("" + value);
            editing = false;
        }
    }

    public void setMinimum(int value) {
        minimum = value;
        if (spinner != null && !spinner.isDisposed()) {
            spinner.setMinimum(value);
        }
        // Same as setMaximum, raising a value below the new minimum up to it.
        if (Util.toInt(text.getText()) < value) {
            editing = true;
            text.setText("" + value);
            editing = false;
        }
    }

    public void setSelection(int value) {
        if (text.isDisposed()) {
            return;
        }
        // Written with editing false, so the clamping listener bounds the value before the open
        // spinner, if any, is updated. Example: with range 0 to 100, setSelection(150) leaves the
        // text at 100.
        text.setText("" + value);
        if (spinner != null && !spinner.isDisposed()) {
            spinner.setSelection(value);
        }
        // Places the caret after the written digits.
        text.setSelection(("" + value).length());
    }

    @Override
    public void setBackground(Color color) {
        // The spinner takes the same colour so the swap on hover does not change the look;
        // createSpinner also copies it from the text.
        text.setBackground(color);
        if (spinner != null && !spinner.isDisposed()) {
            spinner.setBackground(color);
        }
    }

    @Override
    public Color getBackground() {
        return text.getBackground();
    }

    /**
     * Sets the composite's own background, which setBackground does not reach.
     */
    public void setBackground2(Color color) {
        super.setBackground(color);
    }

    public Spinner getSpinner() {
        // Null whenever no spinner is open.
        return spinner;
    }

    @Override
    public void addMouseTrackListener(MouseTrackListener listener) {
        mtlisteners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the text is enabled or disabled; the composite and any open spinner keep their
        // state.
        text.setEnabled(enabled);
    }

    public Text getText() {
        return text;
    }
}
