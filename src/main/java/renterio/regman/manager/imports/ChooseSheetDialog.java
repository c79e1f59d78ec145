/*
 * Shows one read-only combo listing the workbook's sheets by name. The sheet field holds the
 * choice and starts at the first sheet, so getSheet returns a sheet even if the user never touches
 * the combo. The combo also starts on the first entry, so what is shown matches the field.
 */
package renterio.regman.manager.imports;

import common.T;

import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;

/**
 * Asks which sheet of a workbook to import. The first sheet is chosen from the start.
 */
public class ChooseSheetDialog extends TitleAreaDialog {
	/**
	 * The array is the combo's input; its order is the order shown.
	 */
	private Sheet[] sheets;
	private Sheet sheet;

	public ChooseSheetDialog(Shell shell, Sheet[] sheets) {
		super(shell);
		this.sheets = sheets;
		// Needs at least one sheet: an empty array throws ArrayIndexOutOfBoundsException here, and
		// a null one a NullPointerException.
		this.sheet = sheets[0];
	}

	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		ComboViewer viewer = column.<ComboViewer>createInputViewer(T.T("Välj flik:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				// Each entry shows the sheet's name as POI reports it.
				return ((Sheet) element).getSheetName();
			}
		});
		viewer.addSelectionChangedListener(new SelectionChangedListener<Sheet>() {
			public void selectionChanged(Sheet obj) {
				// Each user choice replaces the preselected first sheet.
				sheet = obj;
			}
		});
		viewer.setInput(sheets);
		// Shows the first sheet in the combo, matching the sheet the constructor picked.
		viewer.getCombo().select(0);

		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Välj flik"));
		setTitle(T.T("Välj flik"));
		setMessage(T.T("Filen har flera flikar. Vilken ska importeras?"));

		return null;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}

	public Sheet getSheet() {
		return sheet;
	}
}
