/*
 * Shows an imported text beside a read-only combo of the edition's team types and a checkbox, and
 * keeps the user's answers in fields that outlive the dialog. The combo's and checkbox's listeners
 * copy each change into teamType and save. After open() returns, the caller reads getTeamType and
 * shouldSave. open() gives the pressed button's ID, which callers use to tell OK from Cancel.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.cup.iface.Edition;
import modules.regman.iface.TeamType;
import modules.regman.impl.TeamTypeImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 * Asks which of the edition's team types an imported text corresponds to.
 */
public class ChooseTeamTypeDialog extends TitleAreaDialog {
	/**
	 * Null until the combo's selection listener has reported a team type.
	 */
	private TeamType teamType;
	private Edition edition;
	private String name;
	/**
	 * Starts true to match the checkbox, which is checked at creation. A caller that never touches
	 * the box then reads the value the box shows.
	 */
	private boolean save = true;
	
	public ChooseTeamTypeDialog(Shell shell, Edition edition, String name) {
		super(shell);
		this.edition = edition;
		this.name = name;
	}

	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		// The read-only label holds the imported text that the user is mapping to a team type.
		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer teamTypeViewer = column.<ComboViewer>createInputViewer(T.T("Välj lagtyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		teamTypeViewer.setContentProvider(new CollectionContentProvider());
		teamTypeViewer.setLabelProvider(new NameableLabelProvider("<'name'>", teamTypeViewer));
		// Registered before setInput and the initial select, so selection events fired from then
		// on reach teamType.
		teamTypeViewer.addSelectionChangedListener(new SelectionChangedListener<TeamType>() {
			public void selectionChanged(TeamType obj) {
				teamType = obj;
			}
		});
		teamTypeViewer.setInput(TeamTypeImpl.getAll(edition));
		// Up to 30 team types are listed before the drop-down needs to scroll.
		teamTypeViewer.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(teamTypeViewer);
		

		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj lagtyp"));
		setTitle(T.T("Välj lagtyp"));
		setMessage(T.T("Vilken lagtyp motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID is 0 and CANCEL_ID is 1, so a caller testing open() > 0 treats Cancel as an abort.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Null when no team type was selected.
	 */
	public TeamType getTeamType() {
		return teamType;
	}
	
	/**
	 * False only if the user cleared the checkbox.
	 */
	public boolean shouldSave() {
		return save;
	}
}
