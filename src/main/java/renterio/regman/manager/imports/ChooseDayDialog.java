/*
 * Asks which day of an edition an imported piece of text stands for. The text is shown above a
 * read-only combo of the edition's days, labelled by day and month, and the combo's listener
 * stores the pick for getDay to return after the dialog closes. shouldSave reports the state of
 * the checkbox shown beside it.
 */
package renterio.regman.manager.imports;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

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

	private EditionDay day;
	private String name;
	/**
	 * Starts true to match the checkbox, which is created already ticked.
	 */
	private boolean save = true;
	private Edition edition;

	public ChooseDayDialog(Shell shell, Edition edition, String name) {
		super(shell);
		this.name = name;
		this.edition = edition;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Image img = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(img);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_CENTER);
		final InputGrid column = new InputGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		CLabel textLabel = column.createInputControl("Text:", CLabel.class, SWT.NONE);
		textLabel.setText(name);

		final ComboViewer viewer = column.<ComboViewer> createInputViewer(
				common.T.T("Välj dag:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		viewer.setContentProvider(new ListContentProvider<EditionDay>());
		viewer.setLabelProvider(new NameableLabelProvider<EditionDay>("<'day'>/<'month'>",
				viewer));
		// Registered before setInput and the initial select, so any selection those calls make is
		// already held in day.
		viewer.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
			@Override
			public void selectionChanged(EditionDay object) {
				day = object;
			}
		});
		// The combo lists only the days this edition returns; an edition without days leaves it
		// empty, and day stays null.
		viewer.setInput(edition.getEditionDays());
		viewer.getCombo().setVisibleItemCount(30);

		ViewerHandler.select(viewer);

		final Button check = column.createInputControl("", Button.class, SWT.CHECK);
		check.setText(common.T.T("Använd direkt nästa gång"));
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unticking the box makes shouldSave false; the value is read after the dialog
				// closes.
				save = check.getSelection();
			}
		});

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		getShell().setText(common.T.T("Välj dag"));
		setTitle(common.T.T("Välj dag"));
		setMessage(common.T.T("Vilken dag motsvarar den här texten?"));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "OK", true);
		createButton(parent, CANCEL, common.T.T("Avbryt"), false);
	}

	/**
	 * Null unless the combo's listener assigned a day.
	 */
	public EditionDay getDay() {
		return day;
	}

	public boolean shouldSave() {
		return save;
	}
}
