/*
 * Collects a replacement password for the logged-in user, typed twice into masked fields, and
 * saves it through the user cup manager when OK is pressed with matching entries. createDialogArea
 * builds the two fields and createButtonsForButtonBar adds OK and a skip button. buttonPressed
 * checks that the two entries match, stores the password, records that the user has received one,
 * and closes the dialog. getPassword then returns the accepted text, or null if the dialog was
 * skipped.
 */
package renterio.main.dialog;

import common.T;
import common.context.Context;

import modules.common.iface.User;
import modules.cup.usercup.UserCupManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

/**
 * Dialog which asks for a new password.
 * 
 */
public class ChangePasswordDialog extends TitleAreaDialog {
    private Text password1;
    private Text password2;
    /**
     * Set only after an accepted OK; it stays null when the skip button closes the dialog.
     */
    private String password;

    public ChangePasswordDialog(Shell shell) {
        super(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Image image = new Image(Display.getDefault(), "cupman.ico");
        getShell().setImage(image);

        // Lunga spilplattor bak
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Lägg in labels och textfält centrerade i ett grid med två
        // kolumner.
        final GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
        InputGrid column = new InputGrid(parent, SWT.NONE);
        column.setLayoutData(data);

        password1 = column.createInputControl(T.T("Nytt lösenord:"), Text.class, SWT.BORDER | SWT.PASSWORD);
        password2 = column.createInputControl(T.T("Upprepa:"), Text.class, SWT.BORDER | SWT.PASSWORD);

        // Lunga spilplattor fram
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(T.T("CupManager - Nytt lösenord"));
        setTitle(T.T("Eget lösenord?"));
        setMessage(T.T("Vill du använda ett eget lösenord istället för det automatiskt genererade?\nSkriv in det nya lösenordet två gånger och tryck på OK"));

        return null;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, T.T("Hoppa över"), false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // The comparison is exact, so "abc" and "abc " differ; on a mismatch the error is
            // shown and return keeps the dialog open by skipping okPressed. Two empty fields are
            // equal and pass.
            if (!password1.getText().equals(password2.getText())) {
                setErrorMessage(T.T("Lösenorden är inte lika!"));
                return;
            }
            // Set password!
            password = password1.getText();
            // The password goes to the user held in the global context, not to a user handed to
            // the dialog.
            User user = Context.getContext().getUser();
            UserCupManager.me().setUserPassword(user, password);
            // Runs after the password has been set, so the user is only marked as having received
            // a password once one is stored.
            UserCupManager.me().setUserHasReceivedPassword(user);
            
            setReturnCode(IDialogConstants.OK_ID);
            okPressed();
        } else {
            // Any other id, including the skip button's CANCEL_ID, closes with a cancel return
            // code and saves nothing.
            setReturnCode(IDialogConstants.CANCEL_ID);
            close();
        }
    }

    public String getPassword() {
        return password;
    }
}
