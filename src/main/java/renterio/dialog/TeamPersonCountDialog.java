/*
 * Asks for the number of people in one team through a spinner and keeps OK disabled until that
 * number is above zero. The spinner's selection listener copies the value into personCount and
 * re-runs validate, which also runs from init and doPrepare. No work runs in the task phase, so
 * the count is only collected and read through getPersonCount.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;

import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.util.GUI;

public class TeamPersonCountDialog extends ActionTitleAreaDialog {
	private int personCount;
	private TeamSubPostWrapper tspw;

	private String teamName;

	public TeamPersonCountDialog(TeamSubPostWrapper tspw) {
		super(null);

		this.tspw = tspw;
		// The label text is computed once here, from the wrapper's name and a format taken from
		// the current context's cup, so later renames are not shown.
		this.teamName = tspw.getName().format(Context.getContext().getCup().getFormats().format("<*'tspw_cat'*>"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setLayoutData(getBodyGridData());

		CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);

		GUI.setMedium(label);
		GUI.setBold(label);
		label.setText(teamName + ":");

		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		
		// The spinner allows 0 to 50, but validate accepts only 1 to 50; the starting value 0
		// therefore leaves OK disabled until the user raises it.
		final Spinner personCountText = ig.createInputControl(T.T("Personer:"), Spinner.class, SWT.BORDER);
		personCountText.setSelection(0);
		personCountText.setMinimum(0);
		personCountText.setMaximum(50);

		personCountText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The count is parsed from the spinner's text and not read with getSelection, so
				// personCount follows what the spinner displays.
				personCount = Util.toInt(personCountText.getText());
				validate();
			}
		});

		return null;
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		validate();
		// Only the OK button counts as ready; every other button id, Cancel included, gives false.
		return buttonId == OK;
	}

	/**
	 * Sets the error message and OK's enabled state from personCount, for example 0 gives the
	 * error and a disabled OK, and 3 clears it. This does nothing while the OK button does not
	 * exist yet.
	 */
	protected void validate() {
		Button ok = getButton(OK);

		if (ok != null) {
			if (personCount <= 0) {
				setErrorMessage(T.T("Du måste ange antalet personer i laget"));
				ok.setEnabled(false);
			} else {
				setErrorMessage(null);
				ok.setEnabled(true);
			}
		}
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Ange antal personer"));

		setTitle(T.T("Ange antal personer"));
		setMessage(T.T("Ange antal personer i X för att boka rätt deltagaravgifter", teamName));

		// Running validate here makes the dialog open with the error showing if OK already exists
		// at this point.
		validate();
	}

	public int getPersonCount() {
		return personCount;
	}

	@Override
	protected void runTask(ProgressListener progressListener, int buttonId) {
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
}
