/*
 * Confirmation dialog with Yes and No buttons and a don't-ask-again checkbox. Yes lets the base
 * dialog run the task, which unschedules the component's schedule entity.
 */
package renterio.schedulenew.component.dialog;

import common.ProgressListener;
import common.T;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.schedulenew.component.ScheduleComponent;

public class MoveBackDialog 
	extends CheckableTitleAreaDialog {

	private ScheduleComponent component;
	
	public MoveBackDialog (ScheduleComponent component) {
		// The first argument is the preference key under which the checkbox choice is stored by
		// the base class.
		super ("dialog.schedule.moveBack", "Fråga inte i framtiden");
		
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
		getShell().setText(T.T("Flytta tillbaka match till runda"));
		setTitle(T.T("Flytta tillbaka match till runda"));
		setMessage(T.T("Vill du verkligen flytta tillbaka matchen till dess runda?"));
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
