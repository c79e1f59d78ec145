/*
 * Asks which nation matches a piece of imported text, offering every entity returned by
 * NationImpl.getAll. createDialogArea shows the text, a read-only combo of nations and a
 * pre-checked checkbox. Selection and checkbox listeners write into nation and save, and getNation
 * and shouldSave return those fields afterwards.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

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

public class ChooseNationDialog extends TitleAreaDialog {
	/**
	 * Written only by the combo's selection listener. It stays null until a Nation is selected.
	 */
	private Nation nation;
	private String name;
	/**
	 * True by default, matching the checkbox's initial checked state, so an untouched box reports
	 * true.
	 */
	private boolean save = true;
	
	public ChooseNationDialog(Shell shell, String name) {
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

		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj nation:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		countries.setContentProvider(new ListContentProvider());
		// Each Nation is labelled by NameableLabelProvider from the pattern string and this
		// viewer.
		countries.setLabelProvider(new NameableLabelProvider("<'name'>", countries));
		
		// Added before setInput, so selection changes made while loading the list or by
		// ViewerHandler.select still set nation.
		countries.addSelectionChangedListener(new SelectionChangedListener<Nation>() {
			public void selectionChanged(Nation obj) {
				nation = obj;
			}
		});
		
		// Fills the combo with every Nation entity that NationImpl.getAll returns.
		countries.setInput(NationImpl.getAll.<Nation>getEntities(Nation.class));
		
		// Lets 30 entries be visible in the open drop-down before scrolling.
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Created checked. Each toggle writes the new checked state into save.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj nation"));
		setTitle(T.T("Välj nation"));
		setMessage(T.T("Vilken nation motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// The true argument makes OK the default button for Enter. Cancel is added as a normal
		// button.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Cancel does not clear this field, so it reflects the last selection whichever way the dialog
	 * closed.
	 */
	public Nation getNation() {
		return nation;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
