/*
 * Shows a modal title-area dialog asking which play day of an edition matches a piece of text, and
 * whether the answer should be remembered. The combo lists the edition's play days formatted with
 * a weekday and day/month pattern, its listener stores the chosen EditionDay in day, and the
 * checkbox mirrors into save. Callers read getDay and shouldSave once the dialog has closed.
 */
package renterio.schedulenew.imports;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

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

public class ChooseDayDialog extends TitleAreaDialog {

	/**
	 * Null until the combo's selection listener fires.
	 */
	private EditionDay day;
	private String name;
	/**
	 * True by default, matching the checkbox that starts checked.
	 */
	private boolean save;
	private Edition edition;

	public ChooseDayDialog(Shell parentShell,String name, Edition edition) {
	    super(parentShell);
		this.save = true;
		this.name = name;
		this.edition = edition;
	}

	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);


        Label label = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_CENTER|GridData.GRAB_VERTICAL);

        InputGrid column = new InputGrid(parent, 0);
        column.setLayoutData(gridData);


        CLabel textControl = column.createInputControl(T.T("Text:"), CLabel.class, SWT.NONE);
        textControl.setText(name);
        ComboViewer combo = column.createInputViewer(T.T("Välj dag:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.setContentProvider(new ListContentProvider());
        NameableLabelProvider arenaLabelProvider = new NameableLabelProvider("<'date' format='date(EEEE d/M)'>", combo);
        combo.setLabelProvider(arenaLabelProvider);
        combo.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
            public void selectionChanged(EditionDay object) {
                day = object;
            }
        });
        // The combo's input is the edition's play days in the order getPlayDays returns them; no
        // sorting is done.
        combo.setInput(edition.getPlayDays());
        // Up to 30 days are shown before the dropdown scrolls.
        combo.getCombo().setVisibleItemCount(30);

        // Unlike the arena dialog, no attempt is made to match the text to a day;
        // ViewerHandler.select is called without an index.
        ViewerHandler.select(combo);

        final Button check = column.createInputControl("", Button.class, SWT.CHECK);
        check.setText(T.T("Använd direkt nästa gång"));
        check.setSelection(true);
        check.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                save = check.getSelection();
            }
        });

        label = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Välj dag"));
		setTitle(T.T("Välj dag"));
		setMessage(T.T("Vilken dag motsvarar den här texten?"));

		return null;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter confirms whichever day the combo shows.
		createButton(parent, IDialogConstants.OK_ID , "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}

	public EditionDay getDay() {
		return day;
	}

	public boolean shouldSave() {
		return save;
	}
}
