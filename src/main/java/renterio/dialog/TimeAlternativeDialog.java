/*
 * Shows a TimeArenaControl between two separators so the user can choose weekly times and pitches
 * for scheduling, with a single button whose id is 0. setSelectionHandler must be called before
 * the dialog area is built, because createDialogArea passes the handler to the control and calls
 * methods on it.
 */
package renterio.dialog;

import common.T;

import modules.cup.iface.RuleTemplate;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.SelectionHandler;
import renterio.wizard.beginlot.time.TimeArenaControl;

public class TimeAlternativeDialog extends TitleAreaDialog {
	private SelectionHandler sh;
	private TimeArenaControl tac;

	public TimeAlternativeDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The icon is loaded from a path relative to the working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_END);

		tac = new TimeArenaControl(parent, SWT.NONE);
		tac.setLayoutData(data);
		// The arena size passed to the control comes from the rule template of whichever local
		// category the handler returns at random, so every category is expected to share the same
		// arenaSize setting.
		tac.setSelectionHandler(sh, sh.getRandomLocalCategory().getRuleTemplate().getRuleSetting(RuleTemplate.Settings.arenaSize).getInt());

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Veckotider"));

		setTitle(T.T("Välj veckotider && planer"));
		setMessage(T.T("Välj till vilka veckotider och planer det skall schemaläggas matcher"));

		return null;
	}

	/**
	 * Must be called before open, because createDialogArea dereferences sh.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 0, T.T("Klar"), true);
	}
}
