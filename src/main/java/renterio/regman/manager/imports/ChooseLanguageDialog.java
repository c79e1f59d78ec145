/*
 * Asks which language matches a piece of imported text, offering every entity returned by
 * LanguageImpl.getAll. createDialogArea shows the text, builds a read-only combo of languages and
 * a checkbox. Listeners store the chosen Language in language and the checkbox state in save. The
 * two getters return those fields after the dialog has run.
 */
package renterio.regman.manager.imports;

import common.T;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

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

public class ChooseLanguageDialog extends TitleAreaDialog {
	/**
	 * Set only by the combo's selection listener. It stays null if no selection event ever fires.
	 */
	private Language language;
	private String name;
	/**
	 * Defaults to true, matching the checkbox's initial checked state.
	 */
	private boolean save = true;
	
	public ChooseLanguageDialog(Shell shell, String name) {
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
		
		ComboViewer countries = column.<ComboViewer>createInputViewer(T.T("Välj språk:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		countries.setContentProvider(new ListContentProvider());
		// Each Language is labelled by NameableLabelProvider using the given pattern string and
		// this viewer.
		countries.setLabelProvider(new NameableLabelProvider("<'name'>", countries));
		
		// Added before setInput, so any selection change caused by setting the input or by
		// ViewerHandler.select reaches this listener.
		countries.addSelectionChangedListener(new SelectionChangedListener<Language>() {
			public void selectionChanged(Language obj) {
				language = obj;
			}
		});
		
		// The combo lists every Language entity returned by LanguageImpl.getAll, in the order that
		// call returns them.
		countries.setInput(LanguageImpl.getAll.<Language>getEntities(Language.class));
		
		// Allows 30 visible rows in the drop-down before it scrolls.
		countries.getCombo().setVisibleItemCount(30);
		ViewerHandler.select(countries);
		
		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Pre-checked to match save's initial true. Toggling it copies the new state into save.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});
		
		
		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Välj språk"));
		setTitle(T.T("Välj språk"));
		setMessage(T.T("Vilket språk motsvarar den här texten?"));
		
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Cancel is not the default button, so Enter still activates OK.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}
	
	/**
	 * Cancel does not reset this field, so it keeps whatever was selected last.
	 */
	public Language getLanguage() {
		return language;
	}
	
	public boolean shouldSave() {
		return save;
	}
}
