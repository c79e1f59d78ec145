/*
 * Collects a name, a group size and a number of advancing teams, and on confirmation creates a
 * qualification group in the category. Each field's modify listener stores its value and reruns
 * validate, which enables button 0 only when the size is at least 2 and the name is not empty.
 * runTask then constructs a Conference for the category's stage, edition and sub-cup, plus one
 * PseudoTeam for each place that advances.
 */
package renterio.cup.playoff.dialogs;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoTeam;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.PseudoTeamImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class CreateQualificationGroupDialog extends ActionTitleAreaDialog {

	private LocalCategory category;
	private Text nameField;
	private Spinner sizeField;
	private Spinner winnersField;
	private int size;
	private int winners;
	/**
	 * This default matches the field's initial text, so name and field agree before the user
	 * types.
	 */
	private String name = T.T("Kvalgrupp");

	public CreateQualificationGroupDialog(LocalCategory category) {
		this.category = category;
	}

	@Override
	protected Control createDialogArea (Composite parent) {

		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn på grupper:"), Text.class, SWT.BORDER);
		nameField.setText(T.T("Kvalgrupp"));
		nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				name = nameField.getText();
				validate();
			}
		});

		sizeField = grid.createInputControl(T.T("Storlek på gruppen:"), Spinner.class, SWT.BORDER);
		sizeField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// An emptied spinner counts as 0, which validate rejects as too small; the check
				// also keeps parseInt away from an empty string.
				if (sizeField.getText().equals(""))
					size = 0;
				else size = Integer.parseInt(sizeField.getText());
				validate();
			}
		});

		winnersField = grid.createInputControl(T.T("Antal lag som går vidare:"), Spinner.class, SWT.BORDER);
		winnersField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				if (winnersField.getText().equals(""))
					winners = 0;
				else winners = Integer.parseInt(winnersField.getText());
				validate();
			}
		});

		getShell().setText(T.T("Skapa kvalgrupp"));
		setTitle(T.T("Skapa en ny kvalgrupp"));
		setMessage(T.T("Skapa en ny kvalgrupp i en viss storlek\noch välj hur många lag som skall gå vidare från den"));
		return null;
	}

	public void validate() {
		// The size check comes first, so when the size is below 2 and the name is also empty, only
		// the size error is shown.
		if (size<2) {
			setErrorMessage(T.T("Gruppen måste minst ha storleken 2"));
			// Button 0 is also the only index doPrepare accepts, so disabling it blocks creation
			// while the input is invalid.
			getButton(0).setEnabled(false);
		}
		else if (name.isEmpty()) {
			setErrorMessage(T.T("Gruppen måste ha ett namn"));
			getButton(0).setEnabled(false);
		}
		else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}
	}

	@Override
	protected boolean doPrepare(int index) {
		switch (index) {
		case 0:  return true;
		default: return false;
		}
	}

	@Override
	protected void init() {
		nameField.setFocus();
		// Selects the whole default name so that typing replaces it.
		nameField.setSelection(0,nameField.getText().length());
		validate();
	}

	@Override
	protected void runTask(ProgressListener progress, int index) {
		progress.begin(T.T("Skapa grupp"), T.T("Skapa en ny grupp"), 3);

		// The conference takes the category id, stage, edition and sub-cup; its size and name are
		// set afterwards from the dialog's fields.
		Conference c = EntityFactory.construct(ConferenceImpl.class, category.getId(), category.getStage(),category.getEdition(), category.getSubCup());
		progress.work(1);

		c.setSize(size);
		c.setName(name);
		progress.work(1);

		// One placeholder team per place that advances from the group
		for (int j=0; j<winners; j++) {
			// Places are numbered from 1, so winners = 2 creates pseudo teams for places 1 and 2
			// of this group, each then tied to the category's stage.
			PseudoTeam pteam = EntityFactory.construct	(PseudoTeamImpl.class,c,j+1,category,category.getEdition(), category.getSubCup());
			pteam.setStage(category.getStage());
		}

		progress.end(null);
	}
}
