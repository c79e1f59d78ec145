/*
 * Shows a popup control in a borderless tool shell next to a source control, and opens or closes
 * it in response to SWT events on that source. One tool shell is kept in static state and reused
 * while the parent shell stays the same. The static visibleTip records what is on screen, so
 * showing one popup first hides the previous one. The popup content sits in a scrolling holder
 * built by createTip or createTipViewer, or lazily through beforeFirstShow or the ToolTipListener
 * when a show finds no holder. showTip sizes and places the shell below or above the source within
 * maxHeight and the screen, and hideTip hides it and can dispose the content so it is rebuilt on
 * the next show.
 */
package renterio;

import common.log.Logga;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("unused")
public class ToolTipManager {
	public interface ToolTipListener {
		void tipAboutToShow(ToolTipManager source);
	}

	private Control source;
	private Control tip;
	/**
	 * Shared by all instances: the control last made visible, hidden whenever any instance shows a
	 * popup and cleared when the shared shell deactivates.
	 */
	private static Control visibleTip;
	private Shell shell;
	/**
	 * Holds the tip content; isVisible reports its visibility, and once it is disposed a show asks
	 * the listener to build the content again.
	 */
	private ScrolledComposite scrolledShell;
	private static Shell staticShell;
	private boolean onTop;
	private boolean fit;
	private boolean fill;
	/**
	 * Only consulted by showTip and resize when neither fill nor fit is set.
	 */
	private boolean center = true;
	/**
	 * True once connect is given the tip itself; hide events inside the source area then leave the
	 * popup open.
	 */
	private boolean tipConnected;
	private boolean disposeOnClose;
	private boolean enabled = true;

	private ToolTipListener listener;
	/**
	 * Upper bound in pixels on the popup height.
	 */
	private int maxHeight = 300;
	private boolean scrollEnabled;
	/**
	 * Runs at show time while no tip has been registered, so the caller can create the content on
	 * first use.
	 */
	private Runnable beforeFirstShow;

	public ToolTipManager(Control control) {
		this(control, SWT.MouseEnter, SWT.MouseExit);
	}

	/**
	 * Creates a new shell when none exists, the old one was disposed, or its parent differs from
	 * the one requested; otherwise the same shell is returned. Each new shell gets a deactivation
	 * listener that hides it and the visible tip, so focus moving elsewhere closes whichever popup
	 * is open.
	 */
	private static synchronized Shell loadShell(Shell parent) {
		if (parent == null)
			throw new NullPointerException("Parent cannot be null!");

		if (staticShell == null || staticShell.isDisposed() || parent.equals(staticShell.getParent()) == false) {
			if (staticShell != null && !staticShell.isDisposed()) {
			}
			Logga.Debug("Shell", "Creating new tooltip shell");
			staticShell = new Shell(parent, SWT.NO_TRIM | SWT.TOOL);
			final Shell shell = staticShell;
			staticShell.addShellListener(new ShellAdapter() {

				@Override
				public void shellDeactivated(ShellEvent e) {
					shell.setVisible(false);
					if (visibleTip != null)
						visibleTip.setVisible(false);
					visibleTip = null;
				}
			});
		}
		return staticShell;
	}


	/**
	 * Uses the shell itself as source and hooks no events; the caller must call connect or
	 * showTip.
	 */
	public ToolTipManager(Shell parent) {
		this.shell = loadShell(parent);
		this.source = parent;
	}

	public void setToolTipListener(ToolTipListener listener) {
		this.listener = listener;
	}

	/**
	 * Passing true adds another deactivation listener each time and disposes any current content
	 * at once. After that, a show rebuilds the content through the listener, and throws if no
	 * listener is set.
	 */
	public void setDisposeOnClose(boolean inclination) {
		disposeOnClose = inclination;

		if (inclination) {
			shell.addShellListener(new ShellAdapter() {

				@Override
				public void shellDeactivated(ShellEvent e) {
					if (disposeOnClose && scrolledShell != null && !scrolledShell.isDisposed()) {
						scrolledShell.dispose();
					}
				}
			});

			if (scrolledShell != null && !scrolledShell.isDisposed())
				scrolledShell.dispose();
		}
	}

	public ToolTipManager(Control control, int showEventId, int hideEventId) {
		this.shell = loadShell(control.getShell());
		source = control;
		connect(control, showEventId, hideEventId);
	}

	public ToolTipManager(Control control, int showId, int hideId, boolean fit) {
		this(control, showId, hideId);
		this.fit = fit;
	}

	/**
	 * Any existing holder is disposed together with the tip inside it, so the tip must be created
	 * again afterwards.
	 */
	public void enableScroll(boolean enable) {
		scrollEnabled = enable;

		if (scrolledShell != null && !scrolledShell.isDisposed())
			scrolledShell.dispose(); // This kills the created tip

		if (enable)
			scrolledShell = new ScrolledComposite(shell, SWT.V_SCROLL);
		else
			scrolledShell = new ScrolledComposite(shell, SWT.NONE);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ToolTipManager(Control control, int showId, int hideId, boolean fit, boolean fill) {
		this(control, showId, hideId, fit);
		this.fill = fill;
	}

	public void openOnTop(boolean bool) {
		onTop = bool;
	}

	public void setCenter(boolean bool) {
		center = bool;
	}

	/**
	 * With equal ids a single listener toggles the popup; otherwise the show listener also toggles
	 * and a second listener closes it. The listeners set doit to false, cancelling the event's
	 * default handling, except where the hide listener returns early.
	 */
	public void connect(Control control, int showId, int hideId) {

		if (control == tip)
			tipConnected = true;


		if (hideId == showId) {
			control.addListener(showId, new Listener() {

				@Override
				public void handleEvent(Event event) {
					System.err.println("OPEN");
					if (!isVisible() && enabled) {
						showTip();
						showTip();
					} else {
						hideTip();
					}

					event.doit = false;
				}
			});
		} else {
			control.addListener(showId, new Listener() {

				@Override
				public void handleEvent(Event event) {
					if (!isVisible() && enabled) {
						showTip();
						showTip();
					} else {
						hideTip();
					}

					event.doit = false;
				}
			});

			control.addListener(hideId, new Listener() {

				@Override
				public void handleEvent(Event event) {
					if (source.isDisposed()) {
						hideTip();
						event.doit = false;
						return;
					}

					// Bounds are read before the visibility check, so they are fetched even when
					// nothing is shown.
					Rectangle sourceBounds = source.getBounds();
					Rectangle shellBounds = shell.getBounds();

					// Area of the source, relative to itself, that keeps a connected tip open
					Rectangle rect = new Rectangle(2, 2, sourceBounds.width - 4, sourceBounds.height + 2);

					if (isVisible() == false) {
						return;
					}

					// Coordinates are relative to the control receiving the event. For a 100x20
					// source the kept area is x 2 to 97 and y 2 to 23, which reaches slightly
					// below the source's bottom edge.
					if (tipConnected && rect.contains(event.x, event.y)) {
						return;
					}

					hideTip();
					event.doit = false;
				}
			});
		}

	}

	/**
	 * The class needs a public (Composite, int) constructor; the new control becomes the tip and
	 * the holder's content.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Control> T createTip(Class<T> control, int type) {
		if (scrolledShell == null || scrolledShell.isDisposed()) {
			if (scrollEnabled)
				scrolledShell = new ScrolledComposite(shell, SWT.V_SCROLL);
			else
				scrolledShell = new ScrolledComposite(shell, SWT.NONE);
		}

		T tipControl = create(control, type);
		registerTip(tipControl);
		scrolledShell.setContent(tipControl);

		return tipControl;
	}

	@SuppressWarnings("unchecked")
	public <T extends Viewer> T createTipViewer(Class<T> control, int type) {
		if (scrolledShell == null || scrolledShell.isDisposed()) {
			if (scrollEnabled)
				scrolledShell = new ScrolledComposite(shell, SWT.V_SCROLL);
			else
				scrolledShell = new ScrolledComposite(shell, SWT.NONE);
		}

		T tipViewer;

		// Built through its newCheckList factory instead of a constructor; this path adds no
		// resize listener.
		if (control == CheckboxTableViewer.class) {
			// Special case
			tipViewer = (T) CheckboxTableViewer.newCheckList(scrolledShell, type);
		} else {

			tipViewer = create(control, type);
			tipViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					Display.getDefault().timerExec(100, new Runnable() {

						@Override
						public void run() {
							if (!tip.isDisposed() && tip.isVisible()) {
								resize();
							}
						}
					});
				}
			});
		}
		scrolledShell.setContent(tipViewer.getControl());

		registerTip(tipViewer.getControl());
		return tipViewer;
	}

	/**
	 * Calls the (Composite, int) constructor with the holder and the style; any reflection failure
	 * is printed and null is returned.
	 */
	private <T> T create(Class<T> control, int type) {

		try {
			Constructor<T> constructor = control.getConstructor(Composite.class, int.class);

			T instance = constructor.newInstance(scrolledShell, type);

			return instance;

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void registerToolTipListener(ToolTipListener listener) {
		this.listener = listener;
	}

	/**
	 * Hides the holder until a show and ties the tip's lifetime to the source, which disposes the
	 * tip; a further dispose listener is added on every registration.
	 */
	private void registerTip(final Control tip) {
		this.tip = tip;

		try {
			scrolledShell.setVisible(false);
		} catch (Exception e) {
			Logga.Debug("TooltipManager", "Failed displaing tooltip due to " + e.getMessage());
		}

		if (source != null) {
			source.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (tip != null && !tip.isDisposed()) {
						Logga.Debug("Shell", "Dispose tooltip");
						tip.dispose();
					}
				}
			});
		}
	}

	/**
	 * Places the tip at the given display point at its preferred size, with no maxHeight or screen
	 * limit.
	 */
	public void showTip(Point p) {

		if (visibleTip != null) {
			visibleTip.setVisible(false);
		}

		if (tip == null && beforeFirstShow != null) {
			beforeFirstShow.run();
		}

		// Without a holder the listener must build one, normally through createTip or
		// createTipViewer; with no listener this throws.
		if (scrolledShell == null || scrolledShell.isDisposed()) {
			if (listener == null)
				throw new RuntimeException("No tip or tip listener registered");

			listener.tipAboutToShow(this);


		}
		scrolledShell.setVisible(true);
		tip.setVisible(true);
		tip.setFocus();

		// Records the tip, not the holder, so resize does nothing for popups opened here.
		visibleTip = tip;
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		tip.setSize(size);
		scrolledShell.setSize(size);
		shell.setBounds(p.x, p.y, size.x, size.y);

		shell.setVisible(true);
		shell.setFocus();
	}

	public void showTip() {

		if (visibleTip != null && visibleTip.isDisposed() == false) {
			visibleTip.setVisible(false);
		}

		if (tip == null && beforeFirstShow != null) {
			beforeFirstShow.run();
		}

		if (scrolledShell == null || scrolledShell.isDisposed()) {
			if (listener == null)
				throw new RuntimeException("No tip or tip listener registered");

			listener.tipAboutToShow(this);

		}
		
		scrolledShell.setVisible(true);
		visibleTip = scrolledShell;
		
		Point sourceSize = source.getSize();
		// With fit the source width is the width hint, so the content is laid out to the source's
		// width.
		Point size = scrolledShell.computeSize(fit ? sourceSize.x : SWT.DEFAULT, SWT.DEFAULT);
		// Anchor: horizontal middle of the source's bottom edge, in display coordinates.
		Point sourcePoint = source.toDisplay(sourceSize.x / 2, sourceSize.y);
		if (onTop)
			sourcePoint = source.toDisplay(sourceSize.x / 2, -Math.min(maxHeight, size.y));
		
		Rectangle display = shell.getDisplay().getBounds();
		// Keeps 50 px clear at the bottom of the screen.
		display.height -= 50;
		tip.setLocation(0, 0);
		scrolledShell.setLocation(0, 0);

		int y = sourcePoint.y;

		int h = Math.min(maxHeight, size.y);
		// With a display height of 1000 (950 usable) and maxHeight 300: y=800 and size.y=600 give
		// h=300 and an overflow of 150, which is below 600/3=200, so h shrinks to 150. y=900 and
		// size.y=200 give an overflow of 150, which is not below 66, so y = 900 - sourceHeight -
		// 200.
		if (y + h > display.height) {
			// It would not fit below

			if (y + h - display.height < size.y / 3 && size.y > 150)
				h = display.height - y; // Make it fit
			else
				y = Math.max(sourcePoint.y - sourceSize.y - h, 0); // Try above
		}

		h = Math.min(h, display.height);// Cannot be higher than the screen..

		// Every branch makes the shell at least as wide as the source, with height h, while the
		// holder is at most size.y high. fill centres the full width on the anchor; fit starts 2
		// px left of and 2 px above the source; center centres the content's own width; otherwise
		// the left edges line up.
		if (fill) {
			scrolledShell.setSize(Math.max(sourceSize.x, size.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - Math.max(sourceSize.x, size.x) / 2, y, Math.max(sourceSize.x, size.x), h);
		} else if (fit) {
			scrolledShell.setSize(Math.max(sourceSize.x, size.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - sourceSize.x / 2 - 2, y - 2, Math.max(sourceSize.x, size.x), h);
		} else if (center) {
			scrolledShell.setSize(Math.max(sourceSize.x, size.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - size.x / 2, y, Math.max(sourceSize.x, size.x), h);
		} else {
			scrolledShell.setSize(Math.max(size.x, sourceSize.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - sourceSize.x / 2, y, Math.max(size.x, sourceSize.x), h);
		}

		shell.setVisible(true);
		shell.setFocus();
	}

	public void setMaxHeight(int h) {
		maxHeight = h;
	}

	/**
	 * Repeats the layout after the content changes, always below the source, ignoring onTop and
	 * the move above. Drawing is suspended while the bounds change, and here the shell height is
	 * limited to the content height.
	 */
	private void resize() {
		if (visibleTip != scrolledShell || scrolledShell.isVisible() == false)
			return; // Don't resize it, not visible

		shell.setRedraw(false);
		Rectangle display = shell.getDisplay().getBounds();
		Point size = scrolledShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point s = source.getSize();
		Point sourcePoint = source.toDisplay(s.x / 2, s.y);
		Rectangle d = Display.getCurrent().getBounds();
		// With a display height of 1080, an anchor y of 900 and maxHeight 300, h is 180.
		int h = Math.min(maxHeight, d.height - sourcePoint.y);
		tip.setLocation(0, 0);
		scrolledShell.setLocation(0, 0);

		if (fill) {
			scrolledShell.setSize(Math.max(s.x, size.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - s.x / 2, sourcePoint.y, Math.max(s.x, size.x), Math.min(h, size.y));
		} else if (fit) {
			scrolledShell.setSize(Math.max(size.x, s.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - s.x / 2 - 2, sourcePoint.y - 2, Math.max(s.x, size.x), Math.min(h, size.y));
		} else if (center) {
			scrolledShell.setSize(Math.max(s.x, size.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - size.x / 2, sourcePoint.y, Math.max(s.x, size.x), Math.min(h, size.y));
		} else {
			scrolledShell.setSize(Math.max(size.x, s.x), Math.min(h, size.y));
			shell.setBounds(sourcePoint.x - s.x / 2, sourcePoint.y, Math.max(size.x, s.x), Math.min(h, size.y));
		}
		shell.setRedraw(true);

	}

	/**
	 * Does nothing when no holder exists; focus returns to the source, and with disposeOnClose the
	 * content is dropped for rebuilding.
	 */
	public void hideTip() {
		if (scrolledShell != null && scrolledShell.isDisposed() == false) {
			scrolledShell.setVisible(false);
			shell.setVisible(false);
			visibleTip = null;

			source.setFocus();

			if (disposeOnClose) {
				scrolledShell.dispose();
			}
		}
	}

	public boolean isVisible() {
		if (scrolledShell != null && scrolledShell.isDisposed() == false)
			return scrolledShell.isVisible();
		return false;
	}

	/**
	 * Stored only; showTip runs it when no tip is registered yet.
	 */
	public void beforeFirstShow(Runnable runnable) {
		this.beforeFirstShow = runnable;		
	}

}
