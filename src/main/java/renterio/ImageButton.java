/*
 * Draws one of four images, up, hover, down and disabled, centred on a canvas and switches between
 * them on mouse enter, exit, press and release, so it acts as a push button. A release inside the
 * control calls each stored selection listener. The images come from one file through
 * GUI.loadImage, either at once in setImageSync or through an AsyncTask in setImage, and the
 * preferred size follows the up image plus 4 px for a border. createMenu adds a popup menu that
 * opens below the button on selection, and it must be called before the other menu methods, which
 * all use that menu.
 */
package renterio;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.async.AsyncTask;
import renterio.util.GUI;

/**
 * ImageButton, an Button that uses images for the 4 states
 * 
 */
public class ImageButton extends Canvas {

    private Image up;
    private Image down;
    public Image hoover;
    /**
     * The image painted; the other four are the states it switches between.
     */
    private Image current;
    private Image disabled;
    private boolean enabled = true;
    private boolean border = false;
    /**
     * Returned by both computeSize forms whatever the hints; 16x16 until an image is loaded, plus
     * 4 each way with a border.
     */
    private Point size;
    private List<SelectionListener> listeners = new ArrayList<SelectionListener>();
    private Menu dropDownMenu;

    /**
     * Creates a new ImageButton
     * 
     * @param parent the parent composite
     * @param style with the style of the button
     */
    public ImageButton(Composite parent, int style) {
        // Double buffering keeps the redraw on each state change from flickering.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (current != null) {
                    Rectangle bounds = getBounds();
                    Rectangle size = current.getBounds();
                    // Centred in the bounds less 4 px for a border. Example: width 24, a 16 px
                    // image and a border give x = (24 - 16 - 4) / 2 = 2.
                    int x = (bounds.width - size.width - (border ? 4 : 0)) / 2;
                    int y = (bounds.height - size.height - (border ? 4 : 0)) / 2;
                    e.gc.drawImage(current, x, y);
                }
            }
        });
        border = (style & SWT.BORDER) == SWT.BORDER;
        size = new Point(16 + (border ? 4 : 0), 16 + (border ? 4 : 0));
        setCursor(GUI.getCursor(SWT.CURSOR_HAND));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // While disabled, presses and hover leave the disabled image in place.
                if (enabled) {
                    setFocus();
                    current = down;
                    redraw();
                }
            }

            @Override
            public void mouseUp(MouseEvent e) {
                if (enabled) {
                    // Release shows the hover image; mouseExit restores the up image once the
                    // pointer leaves.
                    current = hoover;
                    redraw();
                }
            }
        });

        // a click counts as a selection when the mouse is released inside the button
        addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
                // Mouse coordinates are relative to this control, so the test uses its size at
                // origin 0,0 rather than getBounds, whose position is in the parent.
                Rectangle r = new Rectangle(0, 0, getBounds().width, getBounds().height);

                if (enabled && r.contains(event.x, event.y)) {
                    for (SelectionListener listener : listeners) {
                        SelectionEvent e = new SelectionEvent(event);
                        listener.widgetSelected(e);
                    }
                }
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                if (enabled) {
                    current = hoover;
                    redraw();
                }
            }

            @Override
            public void mouseExit(MouseEvent event) {
                if (enabled) {
                    current = up;
                    redraw();
                }
            }
        });

        addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                if (up != null) {

                }
            }

        });
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListeners() {
        listeners.clear();
    }

    /**
     * Enabling always shows the up image, even with the pointer over the button, until the next
     * mouse event.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            current = up;
        } else {
            current = disabled;
        }
        redraw();
    }

    public void setImage(String fileName) {
        setImage(fileName, -1f);
    }

    /**
     * Overwritten whenever setImageSync or setImage recompute the size from the up image.
     */
    public void setImageSize(Point size) {
        this.size = size;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return this.size;
    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        return this.size;
    }

    /**
     * Sets only the up image and shows it; the hover, down and disabled images stay as they were.
     */
    public void setUpImage(String filename) {
        current = up = GUI.loadImage(filename, -1, -1, -1);
        GUI.disposer(this, up);
        redraw();
    }

    public void setImageSync(String fileName) {
        // All four variants are loaded on the calling thread and differ only in the last two
        // arguments to GUI.loadImage; the parent lays this control out again only when the size
        // changes.
        up = GUI.loadImage(fileName, -1, -1, -1);
        hoover = GUI.loadImage(fileName, -1, -1, 0.25f);
        down = GUI.loadImage(fileName, -1, -1, -0.1f);
        disabled = GUI.loadImage(fileName, -1, 0, -1);
        if (enabled) {
            current = up;
        } else {
            current = disabled;
        }
        Point oldSize = size;
        size = new Point(up.getBounds().width + (border ? 4 : 0), up.getBounds().height + (border ? 4 : 0));
        if (!oldSize.equals(size)) {
            getParent().layout(new Control[] { this });
        }
        redraw();

    }

    public void setImage(final String fileName, final float hue) {
        new AsyncTask() {
            // Reads up, so it must run after runTask; once the button is disposed it still updates
            // the size but skips layout and redraw.
            protected void updateGUI() {
                if (enabled) {
                    current = up;
                } else {
                    current = disabled;
                }
                Point oldSize = size;
                size = new Point(up.getBounds().width + (border ? 4 : 0), up.getBounds().height + (border ? 4 : 0));
                if (!isDisposed()) {
                    if (!oldSize.equals(size)) {
                        getParent().layout(new Control[] { ImageButton.this });
                    }
                    redraw();
                }
            }

            protected void runTask() {
                up = GUI.loadImage(fileName, hue, -1, -1);
                hoover = GUI.loadImage(fileName, hue, -1, 0.25f);
                down = GUI.loadImage(fileName, hue, -1, -0.1f);
                disabled = GUI.loadImage(fileName, hue, 0, -1);
            }
        }.start();
    }

    private class SelectionListenerImpl extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            Rectangle rect = getBounds();
            // Bottom centre of the bounds in display coordinates; the menu is set 65 px left of
            // it. Example: a point at x 300 puts the menu at 235.
            Point pt = new Point(rect.x + rect.width / 2, rect.y + rect.height);
            pt = toDisplay(pt);
            dropDownMenu.setLocation(pt.x - 75 + 10, pt.y);
            dropDownMenu.setVisible(true);
        }

    }

    /**
     * Creates a menu that shows when the ImageButton is pressed
     */
    public void createMenu() {
        // Each call builds a new menu and adds one more listener that opens it.
        dropDownMenu = new Menu(getShell(), SWT.POP_UP);

        addSelectionListener(new SelectionListenerImpl());
    }

    /**
     * @param type
     *            style of the MenuItem, e.g. SWT.PUSH
     * @param name
     *            name of MenuItem
     */
    public MenuItem createMenuItem(int type, String name) {
        MenuItem item = new MenuItem(dropDownMenu, type);
        item.setText(name);
        return item;
    }

    /**
     * Create submenu, or menuItem inside the dropdown menu
     * 
     * @param name
     *            name of MenuItem
     * @return menu
     */
    public Menu createSubMenu(String name) {

        // The submenu is a drop-down child of the popup menu, hung off a cascade item.
        Menu menu = new Menu(dropDownMenu);
        MenuItem item = createMenuItem(SWT.CASCADE, name);
        item.setMenu(menu);
        return menu;
    }

    /**
     * create a separator line in the dropdown menu
     */
    public void createSeparator() {
        new MenuItem(dropDownMenu, SWT.SEPARATOR);
    }

    /**
     * @param listener
     *            listener added to the dropdown menu
     */
    public void addMenuListener(final MenuListener listener) {
        dropDownMenu.addMenuListener(listener);
    }

    public void clearMenu() {
        // Only the items are disposed; the menu and its listeners stay for reuse.
        for (MenuItem m : dropDownMenu.getItems()) {
            m.dispose();
        }
    }

    /**
     * @return the dropdown menu
     */
    public Menu getMenu() {
        return dropDownMenu;
    }

    public boolean isHoover() {
        // Compares by identity with the hover image.
        return current == hoover;
    }
}
