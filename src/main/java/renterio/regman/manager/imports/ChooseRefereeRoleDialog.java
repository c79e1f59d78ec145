/*
 * Shows the imported text as a label, a read-only combo of every RefereeRole and a checkbox. The
 * combo listener stores the chosen role in role and the checkbox listener stores its state in
 * save. The caller reads getRole and shouldSave once the dialog has closed.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.regman.iface.LocalRefereeForm;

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
import renterio.providers.label.StandardLabelProvider;

/**
 * Asks which referee role an imported text corresponds to.
 */
public class ChooseRefereeRoleDialog extends TitleAreaDialog {
	/**
	 * Stays null until the combo reports a selection, so getRole can return null.
	 */
	private LocalRefereeForm.RefereeRole role;
	private String name;
	/**
	 * Starts true to match the checkbox, which is checked from the start.
	 */
	private boolean save = true;
	
	public ChooseRefereeRoleDialog(Shell shell, String name) {
		super(shell);
		this.name = name;
	}

	protected Control createDialogArea(Composite parent) {
		// The icon is loaded from a file named cupman.ico, resolved against the working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		// The text under question is shown in a label the user cannot edit.
		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer roleViewer = column.<ComboViewer>createInputViewer(T.T("Välj roll:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		roleViewer.setContentProvider(new ArrayContentProvider());
		roleViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((LocalRefereeForm.RefereeRole) element).human();
			}
		});
		// The listener is added before the input and the select call below, so a selection those
		// steps cause can reach role.
		roleViewer.addSelectionChangedListener(new SelectionChangedListener<LocalRefereeForm.RefereeRole>() {
			public void selectionChanged(LocalRefereeForm.RefereeRole obj) {
				role = obj;
			}
		});
		// The roles appear in the order of the enum's values().
		roleViewer.setInput(LocalRefereeForm.RefereeRole.values());
		// Up to 30 roles show in the drop-down before it scrolls.
		roleViewer.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(roleViewer);
		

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
		
		getShell().setText(T.T("Välj roll"));
		setTitle(T.T("Välj roll"));
		setMessage(T.T("Vilken domarroll motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter presses it.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	public LocalRefereeForm.RefereeRole getRole() {
		return role;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
