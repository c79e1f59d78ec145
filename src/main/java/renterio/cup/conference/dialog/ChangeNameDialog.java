/*
 * Dialog for renaming a conference: the text field is checked on each edit, the trimmed text is
 * kept in name, and runTask writes it to the conference. The field starts from the conference's
 * current name formatted with 'name'.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.Conference;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class ChangeNameDialog extends ActionTitleAreaDialog {
	
	private Conference conference;
	private Text nameField;
	private String name;
	
	public ChangeNameDialog(Conference conference) {
		this.conference = conference;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Trimming means a field holding only spaces counts as empty and disables OK.
				name = nameField.getText().trim();
				// Valid?
				if(name.equals("")) {
					setErrorMessage(T.T("Gruppen har inget namn!"));
					getButton(Window.OK).setEnabled(false);
				}
				else if(name.matches("^\\w+\\s+(\\d+|\\w+|\\w+\\d+)$")) {
					setErrorMessage(T.T("Det är inte rekommenderat att skriva en siffra efter namnet," +
							" då programmet hanterar detta automatiskt"));
					getButton(Window.OK).setEnabled(true);
				}
				else {
					setErrorMessage(null);
					getButton(Window.OK).setEnabled(true);
				}
			}
		});

		getShell().setText(T.T("Ändra namn"));
		setTitle(T.T("Ändra gruppnamn"));
		setMessage(T.T("Ändra namnet på gruppen"));
		return null;
	}
	
	

	@Override
	protected boolean doPrepare(int i) {
		// Only step 0 proceeds, with no extra preparation.
		if(i == 0) {
			return true;
		}
		return false;
	}
	
	

	@Override
	protected void init() {
		// Setting the text fires the modify listener, so name is filled and checked before the
		// user types anything.
		nameField.setText(conference.getName().format("<'name'>"));
	}



	@Override
	protected void runTask(ProgressListener pl, int i) {
		conference.setName(name);
	}

}
