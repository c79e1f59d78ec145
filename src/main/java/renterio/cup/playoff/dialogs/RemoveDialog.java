/*
 * Asks, with Yes and No buttons, whether to clear a playoff ladder, and removes the playoff when
 * Yes is confirmed. The constructor passes a settings key and a "don't ask again" label to the
 * checkable base dialog, and keeps only the playoff, not the category.
 */
package renterio.cup.playoff.dialogs;

import common.ProgressListener;
import common.T;

import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;

public class RemoveDialog extends CheckableTitleAreaDialog {

	private Playoff playoff;

	public RemoveDialog(LocalCategory category, Playoff playoff) {
		super("dialog.playoff.removeSingle",T.T("Fråga inte igen"));
		this.playoff = playoff;
	}

	@Override
	protected boolean doPrepare(int index) {
		switch (index) {
		// Only the Yes button lets the task run; any other button id is refused.
		case IDialogConstants.YES_ID: return true;
		default: return false;
		}
	}

	@Override
	protected void init() {
		// Keeps the current width but fixes the height at 150 pixels.
		getShell().setSize(getShell().getSize().x, 150);
		getShell().setText(T.T("Rensa slutspelsträd"));
		setTitle(String.format(T.T("Ta bort slutspelsträdet?")));
		setMessage(T.T("Är du säker på att du vill rensa slutspelsträdet?\nAlla schemalagda matcher kommer att tas bort!"));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);
	}

	@Override
	protected void runTask(ProgressListener progress, int workAmount) {
		playoff.remove();
	}
}
