/*
 * Confirmation dialog with Yes and No buttons and a don't-ask-again checkbox. Yes unschedules the
 * component's schedule entity, the same operation as the move-back dialog but under its own
 * preference key and texts.
 */
package renterio.schedulenew.component.dialog;

import common.ProgressListener;
import common.T;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.schedulenew.component.ScheduleComponent;

public class RemoveDialog 
	extends CheckableTitleAreaDialog {

	private ScheduleComponent component;
	
	public RemoveDialog(ScheduleComponent component) {
		super ("dialog.scheduleEntity.removeSingle","Fråga inte i framtiden");
		
		this.component = component;
	}
	
	@Override
	protected boolean doPrepare(int buttonId) {
		switch (buttonId) {
			case IDialogConstants.YES_ID: 
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Ta bort schemalagd aktivitet"));
		setTitle(T.T("Ta bort schemalagd aktivitet"));
		setMessage(T.T("Vill du verkligen ta bort den schemalagda aktiviteten?"));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);
	}

	@Override
	protected void runTask(ProgressListener progress, int buttonId) {
		component.getScheduleEntity().unschedule();
	}
}
