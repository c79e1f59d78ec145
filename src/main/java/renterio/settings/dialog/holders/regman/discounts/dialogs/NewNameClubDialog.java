/*
 * Collects a club name and a nation in a small title-area dialog and keeps both in fields that
 * callers read with getName and getNation once the dialog has closed. The text field's modify
 * listener and the combo's selection listener copy each user edit straight into those fields. The
 * nation field starts as the value from NationImpl.getSweden(), and setDefaultNation replaces it.
 * That preset is handed to ViewerHandler.select while the dialog area is built, so it has to be
 * set before the dialog is opened to change the initial combo selection.
 */
package renterio.settings.dialog.holders.regman.discounts.dialogs;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class NewNameClubDialog extends TitleAreaDialog {

    /**
     * Stays null until the user first edits the name field, then follows every modification;
     * nothing here resets it when the dialog is cancelled.
     */
    private String name;
    /**
     * The preset nation; overwritten by setDefaultNation and by each combo selection, and returned
     * unchanged by getNation if the user never touches the combo.
     */
    private Nation nation = NationImpl.getSweden();

    public NewNameClubDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Image im = new Image(Display.getDefault(), "cupman.ico");
        getShell().setImage(im);

        Label l = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
        InputGrid column = new InputGrid(parent, 0);
        column.setLayoutData(gd);

        // Final so the anonymous listener can read the widget's current text on each keystroke.
        final Text nameText = column.createInputControl(common.T.T("Klubbens namn:"), Text.class, SWT.BORDER);
        nameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                name = nameText.getText();
            }
        });

        ComboViewer viewer = column.createInputViewer(common.T.T("Välj land:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        viewer.setContentProvider(new ListContentProvider());
        viewer.setLabelProvider(new NameableLabelProvider("<'name'>", viewer));

        // Each selection overwrites the nation field, so getNation reflects the last entry the
        // user picked.
        viewer.addSelectionChangedListener(new SelectionChangedListener<Nation>() {
            @Override
            public void selectionChanged(Nation object) {
                nation = object;
            }
        });

        // The combo lists every Nation entity; 30 visible items lets a long list drop down without
        // scrolling as soon.
        viewer.setInput(NationImpl.getAll.getEntities(Nation.class));
        viewer.getCombo().setVisibleItemCount(30);

        // Runs after setInput because a JFace viewer can only select an element that its input
        // already contains.
        ViewerHandler.select(viewer, nation);

        l = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(common.T.T("Ny klubb"));
        setTitle(common.T.T("Ny klubb"));
        setMessage(common.T.T("Ange namn och land"));

        return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so pressing Enter closes the dialog with OK.
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, common.T.T("Avbryt"), false);
    }

    public Nation getNation() {
        return nation;
    }

    public String getName() {
        return name;
    }

    /**
     * Only affects the initial selection when called before the dialog area is created; later it
     * just changes what getNation returns until the next selection.
     */
    public void setDefaultNation(Nation n) {
        this.nation = n;
    }
}
