/*
 * Edits the playing fields (arenas) of one location and the lines each supports. It shows a
 * checkable list of fields, where a check means the field is used in the current edition, with add
 * and remove buttons beside it, and editors for the selected field's name, surface, quality and
 * supported sizes. setSelectionHandler must run before setLocation, because it builds every widget
 * through create, and the list's label provider and menu take the handler. Selecting a field loads
 * it into the editors. Picking a sub-field then sends later size edits to that child, and quality
 * changes ask the shared LocationSettings to refresh.
 */
package renterio.location;

import common.T;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import db.TransAction;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

import renterio.ColumnGrid;
import renterio.EditLabel;
import renterio.InputGrid;
import renterio.LocationViewer;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class LinesControl extends RowGrid implements LocationHolder {

    private SelectionHandler sh;

    /**
     * selectedField is the arena chosen in the field list. selectedSubField is set to the same
     * arena on each field selection and changes only when a child is picked in subFieldViewer; it
     * is the arena whose sizes the size check boxes edit.
     */
    private Arena selectedField;
    private Arena selectedSubField;
    private CheckboxTableViewer fieldViewer;
    private Button add;
    private LocationViewer subFieldViewer;
    private RowGrid rg;
    private ComboViewer surfaceViewer;
    private CheckboxTableViewer sizeViewer;
    private Location location;
    private LocationSettings settings;
    private Scale qualitySlider;
    private EditLabel nameControl;

    public LinesControl(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Builds the field list first, then a column to its right holding the name and surface inputs,
     * the quality scale, and a row with the sub-field viewer beside the size check list.
     */
    private void create() {
        Tuple<CheckboxTableViewer, Button> tuple = createFieldViewer();
        fieldViewer = tuple.getFirst();
        add = tuple.getSecond();

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.widthHint = 600;
        data.horizontalAlignment = 768;
        data.verticalAlignment = GridData.BEGINNING;

        // The column takes the layout data above: it grabs spare space, has a width hint of 600
        // and is aligned to the top.
        final ColumnGrid column = createControl(ColumnGrid.class, SWT.NONE, true, 500);
        column.removeMargins();
        column.setMargin(6);
        column.setLayoutData(data);

        InputGrid ig = column.createControl(InputGrid.class, SWT.NONE, false);
        ColumnGrid cg = column.createControl(ColumnGrid.class, SWT.NONE, false);
        rg = column.createControl(RowGrid.class, SWT.NONE, true, 500);

        subFieldViewer = rg.createControl(LocationViewer.class, SWT.BORDER, false, 180);
        // Picking a sub-field makes it the target of size edits. The size list is then re-checked
        // to match that sub-field's supported sizes, with the update run through ASyncRunnable
        // instead of inside the listener.
        subFieldViewer.addSelectionListener(new SelectionListener() {

            @Override
            public void select(CustomComponent component, boolean selected) {
                LocationViewer.LocationComponent<?> lc = (LocationViewer.LocationComponent<?>) component;
                selectedSubField = (Arena) lc.getObject();
                new ASyncRunnable() {
                    @Override
                    public void run() {
                        sizeViewer.setCheckedElements(selectedSubField.getSupportedSizes().toArray());
                    }
                };
            }
        });

        ig.removeMargins();

        nameControl = ig.createInputControl(T.T("Namn på planen:"), EditLabel.class, SWT.NONE);

        // Saves only when the typed text differs from the field's name rendered in the cup's
        // simple arena format, so an unchanged save writes nothing. After a rename, the list is
        // refreshed and the field selected again so its row and the editors reflect the new name.
        nameControl.addSaveSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String format = sh.getCup().getFormats().format("<*'arena_simple'*>");
                String oldName = selectedField.getName().format(format);
                if (!Util.equals(nameControl.getText(), oldName)) {
                    selectedField.setName(nameControl.getText());
                    fieldViewer.refresh();
                    fieldViewer.setSelection(new StructuredSelection(selectedField));
                }
            }
        });

        surfaceViewer = ig.createInputViewer(T.T("Underlag:"), ComboViewer.class, SWT.READ_ONLY | SWT.BORDER);
        surfaceViewer.setLabelProvider(new NameableLabelProvider("<'name'>", surfaceViewer));
        surfaceViewer.setContentProvider(new EntityProvider<Surface>(Surface.class, Surface.SQLAll));
        // A null selection, or the surface the field already has, is ignored. Otherwise the
        // field's surface is replaced and the sub-field viewer is redrawn.
        surfaceViewer.addSelectionChangedListener(new SelectionChangedListener<Surface>() {

            @Override
            public void selectionChanged(Surface object) {
                if (object != null && !object.equals(selectedField.getSurface())) {
                    selectedField.setSurface(object);
                    subFieldViewer.refresh();
                }
            }
        });

        // cg is reassigned to a nested column so the quality caption sits above the scale row.
        cg = cg.createControl(ColumnGrid.class, SWT.NONE, true);
        cg.removeMargins();
        cg.removeSpacing();
        Label l = cg.createControl(Label.class, SWT.CENTER, false);
        l.setText(T.T("Kvalitet:"));

        // This local rg shadows the field of the same name and holds only the scale and its two
        // end labels, which is why the size list below is added through this.rg.
        RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
        rg.setSpacing(3);
        CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
        GUI.setSmall(label);
        label.setText(T.T("Dålig"));

        // The scale runs from 1 at the "Dålig" end to 5 at the "Bra" end, moving by 1 for both
        // arrow and page steps.
        qualitySlider = rg.createControl(Scale.class, SWT.NONE, true);
        qualitySlider.setMinimum(1);
        qualitySlider.setMaximum(5);
        qualitySlider.setIncrement(1);
        qualitySlider.setPageIncrement(1);

        // Acts on the arena currently selected in the list, not on selectedField, and only when
        // the value changed. For example, moving from 3 to 4 stores 4, refreshes the list (whose
        // labels show quality) and asks the settings to refresh the location.
        qualitySlider.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                int quality = qualitySlider.getSelection();
                Arena arena = GUI.getSelection(fieldViewer);
                if (arena.getQuality() != quality) {
                    arena.setQuality(quality);
                    fieldViewer.refresh();

                    new ASyncRunnable() {

                        @Override
                        public void run() {
                            settings.refreshLocation();
                        }
                    };
                }
            }
        });

        label = rg.createControl(CLabel.class, SWT.NONE, false);
        GUI.setSmall(label);
        label.setText(T.T("Bra"));

        cg = this.rg.createControl(ColumnGrid.class, SWT.NONE, true);
        l = cg.createControl(Label.class, SWT.CENTER, false);
        l.setText(T.T("Linjer:"));
        sizeViewer = cg.createViewer(CheckboxTableViewer.class, SWT.NONE, true);
        sizeViewer.setContentProvider(new EntityProvider<Size>(Size.class, SizeImpl.SQLAll));
        sizeViewer.setLabelProvider(new NameableLabelProvider("<'name'>", sizeViewer));

        // Checking adds the size to selectedSubField and unchecking removes it. The contains tests
        // keep a size from being added twice or removed when absent, and the sub-field viewer is
        // refreshed in either case.
        sizeViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Size s = (Size) event.getElement();
                if (event.getChecked()) {
                    if (!selectedSubField.getSupportedSizes().contains(s)) {
                        selectedSubField.addSupportedSize(s);
                    }
                } else {
                    if (selectedSubField.getSupportedSizes().contains(s)) {
                        selectedSubField.removeSupportedSize(s);
                    }
                }
                subFieldViewer.refresh();
            }
        });
    }

    /**
     * Builds the field list with its remove and add buttons and wires the list's selection and
     * check listeners. It returns the list and the add button for create to store.
     */
    private Tuple<CheckboxTableViewer, Button> createFieldViewer() {

        ColumnGrid cg = createControl(ColumnGrid.class, SWT.NONE, false, 250);
        cg.removeMargins();

        fieldViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
        // Each row shows the name in the cup's simple arena format followed by the quality.
        fieldViewer.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*> <'quality'>", fieldViewer, sh));
        fieldViewer.setContentProvider(new ListContentProvider());

        ViewerMenuManager vmm = new ViewerMenuManager(sh);
        fieldViewer.getControl().setMenu(vmm.createContextMenu(fieldViewer));

        final Button remove = cg.createControl(Button.class, SWT.NONE, false);
        remove.setText(T.T("Ta bort"));
        remove.setEnabled(false);

        // Removes selectedField and reloads the list from the location's arena children. A row is
        // then selected through ViewerHandler, and a clear of the cup's persistent cache key is
        // broadcast.
        remove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                selectedField.remove();

                fieldViewer.setInput(location.getChildren(ArenaImpl.class));
                fieldViewer.refresh();
                ViewerHandler.select(fieldViewer);
                CacheManager.me().broadcastClear(new CacheKey(sh.getCup().getId(), Taints.persistant));
            }
        });

        final Button add = cg.createControl(Button.class, SWT.NONE, false);
        add.setText(T.T("Lägg till plan"));

        // Runs as a TransAction on the handler. It builds a new arena for the cup, sets up its
        // opening hours for the edition and appends it to the location.
        add.addSelectionListener(new TransAction(sh) {

            @Override
            public boolean fire() {
                Arena a = EntityFactory.construct(ArenaImpl.class, sh.getCup());
                a.getOpeningHours().init(sh.getEdition());
                location.appendChild(a);

                // Settings come from the first arena of this edition, whose surface and every
                // supported size are copied. With no such arena, the surface defaults to the
                // plastic surface entity.
                List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class, sh.getEdition());
                if (!arenas.isEmpty()) {
                    Arena original = arenas.get(0);
                    a.setSurface(original.getSurface());
                    for (Size s : original.getSupportedSizes()) {
                        a.addSupportedSize(s);
                    }
                } else {
                    a.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
                }

                // Puts the new arena into use for the edition, which is why it is checked in the
                // list right after.
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                elw.useLocation(a);

                fieldViewer.setInput(location.getChildren(ArenaImpl.class));
                fieldViewer.refresh();
                fieldViewer.setChecked(a, true);
                fieldViewer.setSelection(new StructuredSelection(a));
                remove.setEnabled(!a.isInUse());
                CacheManager.me().broadcastClear(new CacheKey(sh.getCup().getId(), Taints.persistant));
                return true;
            }
        }.getSelectionAction());

        // Loads the chosen arena into the editors. When the arena is not used in this edition, the
        // size, surface and quality editors are disabled and keep showing their earlier content.
        // Otherwise they are enabled and filled from the arena, and the sub-field viewer is given
        // the arena.
        fieldViewer.addSelectionChangedListener(new SelectionChangedListener<Arena>() {

            @Override
            public void selectionChanged(Arena object) {
                if (object != null) {
                    EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());

                    selectedField = object;
                    selectedSubField = object;
                    remove.setEnabled(!object.isInUse());
                    int quality = object.getQuality();
                    qualitySlider.setSelection(quality);
                    String format = sh.getCup().getFormats().format("<*'arena_simple'*>");
                    nameControl.setText(selectedField.getName().format(format));

                    if (!elw.hasLocation(selectedField)) {
                        sizeViewer.getControl().setEnabled(false);
                        surfaceViewer.getControl().setEnabled(false);
                        qualitySlider.setEnabled(false);
                    } else {
                        sizeViewer.getControl().setEnabled(true);
                        surfaceViewer.getControl().setEnabled(true);
                        qualitySlider.setEnabled(true);

                        subFieldViewer.setInput(selectedField, new EditionLocationWrapper(sh.getEdition()));
                        surfaceViewer.setSelection(new StructuredSelection(selectedField.getSurface()));
                        sizeViewer.setCheckedElements(selectedField.getSupportedSizes().toArray());

                        // Reselects only when the list's selection differs, so this listener does
                        // not fire again for the same arena.
                        if (!object.equals(GUI.getSelection(fieldViewer))) {
                            fieldViewer.setSelection(new StructuredSelection(object));
                        }

                        int count = selectedField.getChildren(sh.getEdition()).size();
                        if (count > 0) {
                            count--;
                        }
                    }
                }
            }
        });

        // Checking puts the arena and each of its direct children into use for the edition, while
        // unchecking takes out only the arena itself. Both branches do nothing when the arena is
        // already in the requested state.
        fieldViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Arena a = (Arena) event.getElement();
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                if (event.getChecked()) {
                    if (!elw.hasLocation(a)) {
                        elw.useLocation(a);
                        for (Location child : a.getChildren()) {
                            elw.useLocation(child);
                        }

                        // Applying the current selection again runs the selection listener, so the
                        // editors' enabled state follows the new check. The check mark is then set
                        // explicitly.
                        fieldViewer.setSelection(fieldViewer.getSelection());
                        fieldViewer.setChecked(a, true);
                    }
                } else {
                    if (elw.hasLocation(a)) {
                        elw.unuseLocation(a);

                        fieldViewer.setSelection(fieldViewer.getSelection());
                        fieldViewer.setChecked(a, false);
                    }
                }
            }
        });
        return Tuple.create(fieldViewer, add);
    }

    /**
     * Needs setSelectionHandler to have run first. The list's input holds all of the location's
     * arenas, but only those of the current edition are checked.
     */
    @Override
    public void setLocation(Location location) {
        // Setting new inputs makes the surface and size viewers fetch their elements again from
        // their entity providers.
        surfaceViewer.setInput(new Object());
        sizeViewer.setInput(new Object());
        this.location = location;
        fieldViewer.setInput(location.getChildren(ArenaImpl.class));
        ViewerHandler.select(fieldViewer);

        fieldViewer.setCheckedElements(location.getChildren(ArenaImpl.class, sh.getEdition()).toArray());
    }

    /**
     * Stores the handler and settings before create, since widget construction reads the handler.
     */
    public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
        this.sh = sh;
        this.settings = settings;
        create();
    }

}
