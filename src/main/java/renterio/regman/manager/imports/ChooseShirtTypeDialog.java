/*
 * Shows the imported text as a label, a read-only combo of every ShirtTypes value and a checkbox.
 * The combo listener stores the chosen type in shirtType and the checkbox listener stores its
 * state in save. The caller reads getShirtType and shouldSave once the dialog has closed.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.cup.impl.ClubUtils;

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
import renterio.providers.content.ArrayContentProvider;

/**
 * Asks which shirt type an imported text corresponds to. The choice and the remember flag are read
 * back after the dialog closes.
 */
public class ChooseShirtTypeDialog extends TitleAreaDialog {
	/**
	 * Stays null until the combo reports a selection, so getShirtType can return null.
	 */
	private ClubUtils.ShirtTypes shirtType;
	private String name;
	/**
	 * Starts true to match the checkbox, which is checked from the start.
	 */
	private boolean save = true;
	
	public ChooseShirtTypeDialog(Shell shell, String name) {
		super(shell);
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

		// The text under question is shown in a label the user cannot edit.
		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer shirtTypeViewer = column.<ComboViewer>createInputViewer(T.T("Välj tröjtyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// No label provider is set, so the viewer's default LabelProvider shows each value's
		// toString.
		shirtTypeViewer.setContentProvider(new ArrayContentProvider());
		// The listener is added before the input and the select call below, so a selection those
		// steps cause can reach shirtType.
		shirtTypeViewer.addSelectionChangedListener(new SelectionChangedListener<ClubUtils.ShirtTypes>() {
			public void selectionChanged(ClubUtils.ShirtTypes obj) {
				shirtType = obj;
			}
		});
		// The shirt types appear in the order of the enum's values().
		shirtTypeViewer.setInput(ClubUtils.ShirtTypes.values());
		// Up to 30 types show in the drop-down before it scrolls.
		shirtTypeViewer.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(shirtTypeViewer);
		

		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Checked by default, in step with save starting true.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj tröjtyp"));
		setTitle(T.T("Välj tröjtyp"));
		setMessage(T.T("Vilken tröjtyp motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter presses it.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	public ClubUtils.ShirtTypes getShirtType() {
		return shirtType;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
