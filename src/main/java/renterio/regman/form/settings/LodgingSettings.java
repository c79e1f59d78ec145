/*
 * Builds a settings page for editing the lodging alternatives of the form's edition: an add
 * button, a checkable table of alternatives, and an editor for the selected alternative that
 * starts disabled. Selecting a row stores it in selected, enables the editor controls and fills
 * them. Each editor listener then writes its value straight back into that alternative. Table
 * checks show the inverse of the full flag, and changing one notifies the inherited listener. The
 * constructor only builds and wires controls; init must run afterwards to load the table from the
 * edition and set the checks.
 */
package renterio.regman.form.settings;

import common.ProgressAdapter;
import common.T;

import db.Query;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.verifiers.VerifyNumberListener;

/**
 * Edit the lodging alternatives for a regman-form
 */
public class LodgingSettings extends FormPartSettings {

    /**
     * Selects the alternatives for one edition id, given through the %d placeholder; the table's
     * input is the edition, set in init.
     */
    private static final Query getLodgingAlternatives = new Query(
            LodgingSettings.class,
            0,
            "SELECT * FROM regman.entityView_lodgingAlternatives WHERE editionId = %d\n");

    private Text name, price, residents;
    private CheckboxTableViewer laViewer;
    private Button full;
    private ComboViewer type;

    /**
     * The alternative that the editor controls write to; null until the first row is selected,
     * which is why those controls stay disabled until then.
     */
    private LodgingAlternative selected;

    public LodgingSettings(Composite parent, int i) {
        super(parent, i);

        ExpandableGroup eg = createControl(ExpandableGroup.class, 0, false);
        eg.setText(T.T("Hantera boendealternativ:"));
        ColumnGrid cg = eg.createBody(ColumnGrid.class, 0);
        Button b = cg.createControl(Button.class, 0, false);
        b.setText(T.T("Lägg till..."));
        b.addSelectionListener(new SelectionAdapter() {

            // After OK the dialog's task runs synchronously, so the new alternative exists when
            // the table is refreshed. Selecting it then fires the selection listener below, which
            // loads it into the editor.
            public void widgetSelected(SelectionEvent arg0) {
                CreateNewLodgingTypeDialog clad = new CreateNewLodgingTypeDialog(
                        form.sh.getEdition());
                int val = clad.open();
                if (val == Window.OK) {
                    clad.getTask().run(new ProgressAdapter());
                    laViewer.refresh();
                    laViewer.setSelection(new StructuredSelection(clad
                            .getLodgingAlternative()));
                }
            }
        });

        eg = createControl(ExpandableGroup.class, 0, false);
        eg.setText(T.T("Boendealternativ:"));
        cg = eg.createBody(ColumnGrid.class, 0);
        laViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER
                | SWT.FULL_SELECTION, false, 150);
        laViewer.setContentProvider(new EntityProvider<LodgingAlternative>(
                LodgingAlternative.class, getLodgingAlternatives));
        laViewer.setLabelProvider(new NameableLabelProvider(
                "<'name'>  (<'type.name'>)", laViewer));
        laViewer.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                // Orders rows by ascending id, e.g. ids 7, 3, 5 show as 3, 5, 7.
                return new Integer(((LodgingAlternative) e1).getId())
                        .compareTo(((LodgingAlternative) e2).getId());
            }
        });
        laViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // An empty selection gives null and leaves the editor and selected as they were.
                LodgingAlternative la = (LodgingAlternative) ((IStructuredSelection) event
                        .getSelection()).getFirstElement();
                if (la != null) {
                    // selected must be set before the setText calls below, because each of them
                    // fires a modify listener that writes into selected. Set later, the previous
                    // alternative would receive the new one's values.
                    selected = la;
                    price.setEnabled(true);
                    residents.setEnabled(true);
                    full.setEnabled(true);
                    name.setEnabled(true);
                    type.getCombo().setEnabled(true);
                    name.setText(selected
                            .getName()
                            .get("name"));
                    // Shown as an int; the modify listener on price then writes that int back
                    // through setPrice.
                    price.setText((int) selected.getPrice() + "");
                    full.setSelection(selected.isFull());
                    residents.setText(selected.getMaxResidents() + "");
                    // Setting the combo selection fires its listener, which writes the same
                    // lodging type back into selected.
                    type.setSelection(new StructuredSelection(selected
                            .getLodgingType()));
                }
            }
        });
        laViewer.addCheckStateListener(new ICheckStateListener() {
            // here, checked means "not full", which is stored with the same
            // field, so we swap
            public void checkStateChanged(CheckStateChangedEvent event) {
                LodgingAlternative la = (LodgingAlternative) event.getElement();
                // A check means the alternative is not full. Each branch flips full only when the
                // check disagrees with it, and then notifies listener; an event that already
                // matches changes nothing.
                if (event.getChecked() && la.isFull()) { // was full
                    la.setFull(false);
                    listener.handleEvent(null);
                } else if (!event.getChecked() && !la.isFull()) {
                    la.setFull(true);
                    listener.handleEvent(null);
                }
            }
        });

        eg = createControl(ExpandableGroup.class, 0, true);
        eg.setText(T.T("Inställningar:"));
        InputGrid ig = eg.createBody(InputGrid.class, 0);
        name = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        name.setEnabled(false);
        name.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent arg0) {
                // Only a real change is stored and refreshed, so the setText in the selection
                // listener, which puts back the same name, causes no table refresh. The refresh
                // updates the row label, which shows the name.
                if (!selected.getName().get("name").equals(name.getText())) {
                    selected.setName(name.getText());
                    laViewer.refresh();
                }
            }
        });
        price = ig.createInputControl(T.T("Pris:"), Text.class, SWT.BORDER);
        price.addVerifyListener(new VerifyNumberListener());
        price.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent arg0) {
                String p = price.getText();
                // An emptied field counts as 0, so clearing the text stores price 0 instead of
                // passing an empty string to parseInt.
                if (p.equals("")) {
                    p += "0";
                }
                selected.setPrice(Integer.parseInt(p));
            }
        });
        price.setEnabled(false);

        residents = ig.createInputControl(T.T("Max. boende:"), Text.class,
                SWT.BORDER);
        residents.addVerifyListener(new VerifyNumberListener());
        residents.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent arg0) {
                String p = residents.getText();
                // As with price, an emptied field stores 0 max residents.
                if (p.equals("")) {
                    p += "0";
                }
                selected.setMaxResidents(Integer.parseInt(p));
            }
        });
        residents.setEnabled(false);

        full = ig.createInputControl("", Button.class, SWT.CHECK);
        full.setText(T.T("Fullt"));
        full.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                // Stores the box state directly as full, the same flag that the table's checks
                // show inverted.
                selected.setFull(full.getSelection());
            }
        });
        full.setEnabled(false);

        type = ig.createInputViewer(T.T("Typ:"), ComboViewer.class, SWT.READ_ONLY);
        type.setContentProvider(
                new EntityProvider<LodgingType>(LodgingType.class,
                        LodgingTypeImpl.SQLAll));
        type.setLabelProvider(new NameableLabelProvider("<'name'>", type));
        // A placeholder input so the viewer asks its provider for content; the provider was built
        // with LodgingTypeImpl.SQLAll.
        type.setInput(new Object());
        type.getCombo().setEnabled(false);
        type.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent arg0) {
                // lt is null on an empty selection and is stored as given.
                LodgingType lt = (LodgingType) ((IStructuredSelection) arg0
                        .getSelection()).getFirstElement();
                selected.setLodgingType(lt);
            }
        });
        // Leaves every editor control disabled until a row is selected, since their listeners
        // write into selected.
        price.setEnabled(false);
        residents.setEnabled(false);
        full.setEnabled(false);
        name.setEnabled(false);
        type.getCombo().setEnabled(false);
    }

    @Override
    public void init() {

        // Setting the input loads the alternatives; check states can only be set afterwards, once
        // the rows exist.
        laViewer.setInput(form.sh.getEdition());
        int c = laViewer.getTable().getItemCount();
        LodgingAlternative la;
        for (int i = 0; i < c; i++) {
            la = (LodgingAlternative) laViewer.getElementAt(i);
            // A row is checked when its alternative is not full, matching the check listener.
            laViewer.setChecked(la, !la.isFull());
        }
        ViewerHandler.select(laViewer);
    }

    @Override
    public String getLongDescription() {
        return T.T("Vilka boendealternativ ska finnas?\n ");
    }

    @Override
    public String getShortDescription() {
        return T.T("Vilka boendealternativ ska finnas?\n ");
    }
}
