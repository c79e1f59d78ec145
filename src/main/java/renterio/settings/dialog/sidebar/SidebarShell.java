/*
 * Keeps a borderless tool shell docked to the right edge of a parent shell and fills it with
 * messages from sidebar settings holders. The messages are grouped by type and title under error,
 * warning and information columns. showModelSettingsHolder builds a holder's UI once, then shows
 * or hides it by toggling visibility and a zero height hint. After each change the sidebar shell
 * is shown only if at least one holder remains visible. createSidebarShell must run before the
 * other widget methods, because they dereference the shells and grids it assigns. Listeners on the
 * parent shell move the sidebar along with it and show it again when the parent is activated.
 */
package renterio.settings.dialog.sidebar;

import common.HashListMap;
import common.HashMatrix;
import common.T;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ScrolledComposite;
import renterio.SyncRunnable;
import renterio.main.HeaderComposite;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.util.GUI;

public class SidebarShell {
    private Shell sidebarShell;
    private Shell parentShell;
    private Control topControl;
    private ColumnGrid sidebarShellBody;
    private ColumnGrid sidebarColumn;
    private ColumnGrid sidebarErrors;
    private ColumnGrid sidebarWarnings;
    private ColumnGrid sidebarInformation;
    /**
     * Built control per holder; entries are never removed, so a holder's UI is built at most once
     * and afterwards only shown or hidden.
     */
    private Map<SidebarSettingsHolder, Control> sidebarSettingHolderControls = new HashMap<>();
    /**
     * Holders currently shown, listed under their type; its flattened size decides whether the
     * sidebar shell should be visible at all.
     */
    private HashListMap<SidebarTypes, SidebarSettingsHolder> visibleSidebarSettingsHolders = new HashListMap<>();
    /**
     * Group body grids keyed by holder type and title, so every holder sharing both goes under one
     * header.
     */
    private HashMatrix<SidebarTypes, String, ColumnGrid> sidebarGroupControls = new HashMatrix<>();
    private SuperModel supermodel;
    private IHyperlinkListener hyperLinkListener;
    /**
     * Holders registered as locked; the set is only read by hasLockedManagers.
     */
    private Set<SidebarSettingsHolder> lockedManagers = new HashSet<>();

    /**
     * Handed to each holder's updateUI so the holder can ask for the sidebar to be resized later.
     * It repeats showSidebar's sizing but returns early while the shell is missing, disposed or
     * hidden, so it never reveals a hidden sidebar.
     */
    public class AsyncLayout {
        public void layout() {
            if (sidebarShell == null ||
                    sidebarShell.isDisposed() ||
                    !sidebarShell.isVisible()) {
                return;
            }

            // Measures the content at a 350-pixel width, the same width hint each group gets.
            Point preferredSize = SidebarShell.this.sidebarColumn.computeSize(350, SWT.DEFAULT);
            Rectangle bounds = SidebarShell.this.parentShell.getBounds();
            // Without a top control the sidebar aligns with the parent's top edge, and topLocation
            // stays at zero so the height cap uses the whole parent.
            Point top = topControl == null ? new Point(0, bounds.y) : topControl.toDisplay(0, 0);
            Point topLocation = topControl == null ? new Point(0, 0) : SidebarShell.this.parentShell.toControl(top);

            // Placed 3 pixels right of the parent, 374 wide, and as tall as the content plus 64
            // but capped to the parent's height below the top control minus 20. For example,
            // content 300, parent 800 tall and top control at y 100 give min(364, 680) = 364.
            sidebarShell.setBounds(
                    bounds.x + bounds.width + 3,
                    top.y,
                    374,
                    Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
            sidebarShell.setVisible(true);
            // The body is given the same size as the shell explicitly before it is laid out.
            sidebarShellBody.setSize(
                    374,
                    Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
            sidebarShellBody.layout();
        }
    }

    public SidebarShell(SuperModel supermodel) {
        this.supermodel = supermodel;
    }

    public boolean hasLockedManagers() {
        return !this.lockedManagers.isEmpty();
    }

    public void setHyperLinkListener(IHyperlinkListener listener) {
        this.hyperLinkListener = listener;
    }

    /**
     * Builds the tool shell with a title label and a vertical scroller whose content is
     * sidebarColumn. Errors, warnings and information are created in that fixed order, so errors
     * always sit above warnings above information whatever order holders arrive in.
     */
    public void createSidebarShell(Shell parentShell, Control topControl) {
        this.parentShell = parentShell;
        this.topControl = topControl;

        this.sidebarShell = new Shell(parentShell, SWT.NO_TRIM | SWT.TOOL);
        this.sidebarShellBody = new ColumnGrid(sidebarShell, SWT.BORDER);
        CLabel title = sidebarShellBody.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(title);
        title.setText(T.T("Observera:"));

        ScrolledComposite sc = sidebarShellBody.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
        this.sidebarColumn = new ColumnGrid(sc, 0);
        this.sidebarColumn.removeMargins();
        this.sidebarColumn.removeSpacing();
        sc.setContent(this.sidebarColumn);

        this.sidebarErrors = sidebarColumn.createControl(ColumnGrid.class, 0, false);
        this.sidebarWarnings = sidebarColumn.createControl(ColumnGrid.class, 0, false);
        this.sidebarInformation = sidebarColumn.createControl(ColumnGrid.class, 0, false);

        GUI.highlight(sidebarColumn);
        GUI.highlight(sidebarShellBody);

        // On a move or resize of the parent, only the sidebar's location is updated, using the
        // same offset as showSidebar; its size is left unchanged.
        parentShell.addControlListener(new ControlListener() {
            @Override
            public void controlResized(ControlEvent e) {
                if (!sidebarShell.isDisposed()) {
                    Rectangle bounds = SidebarShell.this.parentShell.getBounds();
                    if (SidebarShell.this.topControl != null) {
                        Point top = SidebarShell.this.topControl.toDisplay(0, 0);
                        sidebarShell.setLocation(bounds.x + bounds.width + 3, top.y);
                    } else {
                        sidebarShell.setLocation(bounds.x + bounds.width + 3, bounds.y);
                    }
                }
            }

            @Override
            public void controlMoved(ControlEvent e) {
                if (!sidebarShell.isDisposed()) {
                    Rectangle bounds = SidebarShell.this.parentShell.getBounds();
                    if (SidebarShell.this.topControl != null) {
                        Point top = SidebarShell.this.topControl.toDisplay(0, 0);
                        sidebarShell.setLocation(bounds.x + bounds.width + 3, top.y);
                    } else {
                        sidebarShell.setLocation(bounds.x + bounds.width + 3, bounds.y);
                    }
                }
            }
        });

        parentShell.addShellListener(new ShellListener() {
            @Override
            public void shellIconified(ShellEvent e) {
            }

            @Override
            public void shellDeiconified(ShellEvent e) {
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
            }

            @Override
            public void shellClosed(ShellEvent e) {
            }

            @Override
            public void shellActivated(ShellEvent e) {
                // Of the parent's shell events, only activation is handled, and it shows the
                // sidebar again only when some holder is visible.
                if (shouldShowSidebar() && !sidebarShell.isDisposed()) {
                    sidebarShell.setVisible(true);
                }
            }
        });
    }

    private boolean shouldShowSidebar() {
        return this.visibleSidebarSettingsHolders.flatSize() > 0;
    }

    /**
     * Showing applies the same bounds computation as AsyncLayout.layout; hiding only sets the
     * shell invisible. A disposed shell is left untouched.
     */
    public void showSidebar(boolean show) {
        if (!this.sidebarShell.isDisposed()) {
            if (show) {
                Point preferredSize = this.sidebarColumn.computeSize(350, SWT.DEFAULT);
                Rectangle bounds = this.parentShell.getBounds();
                Point top = this.topControl == null ? new Point(0, bounds.y) : this.topControl.toDisplay(0, 0);
                Point topLocation = this.topControl == null ? new Point(0, 0) : this.parentShell.toControl(top);

                this.sidebarShell.setBounds(
                        bounds.x + bounds.width + 3,
                        top.y,
                        374,
                        Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
                this.sidebarShell.setVisible(true);
                this.sidebarShellBody.setSize(
                        374,
                        Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
                this.sidebarShellBody.layout();
            } else {
                this.sidebarShell.setVisible(false);
            }
        }
    }

    /**
     * Shows or hides one holder's control, with redraw of the column suspended for the whole
     * change.
     */
    public void showModelSettingsHolder(boolean show, SidebarSettingsHolder settingsHolder) {
        if (sidebarShell.isDisposed()) {
            return;
        }
        this.sidebarColumn.setRedraw(false);
        boolean shouldPack = false;

        if (show) {
            // On first show, the column is chosen from the holder type, and any type other than
            // error or warning goes to information.
            if (!this.sidebarSettingHolderControls.containsKey(settingsHolder)) {
                ColumnGrid parent = this.sidebarInformation;
                if (settingsHolder.getType() == SidebarTypes.error) {
                    parent = this.sidebarErrors;
                } else if (settingsHolder.getType() == SidebarTypes.warning) {
                    parent = this.sidebarWarnings;
                }

                ensureSidebarGroupControl(parent, settingsHolder);
                // The holder builds its control inside the group body that
                // ensureSidebarGroupControl has just made sure exists.
                Control control = settingsHolder.buildUI(
                        supermodel,
                        this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()));

                this.sidebarSettingHolderControls.put(settingsHolder, control);
            }

            // updateUI runs on every show, not only the first, with redraw of the holder's control
            // turned off while it updates.
            this.sidebarSettingHolderControls.get(settingsHolder).setRedraw(false);
            settingsHolder.updateUI(new AsyncLayout());
            this.sidebarSettingHolderControls.get(settingsHolder).setRedraw(true);

            // The contains check keeps a holder from being listed twice when it is shown
            // repeatedly.
            if (!this.visibleSidebarSettingsHolders.contains(settingsHolder.getType(), settingsHolder)) {
                this.visibleSidebarSettingsHolders.add(settingsHolder.getType(), settingsHolder);
            }
            // Restores the natural height that hideSidebarSettings set to 0. This cast requires
            // the control's layout data to be GridData.
            GridData data = (GridData)this.sidebarSettingHolderControls.get(settingsHolder).getLayoutData();
            data.heightHint = SWT.DEFAULT;
            // The column is packed only when the control actually becomes visible, not when an
            // already visible holder is refreshed.
            if (!this.sidebarSettingHolderControls.get(settingsHolder).isVisible()) {
                this.sidebarSettingHolderControls.get(settingsHolder).setVisible(true);
                shouldPack = true;
            }

            // The group's header composite, which is the body's parent, is made visible again
            // along with its height.
            this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()).getParent().setVisible(true);
            data = (GridData)this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()).getParent().getLayoutData();
            data.heightHint = SWT.DEFAULT;

            if (shouldPack) {
                this.sidebarColumn.pack();
            }
        } else {
            // Hiding a holder whose UI was never built does nothing.
            if (this.sidebarSettingHolderControls.containsKey(settingsHolder)) {
                hideSidebarSettings(settingsHolder);
            }
        }

        // In both branches, the sidebar's own visibility then follows whether any holder is still
        // listed.
        showSidebar(shouldShowSidebar());
        this.sidebarColumn.setRedraw(true);
    }

    /**
     * Collapses the holder by hiding it and setting a zero height hint, so the grid gives it no
     * space. The whole group is collapsed the same way once its body reports no visible children.
     */
    private void hideSidebarSettings(SidebarSettingsHolder settingsHolder) {
        visibleSidebarSettingsHolders.remove(settingsHolder.getType(), settingsHolder);
        this.sidebarSettingHolderControls.get(settingsHolder).setVisible(false);
        GridData data = (GridData)this.sidebarSettingHolderControls.get(settingsHolder).getLayoutData();
        data.heightHint = 0;

        if (sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()).getVisibleCount() == 0) {
            this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()).getParent().setVisible(false);
            data = (GridData)this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle()).getParent().getLayoutData();
            data.heightHint = 0;
        }
    }

    /**
     * Creates the header and body for a type and title pair only once. The header's text, image
     * and colour come from the holder that triggers creation.
     */
    private Control ensureSidebarGroupControl(ColumnGrid parent, final SidebarSettingsHolder settingsHolder) {
        if (!this.sidebarGroupControls.containsKey(settingsHolder.getType(), settingsHolder.getTitle())) {
            HeaderComposite group = parent.createControl(HeaderComposite.class, 0, false);
            ((GridData)group.getLayoutData()).widthHint = 350;
            group.setHeaderText(settingsHolder.getTitle());
            group.setHeaderImage(settingsHolder.getType().getImage());
            // The link is added only if the listener was already set when the group was created;
            // setting a listener later does not add links to existing groups.
            if (settingsHolder.getNavigationLink() != null && hyperLinkListener != null) {
                final Hyperlink link = group.createHeaderControl(Hyperlink.class, 0, false);
                link.setText(T.T("Visa inställningar"));
                link.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    public void linkActivated(HyperlinkEvent e) {
                        // Re-sends the click to the outside listener with the holder's navigation
                        // link as the href and its templates in the event data.
                        HyperlinkEvent event = new HyperlinkEvent(
                                link,
                                new Object(),
                                settingsHolder.getNavigationLink(),
                                26);
                        event.data = settingsHolder.getTemplates();
                        hyperLinkListener.linkActivated(event);
                    }
                });
                link.setForeground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
                link.setUnderlined(true);
            }
            group.setHeaderColor(settingsHolder.getType().getColor());

            ColumnGrid body = group.createBody(ColumnGrid.class, 0);
            body.removeSpacing();

            this.sidebarGroupControls.put(settingsHolder.getType(), settingsHolder.getTitle(), body);
            return body;
        }

        return this.sidebarGroupControls.get(settingsHolder.getType(), settingsHolder.getTitle());
    }

    public void addLockedManager(SidebarSettingsHolder settingsHolder) {
        this.lockedManagers.add(settingsHolder);
    }

    public void removeLockedManager(SidebarSettingsHolder settingsHolder) {
        this.lockedManagers.remove(settingsHolder);
    }

    /**
     * Returns the internal map itself, so callers see later changes.
     */
    public HashListMap<SidebarTypes, SidebarSettingsHolder> getVisibleSidebarSettingsHolders() {
        return this.visibleSidebarSettingsHolders;
    }

    public void hide() {
        // Wraps the hide in a SyncRunnable and starts it, instead of calling setVisible directly.
        new SyncRunnable<Object>() {
            @Override
            public Object run() {
                sidebarShell.setVisible(false);
                return null;
            }
        }.start();
    }

    public void dispose() {
        this.sidebarShell.dispose();
    }
}
