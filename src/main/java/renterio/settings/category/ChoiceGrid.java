/*
 * Lays out one clickable label per Item in a six-column grid and lets the user toggle each item's
 * selected state. Selected labels are black. Unselected ones are white on the white background, so
 * they show only as gray, while setHoover(true) is in effect or the pointer is on them. With
 * showMenu(true), a mouse-down opens a popup whose first entry toggles the item and reports it in
 * the event data; otherwise a mouse-up toggles directly and calls the listener with null. showMenu
 * and addMouseTrackListener have to come before showGrid, since each label's click handler and
 * track listener are fixed when the grid is built.
 */
package renterio.settings.category;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.util.GUI;

public class ChoiceGrid extends Composite {
    /**
     * Maps each shown Item to its label so setHoover can recolour them; rebuilt by every showGrid.
     */
    private Map<Item, CLabel> labels = new HashMap<Item, CLabel>();
    private Color fg, gray, white, black;
    private MouseTrackListener mtl;
    private SelectionListener listener;
    private boolean showMenu;
    /**
     * Single shared instances; each mouse-down retargets them to the clicked item before the menu
     * opens.
     */
    private AddRemoveSelectionListener add_remove_listener = new AddRemoveSelectionListener();
    private ChangeNameSelectionListener changeName_listener = new ChangeNameSelectionListener();
    private Menu dropDown;
    private MenuItem add_remove; 
    private MenuItem rename;
    
    public ChoiceGrid(Composite parent, int style) {
        super(parent, style);
        this.white = GUI.SWTColor(SWT.COLOR_WHITE);
        this.black = GUI.SWTColor(SWT.COLOR_BLACK);
        this.fg = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
        this.gray = GUI.SWTColor(SWT.COLOR_GRAY);

        setBackground(this.white);
        GUI.disposer(this, white, fg, gray);

        GridLayout layout = new GridLayout(6, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        
    }

    private GridData layoutData() {
        return new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
    }
    
    /**
     * Disposes all earlier labels first, so calling it again replaces the grid. The text depends
     * on the count: one item gets the large label in the medium font, two or three the large label
     * in the default font, and more than three the short label in the small font.
     */
    public void showGrid(List<Item> items) {
        for (Control c : getChildren())
            c.dispose();
        labels.clear();
        for (final Item i : items) {
            final CLabel label = new CLabel(this, SWT.NULL);
            label.setBackground(this.white);
            label.setForeground(this.gray);
            if (items.size() == 1) {
                label.setText(i.getLabelLarge());
                GUI.setMedium(label);
            }
            else if (items.size() > 3) {
                GUI.setSmall(label);
                label.setText(i.getLabel());
            }
            else {
                label.setText(i.getLabelLarge());
            }
            // Replaces the gray set above; the resting colour is black when selected and white
            // otherwise.
            if (i.isSelected()) {
                label.setForeground(this.black);
            }
            else {
                label.setForeground(this.white);
            }
            label.setLayoutData(layoutData());
            label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
            labels.put(i, label);
            label.addMouseTrackListener(this.mtl);
            label.addMouseTrackListener(new MouseTrackAdapter() {
                @Override public void mouseEnter(MouseEvent e) { label.setForeground(fg); }
                // Restores gray rather than white for unselected items, matching the grid's
                // hovered state while the pointer is still inside.
                @Override public void mouseExit(MouseEvent e) {
                    if (i.isSelected()) {
                        label.setForeground(black);
                    }
                    else {
                        label.setForeground(gray);
                    }
                }
            });
            
            if (showMenu) {
                label.addMouseListener(new MouseAdapter(){
                    @Override public void mouseDown(MouseEvent e) {
                        add_remove_listener.i = i;
                        changeName_listener.i = i;
                        // Only a selected item can be renamed; adding or removing is always
                        // offered, labelled with the label's text.
                        if (i.isSelected()) {
                            add_remove.setText(T.T("Ta bort X", label.getText())); 
                            rename.setEnabled(true);
                            add_remove.setEnabled(true);
                        }
                        else {
                            add_remove.setText(T.T("Lägg till X", label.getText()));
                            add_remove.setEnabled(true);
                            rename.setEnabled(false);
                        }
                        // Opens the menu under the label's bottom-left corner, converted to
                        // display coordinates and moved 2 px left. The grid is disabled while the
                        // menu is up and re-enabled through menuHidden.
                        Rectangle rect = label.getBounds();  
                        Point pt = new Point(rect.x, rect.y + rect.height);
                        setEnabled(false);
                        pt = toDisplay(pt);
                        dropDown.setLocation(pt.x - 2, pt.y);
                        dropDown.setVisible(true);
                    }
                });
            }
            else {
                label.addMouseListener(new MouseAdapter() {
                    @Override public void mouseUp(MouseEvent e) {
                        // Toggles without a menu; the listener gets null, not an event carrying
                        // the item.
                        i.setSelected(!i.isSelected());
                        listener.widgetSelected(null);
                    }
                });
            }
        }
        layout();
    }

    private class ChangeNameSelectionListener extends SelectionAdapter {
        public Item i;
        @Override public void widgetSelected(SelectionEvent e) {
            
        }
    }
    
    private class AddRemoveSelectionListener extends SelectionAdapter {
        public Item i;
        @Override public void widgetSelected(SelectionEvent e) {
            // Acts on the item set by the last mouse-down, and passes the toggled item to the
            // listener in e.data.
            i.setSelected(!i.isSelected());
            e.data = i;
            listener.widgetSelected(e);
        }
    }
    
    /**
     * Only unselected labels change: gray while hovering and white otherwise, so they vanish into
     * the background when the pointer leaves.
     */
    public void setHoover(boolean hoover) {
        for (Item i : labels.keySet()) {
            if (hoover) {
                if (i.isSelected())
                    labels.get(i).setForeground(this.black);
                else
                    labels.get(i).setForeground(gray);
            }
            else {
                if (i.isSelected())
                    labels.get(i).setForeground(this.black);
                else
                    labels.get(i).setForeground(this.white);
            }
        }
    }
    
    public void addMouseTrackListener(MouseTrackListener listener) {
        // Only the last listener added is stored and handed to the labels that later showGrid
        // calls build.
        super.addMouseTrackListener(listener);
        this.mtl = listener;
    }
    
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void showMenu(boolean show) {
        // The popup is built only when show is true; each further call with true creates a new
        // menu.
        this.showMenu = show;
        if (show) {
            this.dropDown = new Menu(getShell(), SWT.POP_UP);
            this.dropDown.addMenuListener(new MenuListener() {
                // Re-enables the grid 200 ms after the menu closes, through a Display timer that
                // runs on the UI thread.
                @Override public void menuHidden(MenuEvent e) { Display.getCurrent().timerExec(200, new Runnable() { public void run() {
                    setEnabled(true);
                }}); }
                @Override public void menuShown(MenuEvent e) {}
            });
            
            this.add_remove = new MenuItem(dropDown, SWT.NULL);
            this.add_remove.setText(T.T("Tjosan"));
            this.add_remove.addSelectionListener(this.add_remove_listener);
            
            this.rename = new MenuItem(this.dropDown, SWT.NULL);
            this.rename.setText(T.T("Tjosan"));
            this.rename.setText(T.T("Byt namn..."));
            this.rename.addSelectionListener(this.changeName_listener);
        }
        
        
    }


}
