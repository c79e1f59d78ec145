/*
 * Edits the sender name and email of one mail. The constructor copies the mail's current values,
 * each text field's modify listener keeps its copy up to date, and runTask writes both back to the
 * mail only when the task runs. The mail is untouched if the dialog never reaches runTask.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.common.iface.messages.Mail;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class ChangeMailInfoDialog extends ActionTitleAreaDialog {

	Mail mail;
	private String name;
	private String email;

	public ChangeMailInfoDialog(Mail mail) {
		this.mail = mail;

		// Copied here so the fields can be filled in createDialogArea and the mail keeps its
		// values until runTask.
		name = mail.getSenderName();
		email = mail.getSenderEmail();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		final Text nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.setText(name);
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Only the stored copy is trimmed; the field still shows any spaces typed.
				name = nameField.getText().trim();
			}
		});

		final Text emailField = grid.createInputControl(T.T("Epost:"), Text.class, SWT.BORDER);
		emailField.setText(email);
		emailField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				email = emailField.getText().trim();
			}
		});

		getShell().setText(T.T("Byt avsändare"));
		setTitle(T.T("Byt avsändare "));
		setMessage(T.T("Byt avsändare på det valda mailet"));
		// No control is returned; the grid is attached straight to parent.
		return null;
	}

	@Override
	protected boolean doPrepare(int step) {
		// Step 0 is the only step that returns true.
		if (step == 0)
			return true;
		return false;
	}

	@Override
	protected void init() {
	}

	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		mail.setSenderName(name);
		mail.setSenderEmail(email);
	}

}
