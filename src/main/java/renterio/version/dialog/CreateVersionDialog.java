/*
 * Shows a dialog that asks for a version name and, when its task runs, builds a VersionImpl entity
 * from that name through EntityFactory. The caller must pass the starting name to init(String)
 * before the dialog area is built. Each edit to the field trims its text into name and calls
 * validate, which keeps OK disabled while the name is empty.
 */
package renterio.version.dialog;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.common.impl.VersionImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class CreateVersionDialog extends ActionTitleAreaDialog {

	private String name;
	private Text nameField;

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid inputGrid = new InputGrid(parent, SWT.NONE);
		inputGrid.setLayoutData(getBodyGridData());

		nameField = inputGrid.createInputControl(T.T("Namn:"),
				Text.class, SWT.BORDER);
		// Text.setText rejects null, so init(String) must have set a non-null name before the area
		// is created.
		nameField.setText(name);
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The name is trimmed, so a name of only spaces counts as empty and blocks OK.
				name = nameField.getText().trim();
				validate();
			}
		});

		getShell().setText(T.T("Skapa version"));
		setTitle(T.T("Skapa version"));
		setMessage(T.T("Skapa en ny version med valt namn"));
		return null;
	}

	@Override
	protected void init() {
	}

	/**
	 * Needs the OK button to exist and name to be non-null.
	 */
	public void validate() {
		if (name.equals("")) {
			setErrorMessage(T.T("Versionen har inget namn!"));
			getButton(OK).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(OK).setEnabled(true);
		}
	}

	@Override
	protected boolean doPrepare(int index) {
		// Only step 0 is prepared; every other index is refused.
		if (index == 0)
			return true;
		return false;
	}

	public void init(String name) {
		this.name = name;
	}

	@Override
	protected void runTask(ProgressListener listener, int id) {
		// Uses the trimmed name as it stood when OK was pressed.
		EntityFactory.construct(VersionImpl.class, name);
	}

}
