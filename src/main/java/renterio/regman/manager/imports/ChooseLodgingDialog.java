/*
 * Asks which lodging of a given edition matches a piece of imported text. The constructor keeps
 * the text and the edition. createDialogArea loads the edition's lodgings into a read-only combo,
 * stores the selected Lodging in lodging and mirrors a pre-checked checkbox into save. getLodging
 * and shouldSave return those fields once the dialog has been opened.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.cup.iface.Edition;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.LodgingImpl;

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
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class ChooseLodgingDialog extends TitleAreaDialog {
	/**
	 * Set only by the combo's selection listener. It stays null until a Lodging is selected.
	 */
	private Lodging lodging;
	private String name;
	/**
	 * Initially true, matching the checkbox, which starts checked.
	 */
	private boolean save = true;
	/**
	 * Limits the choices to lodgings of this edition via LodgingImpl.getAllByEdition.
	 */
	private Edition edition;
	
	public ChooseLodgingDialog(Shell shell, Edition edition, String name) {
		super(shell);
		this.name = name;
		this.edition = edition;
	}
	
	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj boende:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		countries.setContentProvider(new ListContentProvider());
		// Lodgings are shown through NameableLabelProvider with the given pattern string and this
		// viewer.
		countries.setLabelProvider(new NameableLabelProvider("<'name'>", countries));
		
		// Registered before setInput, so selection changes triggered by loading the input or by
		// ViewerHandler.select also reach lodging.
		countries.addSelectionChangedListener(new SelectionChangedListener<Lodging>() {
			public void selectionChanged(Lodging obj) {
				lodging = obj;
			}
		});
		
		// If the edition has no lodgings, the combo is empty and lodging stays null.
		countries.setInput(LodgingImpl.getAllByEdition(edition));
		
		// Shows up to 30 rows in the drop-down before scrolling.
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Starts checked. The listener keeps save equal to the checkbox state after every click.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj boende"));
		setTitle(T.T("Välj boende"));
		setMessage(T.T("Vilket boende motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is created as the default button and Cancel as a normal one.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Not cleared by Cancel, so it keeps the last selection whichever button closed the dialog.
	 */
	public Lodging getLodging() {
		return lodging;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
