/*
 * Tells a logged-in user that no tournaments are tied to their login, and shows the user's email
 * from the shared Context in both the body and the button bar. JFace calls createDialogArea for
 * the message and the overridden createButtonBar for a custom bottom row. That row holds the login
 * label, a logout hyperlink and a close button. Both the link and the button end the dialog
 * through buttonPressed with CANCEL_ID, so open() returns the cancel code on either path. Logout
 * also marks the login file for deletion when the JVM exits.
 */
package renterio.main.dialog;

import static common.T.T;

import common.context.Context;

import modules.common.iface.User;
import modules.cup.iface.Cup;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class NoCupsDialog extends TitleAreaDialog {

	private Cup cup;

	/**
	 * The dialog is parented on the active shell of the current thread's display, so it must be
	 * built on the UI thread, where Display.getCurrent() is not null.
	 */
	public NoCupsDialog() {
		super(Display.getCurrent().getActiveShell());
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Loads the window icon from a file path resolved against the working directory, not from
		// the classpath.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Fills the width and grabs spare space both ways, so the message stays centered between
		// the two separators.
		final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);


		ColumnGrid col = new ColumnGrid(parent, 0);
		col.setLayoutData(data);

		{
		    final CLabel label = col.createControl(CLabel.class, 0, true);
		    // The user's email is passed to T with the template, so it appears in the translated
		    // message.
		    label.setText(T("Du har inga turneringar kopplade till din inloggning (X)", Context.getContext().getUser().getEmail()));
		}

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T("Ingen turnering"));
		setTitle(T("Ingen turnering"));
		setMessage(T("Du har ingen turnering"));

		return null;
	}

	@Override
    protected Control createButtonBar(Composite parent) {
		// Overriding createButtonBar replaces the standard bar completely, so
		// createButtonsForButtonBar is never used and no default OK or Cancel buttons appear.
		RowGrid rg = new RowGrid(parent, 0);
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		rg.setLayoutData(data);
		rg.setMarginTop(4);
		rg.setMarginBottom(4);

		{
    	    CLabel label = rg.createControl(CLabel.class, 0, false);
    		User user = Context.getContext().getUser();
    		String email = user.getEmail();
    	    label.setText(T("Du \u00e4r inloggad som X", email));
		}
		Hyperlink logout = rg.createControl(Hyperlink.class, 0, false);
		GUI.makeLinky(logout);
		// center on this line
		((GridData)logout.getLayoutData()).verticalIndent = 4;
        logout.setText(T("Logga ut"));
		// Empty label between the link and the close button, created with true where its
		// neighbours use false, so it takes the free width and pushes the button to the right.
		CLabel filler = rg.createControl(CLabel.class, 0, true);
		Button cancel = rg.createControl(Button.class, 0, false, 80);
		cancel.setText(T("Stäng av"));

        logout.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Deletion is only scheduled, for JVM exit, and only if the file exists at click
                // time, so the file is still present while the program keeps running.
                if (LoginFile.exists()) {
                    LoginFile.deleteOnExit();
                }

                // Ends the dialog with the same cancel code as the close button, so the return
                // value of open() does not show which one was used.
                buttonPressed(IDialogConstants.CANCEL_ID);
            }
        });

        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                NoCupsDialog.this.buttonPressed(IDialogConstants.CANCEL_ID);
            }
        });

		// The row grid is returned as the button bar control so the dialog lays it out below the
		// message area.
		return rg;
	}

	public Cup getCup() {
		return cup;
	}
}
