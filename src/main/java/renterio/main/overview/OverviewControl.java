/*
 * Abstract header panel with an information area and a collapsible grid of checkbox trees, each
 * driven by an OverViewControlProvider that supplies one main option and its child options.
 * Subclasses fill the panel in doRefresh, and refresh runs that inside an AsyncTask while holding
 * a lock on this control. The task's updateGUI step then packs the grids, reloads every tree's
 * check states from its provider and lays everything out again. When the user checks a box, the
 * provider's handleSelection is called, the main box is set to checked, grayed or clear to match
 * the children, and the tree or the whole control is refreshed when requested. A header link
 * either calls linkPressed or pops up a drop-down menu that createMenu rebuilds each time it is
 * shown.
 */
package renterio.main.overview;

import common.T;

import db.TransAction;

import java.util.HashMap;
import java.util.Map;

import modules.log.impl.Log;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.dialog.HistoryDialog;
import renterio.main.HeaderComposite;
import renterio.providers.label.AsyncLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.TipControl;

/**
 * A "home" composite that contains a bunch of common stuff. Needs to be given a
 * selection handler
 */
public abstract class OverviewControl extends HeaderComposite {
    //
    // PUBLIC ACCESS CLASSES
    //
    public abstract class OverViewControlProvider {
        /**
         * Root of the tree; ContentProvider keeps the instance from addButton and compares it by
         * identity, while refreshTree fetches it again and locates it in the viewer.
         */
        public abstract Object getMainOption();

        /**
         * Children of the main option; an empty array gives a single checkbox, and null would fail
         * in the check listener's loops.
         */
        public abstract Object[] getOptions();

        /**
         * Supplies text for every row, the main option included.
         */
        public abstract String getLabel(Object option);

        /**
         * A null result leaves the tree without a tooltip.
         */
        public String getTooltip() {
            return null;
        }

        // Returns true if refresh required
        public abstract boolean handleSelection(Object option, boolean selection);

        /**
         * refreshTree asks about the main option first; when that is true, all children are
         * checked and only their gray state is asked for.
         */
        public abstract boolean getSelection(Object option);

        /**
         * Sets a flag on the outer control; the next check change whose handleSelection returns
         * true triggers a full refresh and resets the flag.
         */
        public void requestTotalRefresh() {
            requestTotalRefresh = true;
        }

        /**
         * Foreground colour for a row; null keeps the default.
         */
        public Color getColor(Object option) {
            return null;
        }

        /**
         * Consulted only for child options, and only while refreshTree is rebuilding the check
         * states.
         */
        public boolean getGrayed(Object option) {
            return false;
        }
    }

    //
    // PRIVATE CLASSES
    //
    private static class ContentProvider implements ITreeContentProvider {
        /**
         * A two-level tree: getElements yields just the main option, the main option's children
         * are the options, and every other element is a leaf.
         */
        private Object mainOption;
        private Object[] options;

        public ContentProvider(Object mainOption, Object[] options) {
            this.mainOption = mainOption;
            this.options = options;
        }

        @Override
        public Object[] getChildren(Object object) {
            if (object == mainOption)
                return options;
            return new Object[] {};
        }

        @Override
        public Object getParent(Object object) {
            // Any element other than the main option is reported as one of its children.
            if (object != mainOption)
                return mainOption;
            return null;
        }

        @Override
        public boolean hasChildren(Object object) {
            return getChildren(object).length > 0;
        }

        @Override
        public Object[] getElements(Object input) {
            return new Object[] { mainOption };
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * With the drop-down on, places the menu under the horizontal centre of the link, shifted 65
     * px left. For example, link bounds x=100, width=40, y=5, height=20 give the point (120,25),
     * which is converted to display coordinates before the shift.
     */
    private class MouseListenerImpl extends MouseAdapter {
        public void mouseDown(MouseEvent e) {
            if (useDropdown) {
                Rectangle rect = link.getBounds();
                Point pt = new Point(rect.x + rect.width / 2, rect.y + rect.height);
                pt = toDisplay(pt);
                dropdownMenu.setLocation(pt.x - 75 +10, pt.y);
                dropdownMenu.setVisible(true);
            }
            else
                linkPressed();
        }
    }

    //
    // MEMBERS
    //
    private ColumnGrid infos;
    /**
     * Holds one checkbox tree viewer per addButton call; getBody returns this grid, not the
     * information grid.
     */
    private ColumnGrid buttons;
    private Hyperlink link;
    private Menu dropdownMenu;
    private boolean useDropdown;
    /**
     * Hidden until showHistory(true) is called.
     */
    private Hyperlink history;

    /****************************************
     * Constructors
     * 
     ****************************************/
    public OverviewControl(Composite parent, int style) {
        // Adds fixed style bits to the caller's style before passing it to HeaderComposite.
        super(parent, style | 0x1000000 | 0x40);
        infos = this.createBody(ColumnGrid.class, 0);
        infos.setPack(false);
        buttons = this.createMinimizedBody(ColumnGrid.class, 0);
        buttons.setPack(false);

        // The menu belongs to the shell, not to this composite.
        dropdownMenu = new Menu(this.getShell(), SWT.POP_UP);
        dropdownMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuHidden(MenuEvent event) {
            }

            @Override
            public void menuShown(MenuEvent event) {
                // Existing items are disposed and createMenu is called again on every show, so an
                // override always builds the menu from current state.
                for (MenuItem i : dropdownMenu.getItems())
                    i.dispose();
                createMenu();
            }
        });

        // Must be set before any setupButton call, which paints each tree with it.
        color = GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND);
        history = this.createHeaderControl(Hyperlink.class, 0, false);
        history.setText(T.T("Historik"));
        GUI.makeLinky(history);
        history.setVisible(false);
        history.setBackground(getBackground());
        history.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Opens the log for the current edition and sub-cup, so `sh` must already be set.
                Log.open(sh.getEdition(), sh.getSubCup());
                HistoryDialog dialog = new HistoryDialog(Log.me());
                dialog.open();
            }
        });
        link = this.createHeaderControl(Hyperlink.class, 0, false);
        GUI.makeLinky(link);
        link.setText("");
        link.setBackground(getBackground());
        link.addMouseListener(new MouseListenerImpl());
        setExpanded(false);
    }

    public ColumnGrid getBody() {
        return buttons;
    }

    /**
     * Creates the viewer inside a SyncRunnable and registers it in `trees` before setup, so the
     * next refreshTrees loads its check states. The check states are not loaded here; they are
     * filled by refresh's updateGUI step.
     */
    public StructuredViewer addButton(final OverViewControlProvider provider) {
        final CheckboxTreeViewer viewer = new SyncRunnable<CheckboxTreeViewer>() {
            @Override
            public CheckboxTreeViewer run() {
                return buttons.createViewer(CheckboxTreeViewer.class, 32784, false);
            }
        }.start();
        // Options are fetched once; the content provider and check listener keep this array, so
        // later changes appear only after clearButtons and addButton run again.
        Object mainOption = provider.getMainOption();
        Object[] options = provider.getOptions();
        trees.put(viewer, provider);
        final Object fMainOption = mainOption;
        final Object[] fOptions = options;

        new SyncRunnable<Object>() {
            @Override
            public Object run() {
                setupButton(viewer, provider, fMainOption, fOptions);
                return null;
            }
        }.start();
        return viewer;
    }

    private void setupButton(final CheckboxTreeViewer viewer, final OverViewControlProvider provider, final Object mainOption,
            final Object[] options) {
        GUI.setBackground(viewer.getTree(), color);
        GUI.setBold(viewer.getTree());
        String tooltip = provider.getTooltip();
        if (tooltip != null)
            viewer.getControl().setToolTipText(tooltip);
        // This focus handler, together with the selection listener below, clears any row
        // selection, so only the checkboxes carry state.
        viewer.getControl().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                viewer.setSelection(new StructuredSelection());
            }
        });
        viewer.getControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Lays out the grid and the grandparent right away, then repacks and fixes the
                // layout after a 150 ms timerExec on the default display.
                buttons.layout();
                getParent().getParent().layout();

                Display.getDefault().timerExec(150, new Runnable() {

                    @Override
                    public void run() {
                        buttons.pack();
                        fixLayout();
                    }
                });
            }

        });
        viewer.setContentProvider(new ContentProvider(mainOption, options));
        viewer.setLabelProvider(new AsyncLabelProvider(viewer, new StandardLabelProvider() {
            public String getText(Object option) {
                return provider.getLabel(option);
            }

            public Color getForeground(Object option) {
                return provider.getColor(option);
            }
        }));

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection s = event.getSelection();
                if (!s.isEmpty())
                    viewer.setSelection(new StructuredSelection());
            }
        });

        viewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Worked example with options A and B: checking A alone calls handleSelection(A,
                // true) and gray-checks the main box. Checking B next finds every option checked,
                // so handleSelection receives the main option instead of B, and the main box
                // becomes fully checked.
                boolean checked = event.getChecked();
                boolean refresh = false;
                Object object = event.getElement();
                if (object != mainOption) {
                    if (checked) {
                        boolean all = true;
                        for (Object o : options)
                            if (!viewer.getChecked(o)) {
                                all = false;
                                break;
                            }
                        if (all) {
                            refresh = provider.handleSelection(mainOption, true);
                            viewer.setChecked(mainOption, true);
                            viewer.setGrayed(mainOption, false);
                        } else {
                            refresh = provider.handleSelection(object, true);
                            viewer.setGrayChecked((mainOption), true);
                        }
                    } else {
                        // Unchecking a child always reports that child. The main box is then
                        // cleared if no child stays checked, or grayed otherwise.
                        refresh = provider.handleSelection(object, false);
                        boolean all = true;
                        for (Object o : options)
                            if (viewer.getChecked(o)) {
                                all = false;
                                break;
                            }
                        if (all) {
                            viewer.setGrayed(mainOption, false);
                            viewer.setChecked(mainOption, false);
                        } else
                            viewer.setGrayed(mainOption, true);
                    }
                } else {
                    // Checking the main box checks every child and reports only the main option.
                    if (checked) {
                        refresh = provider.handleSelection(mainOption, true);
                        viewer.setCheckedElements(options);
                        viewer.setChecked(mainOption, true);
                    } else {
                        // Clicking a grayed main box is treated as "select all", so it ends fully
                        // checked; only clicking a fully checked main box clears everything.
                        if (viewer.getGrayed(object)) {
                            refresh = provider.handleSelection(mainOption, true);
                            viewer.setCheckedElements(options);
                            viewer.setGrayed(mainOption, false);
                            viewer.setChecked(mainOption, true);
                        } else {
                            refresh = provider.handleSelection(mainOption, false);
                            viewer.setCheckedElements(new Object[] {});
                            viewer.setGrayed(mainOption, false);
                        }
                    }
                }
                // Nothing is redrawn unless handleSelection returned true; a pending total refresh
                // takes priority and consumes the flag.
                if (refresh)
                    if (requestTotalRefresh) {
                        refresh();
                        requestTotalRefresh = false;
                    } else
                        refreshTree(viewer, false);
            }
        });
    }

    // INFORMATION
    public Label createInfoLabel(final String image, final String text) {
        // Builds a row holding a spacer label, an image label and a wrapping text label, and
        // returns the text label.
        final Label label = new SyncRunnable<Label>() {
            public Label run() {
                RowGrid rg = infos.createControl(RowGrid.class, 0, true);
                rg.removeMargins();
                rg.setPack(false);
                rg.createControl(Label.class, 0, false, 16);
                Label label = rg.createControl(Label.class, 0, false);
                GUI.setImage(label, image);
                label = rg.createControl(Label.class, SWT.WRAP, true);
                label.setText(text);
                return label;
            }
        }.start();
        return label;
    }

    public TipControl createInfoTip(final String text) {
        return new SyncRunnable<TipControl>() {
            public TipControl run() {
                TipControl tip = infos.createControl(TipControl.class, SWT.BORDER, false);
                tip.setText(text);
                return tip;
            }
        }.start();
    }

    /**
     * Removes every information row; doRefresh implementations call this before adding new ones.
     */
    public void clearInformation() {
        new SyncRunnable<Object>() {
            public Object run() {
                infos.clear();
                return null;
            }
        }.start();
    }

    /**
     * Set through setSelectionHandler; providers and the history link read the current edition and
     * sub-cup from it.
     */
    protected SelectionHandler sh;
    private Color color;

    public void clearButtons() {
        new SyncRunnable<Object>() {
            public Object run() {
                buttons.clear();
                trees.clear();

                return null;
            }
        }.start();
    }

    protected abstract void doRefresh();

    protected void doRefreshGUI() {
    }

    /**
     * Setting the handler immediately starts a refresh, so subclasses can rely on `sh` inside
     * doRefresh.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
        refresh();
        fixLayout();
    }

    /**
     * The lock keeps two doRefresh calls from interleaving their clear-and-add steps. refreshTrees
     * comes after doRefresh, so it loads states for the buttons that were just re-added.
     */
    public void refresh() {
        new AsyncTask() {
            @Override
            protected void updateGUI() {
                doRefreshGUI();
                infos.pack();
                buttons.pack();
                refreshTrees();
                fixLayout();
                layout();
            }

            @Override
            protected void runTask() {
                synchronized (OverviewControl.this) {
                    doRefresh();
                }
            }
        }.start();
    }

    /**
     * Loops over the viewers registered in `trees`.
     */
    public void setTreesEnabled(boolean enabled) {
        for (CheckboxTreeViewer viewer : trees.keySet())
            viewer.getControl().setEnabled(enabled);
    }

    /**
     * Set only through OverViewControlProvider.requestTotalRefresh and cleared after the full
     * refresh it triggers.
     */
    private boolean requestTotalRefresh;

    private void refreshTrees() {
        for (CheckboxTreeViewer viewer : trees.keySet())
            refreshTree(viewer, true);
    }

    /* Resets the check and gray states of the tree from its provider */
    public void refreshTree(CheckboxTreeViewer viewer, boolean newInput) {
        // A new input object rebuilds the tree. Otherwise the tree is refreshed and every check
        // and gray mark is cleared before being reapplied from the provider. If the main option is
        // selected, all children are checked; otherwise only the selected children are checked,
        // and the main box is gray-checked when at least one is.
        if (newInput)
            viewer.setInput(new Object());
        else {
            viewer.refresh();
            viewer.setGrayedElements(new Object[] {});
            viewer.setCheckedElements(new Object[] {});
        }
        final OverViewControlProvider provider = trees.get(viewer);
        Object mainOption = provider.getMainOption();
        Object[] options = provider.getOptions();
        if (provider.getSelection(mainOption)) {
            viewer.setCheckedElements(options);
            viewer.setChecked(mainOption, true);
            for (Object option : options)
                if (provider.getGrayed(option))
                    viewer.setGrayed(option, true);
                else
                    viewer.setGrayed(option, false);
        } else {
            boolean any = false;
            for (Object option : options)
                if (provider.getSelection(option)) {
                    any = true;
                    viewer.setChecked(option, true);
                    if (provider.getGrayed(option))
                        viewer.setGrayed(option, true);
                    else
                        viewer.setGrayed(option, false);
                }
            if (any)
                viewer.setGrayChecked(mainOption, true);
        }
    }

    /**
     * Maps each viewer to its provider; clearButtons empties it when it clears the button grid.
     */
    private Map<CheckboxTreeViewer, OverViewControlProvider> trees = new HashMap<CheckboxTreeViewer, OverViewControlProvider>();

    /**
     * Called on a link click when the drop-down is off.
     */
    protected void linkPressed() {
    }

    public Hyperlink getLink() {
        return link;
    }

    /**
     * An empty text hides the link; the text must not be null because isEmpty is called on it.
     */
    public void setLinkText(final String text) {
        new SyncRunnable<Object>() {

            @Override
            public Object run() {
                link.setText(text);
                link.setVisible(!text.isEmpty());
                return null;
            }
        }.start();
    }

    public void showHistory(boolean show) {
        history.setVisible(show);
    }

    /**
     * Only switches what a link click does; the menu content comes from createMenu.
     */
    public void useLinkDropDown(boolean use) {
        useDropdown = use;
    }

    /* MENU */

    protected void createMenu() {
    }

    /**
     * Intended for createMenu overrides; the item is disposed the next time the menu is shown.
     */
    public MenuItem createMenuItem(int type, String name) {
        MenuItem item = new MenuItem(dropdownMenu, type);
        item.setText(name);
        return item;
    }

    /**
     * Adds SWT.CHECK to the given type.
     */
    public MenuItem createCheckMenuItem(int type, String name) {
        MenuItem item = new MenuItem(dropdownMenu, type | SWT.CHECK);
        item.setText(name);
        return item;
    }

    public void createSeparator() {
        new MenuItem(dropdownMenu, SWT.SEPARATOR);
    }

    /**
     * Runs the TransAction's selection action when the item is chosen.
     */
    protected MenuItem createAction(String name, TransAction a) {
        MenuItem item = new MenuItem(dropdownMenu, 0);
        item.setText(name);
        item.addSelectionListener(a.getSelectionAction());
        return item;
    }

}
