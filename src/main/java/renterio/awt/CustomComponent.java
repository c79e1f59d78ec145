package renterio.awt;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.SelectionHandler;
import renterio.providers.content.FormatManager;

/**
 * A draw2d figure that paints itself in layers through the draw hooks, in its own coordinates
 * (0,0 is its top left corner). It follows the mouse: hovering (which paints it over its siblings),
 * a left click selects it (and deselects its sibling components), a right click opens the context
 * menu that doShowMenu fills.
 * Its opacity is set with setAlphaValue, and the hooks scale their alphas with calcAlpha. A disabled
 * component takes no mouse events and is drawn faded. Draw2DDNDSupport hands drags to
 * dragSourceListener and drops to dropTargetListener.
 */
public abstract class CustomComponent extends Figure {

	public DragSourceListener dragSourceListener;
	public DropTargetListener dropTargetListener;

	protected boolean simple;
	private boolean hoover;
	private boolean selected;
	private float alphaValue = 1f;
	private boolean zorderCompensation = true;
	/**
	 * Where the hovered component stood among its siblings, or -1.
	 */
	private int zIndex = -1;
	private List<renterio.awt.SelectionListener> listeners = new ArrayList<renterio.awt.SelectionListener>();
	private Menu menu;

	public CustomComponent() {
		addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.button == 1) {
					select(true);
				} else if (me.button == 3) {
					showMenu();
				}
			}
		});
		addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseEntered(MouseEvent me) {
				setHoover(true);
				String text = getToolTipText();
				setToolTip(text == null ? null : new Label(getToolTipMessage() == null ? text : text + "\n" + getToolTipMessage()));
			}

			@Override
			public void mouseExited(MouseEvent me) {
				setHoover(false);
			}
		});
	}

	/** The tooltip shown while the mouse is over the component (null: none), and the lines below it. */
	protected String getToolTipText() {
		return null;
	}

	protected String getToolTipMessage() {
		return null;
	}

	protected abstract void drawBodyBg(Graphics g);

	protected abstract void drawBodyFg(Graphics g);

	protected abstract void drawHeaderBg(Graphics g);

	protected abstract void drawHeaderFg(Graphics g);

	protected abstract void drawFooterBg(Graphics g);

	protected abstract void drawFooterFg(Graphics g);

	protected abstract void drawHoover(Graphics g);

	protected abstract void drawSelected(Graphics g);

	protected abstract void drawSelectedNotHoover(Graphics g);

	/**
	 * Body first, then header and footer over it, then the texts, then the selection and hover
	 * marks. A simple component draws only its body and the marks. Every hook starts from the same
	 * graphics state.
	 */
	@Override
	protected void paintFigure(Graphics g) {
		Rectangle bounds = getBounds();
		g.pushState();
		g.translate(bounds.x, bounds.y);
		g.pushState();
		drawBodyBg(g);
		g.restoreState();
		if (!isSimple()) {
			drawHeaderBg(g);
			g.restoreState();
			drawFooterBg(g);
			g.restoreState();
			drawBodyFg(g);
			g.restoreState();
			drawHeaderFg(g);
			g.restoreState();
			drawFooterFg(g);
			g.restoreState();
		}
		if (selected) {
			drawSelected(g);
			g.restoreState();
			if (!hoover) {
				drawSelectedNotHoover(g);
				g.restoreState();
			}
		}
		if (hoover) {
			drawHoover(g);
			g.restoreState();
		}
		g.popState();
		g.popState();
	}

	/**
	 * A simple component is drawn without header, footer and texts, for example while the schedule
	 * is being scrolled or zoomed.
	 */
	public boolean isSimple() {
		return simple;
	}

	public void setSimple(boolean simple) {
		this.simple = simple;
	}

	public int getHeaderHeight() {
		return 0;
	}

	public int getFooterHeight() {
		return 0;
	}

	/** The height between the header and the footer. */
	public int getBodyHeight() {
		return getSize().height - getHeaderHeight() - getFooterHeight();
	}

	public boolean isHoover() {
		return hoover;
	}

	/**
	 * Unless z-order compensation is disabled, a hovered component is moved last among its
	 * siblings, so it is painted over those it overlaps, and put back where it was afterwards
	 * (unless something else has moved it in the meantime).
	 */
	@SuppressWarnings("unchecked")
	public void setHoover(boolean hoover) {
		this.hoover = hoover;
		IFigure parent = getParent();
		if (zorderCompensation && parent != null) {
			List<Object> children = parent.getChildren();
			int last = children.size() - 1;
			if (hoover && children.indexOf(this) < last) {
				zIndex = children.indexOf(this);
				children.remove(this);
				children.add(this);
			} else if (!hoover && zIndex >= 0 && children.indexOf(this) == last) {
				children.remove(this);
				children.add(Math.min(zIndex, last), this);
				zIndex = -1;
			}
		}
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selecting deselects the sibling components first. Listeners hear only real changes.
	 */
	public void select(boolean selected) {
		if (this.selected == selected)
			return;
		IFigure parent = getParent();
		if (selected && parent != null) {
			for (Object sibling : new ArrayList<Object>(parent.getChildren())) {
				if (sibling != this && sibling instanceof CustomComponent)
					((CustomComponent) sibling).select(false);
			}
		}
		this.selected = selected;
		repaint();
		for (renterio.awt.SelectionListener listener : new ArrayList<renterio.awt.SelectionListener>(listeners)) {
			listener.select(this, selected);
		}
	}

	public void addSelectionListener(renterio.awt.SelectionListener listener) {
		listeners.add(listener);
	}

	public void disableZorderCompensation() {
		zorderCompensation = false;
	}

	public float getAlphaValue() {
		return alphaValue;
	}

	public void setAlphaValue(float alphaValue) {
		this.alphaValue = alphaValue;
		repaint();
	}

	/**
	 * The graphics alpha (0-255) for a wanted opacity: opacity times the component's alpha value,
	 * halved while disabled. For example 0.5 with alpha value 0.8 gives 102.
	 */
	protected int calcAlpha(float opacity) {
		float alpha = opacity * alphaValue * (isEnabled() ? 1f : 0.5f);
		return Math.max(0, Math.min(255, Math.round(alpha * 255)));
	}

	/**
	 * Fills the context menu; the default has no items, and an empty menu is not shown.
	 */
	protected void doShowMenu() {
	}

	private void showMenu() {
		Control control = Display.getCurrent().getCursorControl();
		if (control == null)
			return;
		if (menu != null && !menu.isDisposed())
			menu.dispose();
		menu = new Menu(control);
		doShowMenu();
		if (menu.getItemCount() == 0) {
			menu.dispose();
			return;
		}
		menu.setLocation(Display.getCurrent().getCursorLocation());
		menu.setVisible(true);
	}

	/**
	 * Adds an item to the context menu being built; style 0 gives a push item.
	 */
	protected MenuItem createMenuItem(int style, String text, SelectionListener listener) {
		MenuItem item = new MenuItem(menu, style == SWT.NONE ? SWT.PUSH : style);
		item.setText(text);
		item.addSelectionListener(listener);
		return item;
	}

	/**
	 * A check or radio item, checked as given.
	 */
	protected MenuItem createMenuItem(int style, String text, SelectionListener listener, boolean selected) {
		MenuItem item = createMenuItem(style, text, listener);
		item.setSelection(selected);
		return item;
	}

	protected Menu createSubMenuItem(String text) {
		MenuItem item = new MenuItem(menu, SWT.CASCADE);
		item.setText(text);
		Menu subMenu = new Menu(item);
		item.setMenu(subMenu);
		return subMenu;
	}

	protected void createSeparator() {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * Adds the "format as" choices for the entity's kind, if it has any.
	 */
	protected void createFormatMenu(Entity entity, SelectionHandler sh) {
		FormatManager.createFormatActions(entity, menu, sh);
	}
}
