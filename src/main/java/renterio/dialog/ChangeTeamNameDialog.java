/*
 * Lets the user rename the registration club behind a team. createDialogArea builds one text
 * field, init fills it from the club's current name, each edit re-validates the trimmed text and
 * sets the error message and OK button, and runTask writes the last trimmed text back to the club.
 * init writes to nameField, so it depends on createDialogArea having run first.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.RegistrationClub;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class ChangeTeamNameDialog extends ActionTitleAreaDialog {
	
	BaseTeam team;
	private String name;
	private Text nameField;
	
	public ChangeTeamNameDialog(BaseTeam team) {
		this.team = team;
	}
	
	@Override protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent,SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// name is refreshed on every edit rather than read on OK, so runTask writes
				// whatever the field held last.
				name = nameField.getText().trim();
				// Empty text blocks OK. A word, whitespace, then a word or digits, such as "Kalmar
				// 2", only raises a warning and keeps OK enabled.
				if(name.equals("")) {
					setErrorMessage(T.T("Du måste skriva in ett namn!"));
					getButton(Dialog.OK).setEnabled(false);
				} else if(name.matches("^\\w+\\s+(\\d+|\\w+|\\w+\\d+)$")) {
					setErrorMessage(T.T("Det är inte rekommenderat att skriva in ett eget suffix eftersom programmet genererar suffix automatiskt"));
					getButton(Dialog.OK).setEnabled(true);
				} else {
					setErrorMessage(null);
					getButton(Dialog.OK).setEnabled(true);
				}
			}
		});
		getShell().setText(T.T("Byt namn"));
		setTitle(T.T("Byt namn på lag"));
		setMessage(T.T("Byt namn på det valda laget"));
		return null;
	}
	/**
	 * Only the OK mode is accepted; any other mode, such as cancel, yields false.
	 */
	@Override protected boolean doPrepare(int mode) {
		if(mode == Dialog.OK)
			return true;
		else return false;		
	}
	protected void init() {
		// A team without a registration club leaves the field empty here, and runTask then changes
		// nothing.
		RegistrationClub c = team.getRegClub();
		if(c!=null)
			nameField.setText(c.getName().get("name"));
	}
	@Override protected void runTask(ProgressListener listener, int mode) {
		RegistrationClub c = team.getRegClub();
		if(c!=null)
			c.setName(name);
	}
}
