/*
 * Dialog for moving a conference to a new rank: each edit parses the field's trimmed text into
 * rank, and runTask passes it to moveToRank. The field opens on the conference's current rank.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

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

public class ChangeRankDialog extends ActionTitleAreaDialog {
	
	private Conference conference;
	private Text rankField;
	private int rank;
	
	public ChangeRankDialog(Conference conference) {
		this.conference = conference;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		rankField = grid.createInputControl(T.T("Name:"), Text.class, SWT.BORDER);
		rankField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				String _rank = rankField.getText().trim();
				// Any text that Util.toInt turns into 0 disables OK, so rank 0 is never submitted;
				// every other value, negatives included, is accepted.
				rank = Util.toInt(_rank);
				// Valid?
				if(rank == 0) {
					setErrorMessage(T.T("Du måste ha en giltig rank på gruppen"));
					getButton(Window.OK).setEnabled(false);
				}
				else {
					setErrorMessage(null);
					getButton(Window.OK).setEnabled(true);
				}
			}
		});


		getShell().setText(T.T("Ändra rank på grupp"));
		setTitle(T.T("Ändra rank på grupp"));
		setMessage(T.T("Ändra rank på gruppen du valt.\n") + 
				T.T("Alla andra grupper kommer få sin rank anpassad vid behov."));
		return null;
	}
	
	

	@Override
	protected boolean doPrepare(int i) {
		if(i == 0) {
			return true;
		}
		return false;
	}
	
	

	@Override
	protected void init() {
		// Prefixing an empty string turns the int rank into text; setting it fires the modify
		// listener, which fills rank.
		rankField.setText("" + conference.rank());
	}



	@Override
	protected void runTask(ProgressListener pl, int i) {
		// rank holds the last value read by the modify listener.
		conference.moveToRank(rank);
	}

}
