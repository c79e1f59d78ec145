/*
 * Shows a modal dialog that asks one question and returns the trimmed text the user typed.
 * openDialog builds and opens the dialog on the display thread through syncExec, and reads the
 * value only when open returns 0; otherwise it returns null. A modify listener keeps value in step
 * with the text field and disables OK while the trimmed text is empty.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class GeneralTextDialog extends ActionTitleAreaDialog {
	private String value;
	private Text textField;
	private String question; 

	
	public static String openDialog(final String question) {
		// A one-element array lets the anonymous Runnable store a result that this method reads
		// after syncExec returns.
		final String[] value = {null};
		Display.getDefault().syncExec(new Runnable() {			
			@Override
			public void run() {
				GeneralTextDialog gtd = new GeneralTextDialog(question);
				// Only a return code of 0 from open copies the value; any other code leaves
				// value[0] null.
				if(gtd.open()==0) {
					value[0] = gtd.getValue();
					
				}				
			}
		});

		return value[0];
	}
	
	public GeneralTextDialog(String question) {
		this.question = question;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		textField = grid.createInputControl(question, Text.class, SWT.BORDER);
		textField.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// value is only set by this listener, so if the text is never edited, getValue
				// returns null even after OK.
				value = textField.getText().trim();
				if(value.equals("")) {
					setErrorMessage(T.T("Du måste skriva in ett namn!"));
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					setErrorMessage(null);
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
				
		getShell().setText( question );
		setTitle( question );
		setMessage( question);
		
		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID)
			return true;
		return false;
	}

	@Override
	protected void init() {}

	@Override
	protected void runTask(ProgressListener pl, int buttonId) {}

	public String getValue() {
		return value;
	}
}
