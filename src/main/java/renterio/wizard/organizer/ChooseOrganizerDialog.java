/*
 * Modal dialog that lets the user pick an existing organizer from a combo or create a new one with
 * NewOrganizerWizard. The static run method opens the dialog and returns the chosen organizer on
 * OK, or null otherwise. Both paths store the choice in the organizer field, and validate enables
 * the OK button only while that field is set. The combo's input is loaded in create, after the
 * widgets exist.
 */
package renterio.wizard.organizer;

import common.T;

import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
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
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class ChooseOrganizerDialog extends TitleAreaDialog {

	/**
	 * Stays null until the user selects or creates an organizer. validate and getOrganizer both
	 * read it.
	 */
	private Organizer organizer;
	private ComboViewer organizerViewer;

	public static Organizer run(Shell shell) {
		ChooseOrganizerDialog c = new ChooseOrganizerDialog(shell);
		if(c.open() == Window.OK)
			return c.getOrganizer();
		return null;
	}
	
	private ChooseOrganizerDialog(Shell shell) {
		super(shell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData data;
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		organizerViewer = column.createInputViewer(T.T("Välj arrangör:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		organizerViewer.setContentProvider(new ListContentProvider());
		organizerViewer.setLabelProvider(new NameableLabelProvider("<'name'> (<'orgNumber'>) - <'nation.name'>", organizerViewer));
		organizerViewer.addSelectionChangedListener(new SelectionChangedListener<Organizer>() {
			public void selectionChanged(Organizer object) {
				organizer = object;
				validate();
			}
		});
		// Shows up to 30 rows in the drop-down before it scrolls. create sets this again after it
		// loads the input.
		organizerViewer.getCombo().setVisibleItemCount(30);
		
		column.createInputControl("", CLabel.class, 0).setText(T.T("eller"));

		Button createOrganizerButton = column.createInputControl(T.T("Skapa ny arrangör:"), Button.class, 0);
		createOrganizerButton.setText(T.T("Skapa ny arrangör"));
		createOrganizerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new organizer is only added to the list after the nested wizard finishes with
				// OK. The list is then reloaded from all organizers so the new entity is in the
				// input before it is selected. organizer is also assigned directly, and validate
				// runs whether or not anything was created.
				Organizer o = NewOrganizerWizard.run();
				if(o != null) {
					organizerViewer.setInput(OrganizerImpl.getAll.getEntities(Organizer.class));
					organizerViewer.refresh();
					organizerViewer.setSelection(new StructuredSelection(o));
					organizer = o;
				}
				validate();
			}
		});
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// set the dialog title and message
		getShell().setText(T.T("Välj arrangör"));
		setTitle(T.T("Välj arrangör"));
		setMessage(T.T("Välj arrangör"));

		return null;
	}
	
	@Override
	public final void create() {
		// super.create builds the dialog area and the button bar, so loading the input and calling
		// validate, which uses getButton, must come after it.
		super.create();

		organizerViewer.setInput(OrganizerImpl.getAll.getEntities(Organizer.class));
		organizerViewer.getCombo().setVisibleItemCount(30);
		validate();
	}
	
	protected void validate() {
		// Button id 0 is IDialogConstants.OK_ID, so this enables OK exactly when an organizer is
		// chosen.
		getButton(0).setEnabled(organizer != null);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, "OK", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"),
				false);
	}

	public Organizer getOrganizer() {
		return organizer;
	}

}
