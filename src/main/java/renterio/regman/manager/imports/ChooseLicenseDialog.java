/*
 * Asks which referee license matches a piece of imported text, or lets the user create a new
 * license with that text as its name. The combo lists NONE first, then the licenses from the
 * LocalRefereeForm. Selecting a License stores it, and selecting the NONE string clears it. The
 * create button builds a license through a SuperModel for the form's edition and sub-cup, stores
 * it, forces save to true and closes the dialog as if OK were pressed. getLicense and shouldSave
 * expose the result.
 */
package renterio.regman.manager.imports;

import common.ProgressAdapter;
import common.T;

import java.util.Collections;

import modules.referee.iface.License;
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
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel.RefereeLicenseTemplate;

public class ChooseLicenseDialog extends TitleAreaDialog {
	/**
	 * Holds the selected or newly created License. It is null before any selection, after NONE is
	 * chosen, or if creation yields no license.
	 */
	private License license;
	private String name;
	private boolean save = true;
	/**
	 * Supplies both the license list for the combo and the edition and sub-cup used when creating
	 * a license.
	 */
	private LocalRefereeForm form;
	/**
	 * The placeholder entry placed ahead of the licenses. Being a String rather than a License, it
	 * is handled by the String-typed listener.
	 */
	private static final String NONE = "Ingen licens vald";
	
	public ChooseLicenseDialog(Shell shell, LocalRefereeForm form, String name) {
		super(shell);
		this.form = form;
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
		
		final ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj licens:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// ExtraItemProvider wraps the list provider, and getFirst makes NONE the first item, ahead
		// of whatever form.getLicenses() returns.
		countries.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
			public Object[] getFirst() {
				return new Object[] { NONE };
			}
		});
		countries.setLabelProvider(new NameableLabelProvider("<'name'>", countries));
		
		// Receives selections typed as License and copies them into license.
		countries.addSelectionChangedListener(new SelectionChangedListener<License>() {
			public void selectionChanged(License obj) {
				license = obj;
			}
		});
		
		// The String-typed listener sets license back to null. NONE is the only String this dialog
		// itself adds to the list.
		countries.addSelectionChangedListener(new SelectionChangedListener<String>() {
			public void selectionChanged(String obj) {
				license = null;
			}
		});
		
		// setInput is called after both listeners exist, so selections caused by input or by
		// ViewerHandler.select are seen by them.
		countries.setInput(form.getLicenses());
		
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		final Button createLicenseButton = column.<Button>createInputControl("", Button.class, 0);
		createLicenseButton.setText(T.T("Skapa ny licens med detta namn"));
		// The create button bypasses the combo entirely: whatever is selected is replaced by the
		// license this handler creates.
		createLicenseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A SuperModel is scoped to the form's edition and sub-cup, and the licenses model
				// is built from it before create is called on it.
				SuperModel supermodel = new SuperModel(form.getEdition(), form.getSubCup());
				
				RefereeLicensesModel model = supermodel.model(RefereeLicensesModel.class);
				supermodel.buildModel(model);
				
				RefereeLicenseTemplate licenseTemplate = model.create();
				// The new license gets a single-entry name map that holds the imported text, keyed
				// by the cup's default language.
				licenseTemplate.name = Collections.singletonMap(form.getEdition().getCup().getDefaultLanguage(), name);
				
				// manifest runs with a plain ProgressAdapter. license is read from the template
				// only after it returns, so it picks up whatever License manifest leaves on the
				// template.
				supermodel.manifest(new ProgressAdapter());
				license = licenseTemplate.license;
				// save is forced to true here whatever the checkbox shows, and okPressed then
				// closes the dialog with the OK return code.
				save = true;
				
				okPressed();
			}
		});
		
		
		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Pre-checked to agree with save's initial value. Each toggle stores the current state.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj licens"));
		setTitle(T.T("Välj licens"));
		setMessage(T.T("Vilken licens motsvaras av texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Returns null when NONE was chosen last or nothing was selected. Cancel leaves the value
	 * unchanged.
	 */
	public License getLicense() {
		return license;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
