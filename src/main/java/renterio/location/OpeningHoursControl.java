/*
 * Builds an SWT panel for editing per-day opening hours of the arenas that belong to one location
 * within the current edition. A checkbox table lists the location's arenas: checking one marks it
 * as used in the edition, and selecting a used one loads its opening hours into a grid with one
 * row per play day. Edits are written on focus loss straight into the opening-hours object held in
 * the shared field oo, and two buttons copy that object's days to other arenas.
 * setSelectionHandler must run before setLocation, because create needs the handler and builds the
 * body and buttons that setLocation fills.
 */
package renterio.location;

import common.Tuple;
import common.Util;

import db.TransAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyNumberListener;

public class OpeningHoursControl extends RowGrid implements LocationHolder {

    /**
     * Null until setSelectionHandler; create, setLocation and every listener dereference it.
     */
    private SelectionHandler sh;

    /**
     * Set by the viewer's selection listener and read by the remove button, so removal acts on the
     * last non-null selection.
     */
    private Arena selectedField;
    private CheckboxTableViewer fieldViewer;
    private Composite body;
    private Location location;

    private Button useLocation;
    private Button useAllLocation;

    /**
     * The four maps below are keyed by play day and refilled by setLocation; setControlsEnabled
     * and update look days up without checks, so they need setLocation to have run for the
     * edition's current play days.
     */
    private Map<EditionDay, Text> openingHours = new HashMap<>();
    private Map<EditionDay, Text> closingHours = new HashMap<>();
    private Map<EditionDay, Text> maxGameCounts = new HashMap<>();
    private Map<EditionDay, Button> noneButtons = new HashMap<>();
    /**
     * Opening hours of the arena last loaded by update; null until then, and read at event time by
     * the field listeners and copy buttons.
     */
    private OpeningHours oo;

    /**
     * Child controls are not built here because create needs the selection handler.
     */
    public OpeningHoursControl(Composite parent, int type) {
        super(parent, type);
        setSpacing(6);
    }

    private void create() {
        Tuple<CheckboxTableViewer, Button> tuple = createFieldViewer();
        fieldViewer = tuple.getFirst();

        ColumnGrid cg = createControl(ColumnGrid.class, 0, true, 300);
        cg.removeMargins();
        ScrolledComposite sc = cg.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);

        body = new Composite(sc, SWT.NONE);
        sc.setContent(body);
        // Seven columns per row: spacer, day, opens, closes, max count, closed checkbox, trailing
        // spacer; the header fills them with six controls because the max label spans two columns.
        GridLayout gl = new GridLayout(7, false);
        GUI.removeMargings(gl);
        gl.verticalSpacing = 0;
        body.setLayout(gl);

        GridData data = new GridData();
        data.widthHint = 6;
        new Label(body, SWT.NONE).setLayoutData(data);

        GridData center = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
        center.widthHint = 60;
        CLabel label = new CLabel(body, SWT.NONE);
        label.setText(common.T.T("Dag:"));
        label.setLayoutData(center);
        GUI.setBold(label);

        center = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        center.widthHint = 65;
        label = new CLabel(body, SWT.NONE);
        label.setText(common.T.T("Öppnar"));
        label.setLayoutData(center);
        GUI.setBold(label);

        label = new CLabel(body, SWT.NONE);
        label.setText(common.T.T("Stänger"));
        label.setLayoutData(center);
        GUI.setBold(label);

        GridData center2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
        center2.widthHint = 150;
        center2.horizontalSpan = 2;
        label = new CLabel(body, SWT.NONE);
        label.setText(common.T.T("Max antal matcher:"));
        label.setLayoutData(center2);
        GUI.setBold(label);
        // The max-count column is shown only when the cup's alpha name contains "gothia";
        // setLocation applies the same test to each row's text.
        label.setVisible(sh.getCup().getAlphaName().contains("gothia"));

        new Label(body, SWT.NONE).setText("");

        useLocation = cg.createControl(Button.class, 0, false);
        useLocation.setText(common.T.T("Använd till alla spelplaner i ????? "));
        GUI.setImage(useLocation, "images/silk/page_copy.png");
        // Copies the loaded hours for every play day to the location's arenas, then stays disabled
        // until setControlsEnabled(true) runs again.
        useLocation.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                for (EditionDay day : sh.getEdition().getPlayDays()) {
                    oo.cloneTo(day, location);
                }
                useLocation.setEnabled(false);
            }
        });

        useAllLocation = cg.createControl(Button.class, 0, false);
        useAllLocation.setText(common.T.T("Använd till ALLA spelplaner"));
        GUI.setImage(useAllLocation, "images/silk/page_copy.png");
        useAllLocation.addSelectionListener(new SelectionAdapter() {

            // Calls cloneTo without a location, copying to all arenas, and disables both copy
            // buttons.
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (EditionDay day : sh.getEdition().getPlayDays()) {
                    oo.cloneTo(day);
                }
                useLocation.setEnabled(false);
                useAllLocation.setEnabled(false);
                layout();
            }
        });
    }

    /**
     * Toggles the four input controls of one day's row.
     */
    private void setControlsEnabled(EditionDay day, boolean enabled){
        openingHours.get(day).setEnabled(enabled);
        closingHours.get(day).setEnabled(enabled);
        maxGameCounts.get(day).setEnabled(enabled);
        noneButtons.get(day).setEnabled(enabled);
    }

    /**
     * Enables or disables every row, then the copy buttons.
     */
    private void setControlsEnabled(boolean enabled) {
        for (EditionDay day : sh.getEdition().getPlayDays()) {
            setControlsEnabled(day, enabled);
        }

        // Guards against being called before create has built the copy buttons.
        if (useAllLocation != null) {
            useAllLocation.setEnabled(enabled);
            // With a null location or exactly one arena, the per-location copy button stays
            // disabled even when enabled is true.
            if(location != null && location.getChildren(ArenaImpl.class).size() != 1){
                useLocation.setEnabled(enabled);
            } else {
                useLocation.setEnabled(false);
            }
        }
    }

    /**
     * Builds the left column: the arena table with context menu, plus remove and add buttons;
     * returns the viewer and the add button.
     */
    private Tuple<CheckboxTableViewer, Button> createFieldViewer() {
        ColumnGrid cg = createControl(ColumnGrid.class, 0, false, 150);
        cg.removeMargins();
        fieldViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
        fieldViewer.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>  <'quality'>", fieldViewer, sh));
        fieldViewer.setContentProvider(new ListContentProvider());
        ViewerMenuManager vmm = new ViewerMenuManager(sh);
        fieldViewer.getControl().setMenu(vmm.createContextMenu(fieldViewer));

        final Button remove = cg.createControl(Button.class, 0, false);
        remove.setText(common.T.T("Ta bort"));
        remove.setEnabled(false);
        // Enabled by the selection listener only when the selected arena is not in use.
        remove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // After removal the viewer is reloaded from the location's current children.
                selectedField.remove();
                fieldViewer.setInput(location.getChildren(ArenaImpl.class));
                fieldViewer.refresh();
                ViewerHandler.select(fieldViewer);
            }

        });

        Button add = cg.createControl(Button.class, 0, false);
        add.setText(common.T.T("Lägg till plan"));
        // Runs inside a TransAction; fire returning true reports the action as done.
        add.addSelectionListener(new TransAction(this.sh) {

            @Override
            public boolean fire() {
                // The new arena's hours are initialised for the edition before it is attached to
                // the location.
                Arena a = EntityFactory.construct(ArenaImpl.class, sh.getCup());
                a.getOpeningHours().init(sh.getEdition());
                location.appendChild(a);
                List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class, sh.getEdition());
                // The first arena returned for the edition serves as template for surface and
                // supported sizes; with none, the plastic surface is the default.
                if (!arenas.isEmpty()) {
                    Arena original = arenas.get(0);
                    a.setSurface(original.getSurface());
                    for (Size s : original.getSupportedSizes()) {
                        a.addSupportedSize(s);
                    }
                } else {
                    a.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
                }

                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                elw.useLocation(a);
                fieldViewer.setInput(location.getChildren(ArenaImpl.class));
                fieldViewer.refresh();
                // Checking and selecting the new arena fires the selection listener, which loads
                // its hours into the grid.
                fieldViewer.setChecked(a, true);
                fieldViewer.setSelection(new StructuredSelection(a));

                remove.setEnabled(!a.isInUse());
                return true;
            }

        }.getSelectionAction());

        fieldViewer.addSelectionChangedListener(new SelectionChangedListener<Arena>() {

            @Override
            public void selectionChanged(Arena object) {
                // A null selection is ignored, leaving the grid as it was.
                if (object != null) {
                    EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                    selectedField = object;
                    remove.setEnabled(!object.isInUse());
                    // Only arenas used in the edition get editable hours; any other selection
                    // disables every row.
                    if (elw.hasLocation(selectedField)) {
                        // The selection is reset only when it differs, so the event this fires
                        // sees an equal object and does not recurse.
                        if (!object.equals(GUI.getSelection(fieldViewer))) {
                            fieldViewer.setSelection(new StructuredSelection(object));
                        }
                        // The hours are taken from the viewer's current selection.
                        update(GUI.getSelection(fieldViewer));
                    } else {
                        setControlsEnabled(false);
                    }
                }
            }
        });

        fieldViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Checking marks the arena and all its children as used; unchecking unmarks only
                // the arena itself.
                Arena a = (Arena) event.getElement();
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                if (event.getChecked()) {
                    if (!elw.hasLocation(a)) {
                        elw.useLocation(a);
                        for (Location child : a.getChildren()) {
                            elw.useLocation(child);
                        }
                        // Re-setting the same selection re-runs the selection listener, so the
                        // grid enables or disables to match the new state.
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
     * Loads the arena's hours into the rows and enables them.
     */
    private void update(Arena selection) {
        oo = selection.getOpeningHours();
        for (EditionDay day : sh.getEdition().getPlayDays()) {
            openingHours.get(day).setText(Util.formatTime(oo.getOpeningTime(day)));
            closingHours.get(day).setText(Util.formatTime(oo.getClosingTime(day)));
            // A closed day shows "0" and a ticked checkbox; otherwise a stored max of 0 shows as
            // empty, e.g. 4 becomes "4" and 0 becomes "".
            if (oo.isClosed(day)) {
                maxGameCounts.get(day).setText("0");
                noneButtons.get(day).setSelection(true);
            } else {
                maxGameCounts.get(day).setText(oo.getMaxGameCount(day) == 0 ? "" : ""+oo.getMaxGameCount(day));
                noneButtons.get(day).setSelection(false);
            }
        }
        setControlsEnabled(true);
    }

    @Override
    public void setLocation(Location location) {
        setRedraw(false);
        this.location = location;

        // keep the six header controls, drop the rows of the previous location
        Control[] controls = body.getChildren();
        // Index 6 onward holds the previous location's rows, seven controls per play day.
        for (int i = 6; i < controls.length; i++) {
            controls[i].dispose();
        }
        // Cleared so lookups never reach the widgets disposed above.
        openingHours.clear();
        closingHours.clear();
        maxGameCounts.clear();
        noneButtons.clear();
        // Each play day adds seven controls in column order: spacer, date, opens, closes, max,
        // closed, spacer.
        for (final EditionDay day : sh.getEdition().getPlayDays()) {
            GridData data = new GridData();
            data.widthHint = 6;
            new Label(body, SWT.NONE).setLayoutData(data);

            GridData center = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
            center.widthHint = 60;
            CLabel label = new CLabel(body, SWT.NONE);
            // Day and month without padding, e.g. day 5 of month 7 shows as "5/7".
            label.setText("" + day.getDay() + "/" + day.getMonth());
            label.setLayoutData(center);

            center = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
            center.widthHint = 65;
            Text text = new Text(body, SWT.BORDER);
            text.setLayoutData(center);
            // The mask restricts input to two digits, a colon and two digits.
            text.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
            // The parsed time goes into whatever oo is at focus loss, so an edit lands on the
            // arena loaded last.
            text.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    Text text = (Text) e.widget;
                    long time = Util.parseTime(text.getText());
                    oo.setOpeningTime(day, time);
                }
            });
            openingHours.put(day, text);

            text = new Text(body, SWT.BORDER);
            text.setLayoutData(center);
            text.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
            closingHours.put(day, text);
            text.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    Text text = (Text) e.widget;
                    long time = Util.parseTime(text.getText());
                    oo.setClosingTime(day, time);
                }
            });
            final Text max = new Text(body, SWT.BORDER);

            final Button closed = new Button(body, SWT.CHECK);
            max.setLayoutData(center);
            max.addVerifyListener(new VerifyNumberListener());
            maxGameCounts.put(day, max);
            // Empty text removes the day's limit and unticks closed; a number is stored, and 0
            // ticks closed, e.g. "0" stores 0 and ticks it, "3" stores 3 and unticks it.
            max.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    Text text = (Text) e.widget;
                    if(text.getText().isEmpty()){
                        oo.removeMaxGameCount(day);
                        closed.setSelection(false);
                    } else {
                        int count = Util.toInt(text.getText());
                        oo.setMaxGameCount(day, count);
                        if(count == 0){
                            closed.setSelection(true);
                        } else {
                            closed.setSelection(false);
                        }
                    }
                }

            });
            max.setVisible(sh.getCup().getAlphaName().contains("gothia"));

            closed.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Ticking while max is not "0" writes 0 to the field and the hours; unticking
                    // while max is "0" clears the field and removes the limit.
                    if (((Button) e.widget).getSelection() && !max.getText().equals("0")) {
                        max.setText("0");
                        oo.setMaxGameCount(day, 0);
                    } else if (max.getText().equals("0")) {
                        max.setText("");
                        oo.removeMaxGameCount(day);
                    }
                }
            });
            closed.setText(common.T.T("Stängt"));
            noneButtons.put(day, closed);

            new Label(body, SWT.NONE).setText("");
        }
        // Packing and relaying out the parent lets the scrolled area size itself to the new rows.
        body.pack();
        body.getParent().layout();
        // Rows stay disabled until a used arena is selected.
        setControlsEnabled(false);
        // The copy button's label is filled with the location's name.
        useLocation.setText(common.T.T("Använd till alla spelplaner i X", location.getName().get("name")));
        // A location with one arena has nothing to copy to within itself, so the button is
        // disabled.
        if(location.getChildren(ArenaImpl.class).size() == 1){
            useLocation.setEnabled(false);
        }
        // The table lists all of the location's arenas, but only those returned for the edition
        // are checked.
        fieldViewer.setInput(location.getChildren(ArenaImpl.class));
        ViewerHandler.select(fieldViewer);

        fieldViewer.setCheckedElements(location.getChildren(ArenaImpl.class, sh.getEdition()).toArray());
        setRedraw(true);
    }

    /**
     * Stores the handler and builds the controls; must be called before setLocation.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
        create();
    }

}
