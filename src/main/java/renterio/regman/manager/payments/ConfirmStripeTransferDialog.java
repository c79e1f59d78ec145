/*
 * Shows a read-only summary of a payout that has just been made, filling its two fields from the
 * CreateStripeTransferDialog passed to the constructor. The dialog only confirms: doPrepare
 * accepts only the OK button, init disposes the Cancel button, and runTask does nothing.
 */
package renterio.regman.manager.payments;

import common.ProgressListener;
import common.T;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class ConfirmStripeTransferDialog extends ActionTitleAreaDialog {


	private CreateStripeTransferDialog dialog;

	public ConfirmStripeTransferDialog(CreateStripeTransferDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		Text sum = ig.createInputControl(T.T("Överfört summa:"), Text.class,
				SWT.BORDER | SWT.READ_ONLY);
		// Both values are read from the create dialog while this area is built, so that dialog's
		// task must already have run and set its selected account.
		sum.setText(dialog.getAmount());

		Text account = ig.createInputControl(T.T("Till konto:"), Text.class,
				SWT.BORDER | SWT.READ_ONLY);
		account.setText(dialog.getAccountNr());

		getShell().setText(T.T("Ny utbetalning genomförd"));
		setTitle(T.T("Ny utbetalning genomförd"));
		setMessage(T.T("En ny utbetaling har nu gjort til kontot du valt.\n Tänk på att det kan ta några dagarna innan pengarna når ert konto"));

		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		if(buttonId == IDialogConstants.OK_ID)
			return true;
		return false;
	}

	@Override
	protected void init() {
		// With Cancel disposed, OK is left as the only button that closes the dialog.
		getButton(IDialogConstants.CANCEL_ID).dispose();
	}

	@Override
	protected void runTask(ProgressListener progressListener, int task) {
	}

}
