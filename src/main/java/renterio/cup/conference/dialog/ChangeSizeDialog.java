/*
 * Dialog for changing a conference's size: the numeric field sets size on each edit, preparation
 * opens a LotTargetStagesDialog for the conference's local category, and runTask applies the size
 * and then runs that dialog's task with the same progress listener.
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
import renterio.verifiers.VerifyNumberListener;

public class ChangeSizeDialog extends ActionTitleAreaDialog {
	
	Conference conference;
	private Text sizeField;
	private int size;
	private LotTargetStagesDialog dialog;
	
	public ChangeSizeDialog(Conference conference) {
		this.conference = conference;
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
				// An empty field maps to 0, which the check below rejects, so OK stays disabled
				// until a size of at least 1 is typed.
				if(sizeField.getText().equals("")) {
					size = 0;
				}
				else {
					size = Integer.parseInt(sizeField.getText());
				}
				// Valid?
				if(size < 1) {
					setErrorMessage(T.T("Skriv en storlek som är minst 1"));
					getButton(Window.OK).setEnabled(false);
				}
				else {
					setErrorMessage(null);
					getButton(Window.OK).setEnabled(true);
				}
			}
		});

		getShell().setText(T.T("Ändra storlek"));
		setTitle(T.T("Ändra gruppstorlek"));
		setMessage(T.T("Ändra storlek på följande grupper"));
		return null;
	}
	
	

	@Override
	protected boolean doPrepare(int i) {
		if(i == 0) {
			dialog = new LotTargetStagesDialog(conference.getLocalCategory());
			// Window.OK is 0 in JFace, so the run goes on only when the stage dialog is confirmed.
			return dialog.open() == 0;
		}
		return false;
	}
	
	

	@Override
	protected void init() {
		// Prefills the first size from the category's rule template; that list must hold at least
		// one entry.
		sizeField.setText(conference.getLocalCategory().getRuleTemplate().getConferenceSizes().get(0).toString());
	}



	@Override
	protected void runTask(ProgressListener pl, int i) {
		conference.setSize(size);
		// dialog is assigned only in doPrepare(0), so this needs that step to have run first.
		dialog.getTask().run(pl);
	}

}
