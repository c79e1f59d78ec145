/*
 * Dialog for adding a conference to a local category: a numeric size field is checked on each
 * edit, preparation opens a LotTargetStagesDialog for the category, and runTask builds the
 * conference, sets its size and runs the stage dialog's task.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.ConferenceImpl;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyNumberListener;

public class CreateConferenceDialog extends ActionTitleAreaDialog {
	
	private LocalCategory category;
	private Text sizeField;
	private int size;
	private LotTargetStagesDialog dialog;

	public CreateConferenceDialog(LocalCategory category) {
		this.category = category;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		sizeField = grid.createInputControl(T.T("Storlek:"), Text.class, SWT.BORDER);
		sizeField.addVerifyListener(new VerifyNumberListener());
		sizeField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if(sizeField.getText().equals("")) {
					size = 0;
				}
				else {
					size = Integer.parseInt(sizeField.getText());
				}
				validate();
			}
		});

		getShell().setText(T.T("Skapa grupp"));
		setTitle(T.T("Skapa grupp"));
		setMessage(T.T("Skapa en ny grupp med valt namn och storlek"));
		return null;
	}
	
	/**
	 * Shared by the modify listener and init; sizes below 1 show an error and disable OK.
	 */
	public void validate() {
		// Valid?
		if(size < 1) {
			setErrorMessage(T.T("Gruppen måste minst ha storleken 1"));
			getButton(Window.OK).setEnabled(false);
		}
		else {
			setErrorMessage(null);
			getButton(Window.OK).setEnabled(true);
		}
	}

	@Override
	protected boolean doPrepare(int i) {
		if(i == 0) {
			dialog = new LotTargetStagesDialog(category);
			// The task goes ahead only when the stage dialog returns 0, JFace's Window.OK.
			return dialog.open() == 0;
		}
		return false;
	}

	@Override
	protected void init() {
		// size starts at 0, so this disables OK until a size is typed.
		validate();
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		// Three work units, one each after constructing the conference, setting its size and
		// running the stage task.
		pl.begin(T.T("Skapa grupp"), T.T("Skapa en ny grupp"), 3);
		// The new conference takes the category's id, stage, edition and sub-cup as its
		// construction arguments.
		Conference c = EntityFactory.construct(ConferenceImpl.class, category.getId(), 
				category.getStage(), category.getEdition(), category.getSubCup());
		pl.work(1);
		c.setSize(size);
		pl.work(1);
		dialog.getTask().run(pl);
		pl.work(1);
		pl.end(null);
	}
}
