/*
 * Lets the user pick one of the cup Environment values from a read-only drop-down and hands it
 * back through getEnvironment. createDialogArea fills the combo with every Environment constant,
 * and the selection listener copies each pick into the env field. env stays null until a selection
 * event arrives and is kept even when cancel closes the dialog. The buttons are a plain OK and
 * cancel pair, handled by the inherited button logic.
 */
package renterio.main.dialog;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.Cup.Environment;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;

/**
 * This dialog allows user to choose an environment
 */

public class ChooseEnvironmentDialog extends TitleAreaDialog {
    private Cup.Environment env = null;

    /**
     * Display.getCurrent() is null off the SWT UI thread, so the dialog must be built on that
     * thread.
     */
    public ChooseEnvironmentDialog() {
        super(Display.getCurrent().getActiveShell());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Image image = new Image(Display.getDefault(), "cupman.ico");
        getShell().setImage(image);

        // Lunga spilplattor bak
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Lägg in label och combobox centrerade i ett grid med två kolumner.
        final GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
        InputGrid column = new InputGrid(parent, SWT.NONE);
        column.setLayoutData(data);

        // Environment viewer
        ComboViewer viewer = column.createInputViewer(T.T("Välj miljö:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The content provider takes the array returned by Environment.values() directly as input.
        viewer.setContentProvider( new ArrayContentProvider() );
        // The only place env is written; each change of selection overwrites the previous choice.
        viewer.addSelectionChangedListener(new SelectionChangedListener<Environment>() {
            public void selectionChanged(Environment object) {
                env = object;
            }
        });
        viewer.setInput( Environment.values() );
        // Shows up to 30 entries in the open drop-down before it needs to scroll.
        viewer.getCombo().setVisibleItemCount( 30 );
        ViewerHandler.select( viewer );

        // Lunga spilplattor fram
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(T.T("Välj miljö"));
        setTitle(T.T("Välj miljö"));
        setMessage(T.T("Vilken miljö skall du använda?"));

        return null;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
    }

    public Environment getEnvironment() {
        return env;
    }
}
