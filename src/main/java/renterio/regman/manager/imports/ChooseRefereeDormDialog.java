/*
 * Asks which referee dorm room matches a piece of imported text. The constructor keeps the text
 * and the edition. createDialogArea expands each referee dorm of that edition into one entry per
 * room number, shows those entries in a read-only combo, and stores the selected RefereeDorm in
 * dorm. A pre-checked checkbox is mirrored into save. getDorm and shouldSave expose both fields
 * after the dialog has been opened.
 */
package renterio.regman.manager.imports;

import common.T;
import common.imports.ImportRefereeParserListener.RefereeDorm;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.lodging.iface.Dorms;
import modules.lodging.impl.DormsImpl;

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

public class ChooseRefereeDormDialog extends TitleAreaDialog {
	private String name;
	/**
	 * Starts true to agree with the checkbox, which is created checked.
	 */
	private boolean save = true;
	/**
	 * A dorm paired with a room index, as chosen in the combo. It stays null until a selection
	 * event arrives.
	 */
	private RefereeDorm dorm;
	/**
	 * Selects whose referee dorms are offered, through DormsImpl.getRefereeDorms.
	 */
	private Edition edition;
	
	public ChooseRefereeDormDialog(Shell shell, Edition edition, String name) {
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
		
		ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj rum:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// No label provider is set here, so the viewer keeps JFace's default label provider, which
		// shows each RefereeDorm using its toString.
		countries.setContentProvider(new ListContentProvider());
		
		// Registered before setInput, so selection changes made when the list is loaded or by
		// ViewerHandler.select also update dorm.
		countries.addSelectionChangedListener(new SelectionChangedListener<RefereeDorm>() {
			public void selectionChanged(RefereeDorm obj) {
				dorm = obj;
			}
		});
		
		// One entry per room number in each referee dorm
		List<RefereeDorm> dorms = new ArrayList<RefereeDorm>();
		// Room indices run from 1 up to and including getDorms(). For example, a Dorms whose
		// getDorms() is 3 yields (d,1), (d,2) and (d,3), while a count of 0 adds nothing for that
		// dorm.
		for ( Dorms d : DormsImpl.getRefereeDorms(edition) )
			for ( int index = 1; index <= d.getDorms(); index++ )
				dorms.add(new RefereeDorm(d, index));
		
		// If the edition has no referee dorms, or every count is 0, the combo is empty and dorm
		// stays null.
		countries.setInput(dorms);
		
		// Shows up to 30 rooms in the open drop-down before scrolling.
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Starts checked. Each click copies the current state into save.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj rum"));
		setTitle(T.T("Välj rum"));
		setMessage(T.T("Vilket rum motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter activates it. Cancel is a normal button whose label
		// goes through T.T.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	public boolean shouldSave() {
		return save;
	}
	
	/**
	 * Keeps the last selection even when the dialog is cancelled, since nothing resets it.
	 */
	public RefereeDorm getDorm() {
		return dorm;
	}
}
