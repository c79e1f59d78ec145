/*
 * Asks which district template in a DistrictsModel matches a piece of imported text. The
 * constructor stores the text and the model. createDialogArea shows the text read-only and fills a
 * read-only combo from the model. It also wires listeners that copy the chosen template into
 * template and the checkbox state into save. Once the dialog has been opened, getDistrict and
 * shouldSave return those two fields.
 */
package renterio.regman.manager.imports;

import common.T;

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
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.models.DistrictsModel;
import renterio.settings.dialog.models.DistrictsModel.DistrictTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;

public class ChooseDistrictTemplateDialog extends TitleAreaDialog {
	/**
	 * Holds the last template passed to the combo's selection listener. It stays null until a
	 * selection event arrives.
	 */
	private DistrictTemplate template;
	private String name;
	/**
	 * Starts true to match the checkbox, which is created checked, so a user who never touches the
	 * box still gets true.
	 */
	private boolean save = true;
	private DistrictsModel model;
	
	public ChooseDistrictTemplateDialog(Shell shell, String name, DistrictsModel model) {
		super(shell);
		this.model = model;
		this.name = name;
	}
	
	protected Control createDialogArea(Composite parent) {
		// Loads the shell icon from the named file. A relative path like this is resolved against
		// the process working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		// A full-width horizontal separator. A second one is added after the inputs, so together
		// they frame the input grid.
		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		// Shows the imported text being matched as a read-only CLabel above the choices.
		column.createInputControl("Text:", CLabel.class, 0).setText(name);
		
		ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj distrikt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		countries.setContentProvider(new TemplateContentProvider());
		// The label provider gets the same model the content provider reads, plus the viewer and
		// two captions passed through T.T.
		countries.setLabelProvider(new SettingsModelLabelProvider<DistrictsModel.DistrictTemplate>(model, countries, T.T("Alla distrikt"), T.T("Inga distrikt")));
		countries.setInput(model);
		
		// Registered after setInput, so only selection changes made after this point update
		// template, including any that ViewerHandler.select below may make.
		countries.addSelectionChangedListener(new SelectionChangedListener<DistrictsModel.DistrictTemplate>() {
			public void selectionChanged(DistrictTemplate obj) {
				template = obj;
			}
		});
		
		// Lets up to 30 entries show in the drop-down before it needs to scroll.
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		// The checkbox is created checked. Its listener copies the current checked state into save
		// on every toggle, so the last state wins.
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
		
		getShell().setText(T.T("Välj distrikt"));
		setTitle(T.T("Välj distrikt"));
		setMessage(T.T("Vilken distrikt motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// The true argument makes OK the default button, so pressing Enter activates it. Only the
		// Cancel label is passed through T.T.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Nothing clears this field on Cancel, so it holds the last selection however the dialog was
	 * closed.
	 */
	public DistrictTemplate getDistrict() {
		return template;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
