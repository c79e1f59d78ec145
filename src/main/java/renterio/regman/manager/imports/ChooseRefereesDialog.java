/*
 * Shows one read-only combo for each unknown text, each offering every referee of the edition,
 * plus a checkbox. Building a combo first adds a null slot to referees. Its listener then
 * overwrites that slot through the captured index, so the result list stays aligned with names.
 * The caller reads getReferees and shouldSave once the dialog has closed.
 */
package renterio.regman.manager.imports;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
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

/**
 * Asks which referee each of several unknown texts of an imported cell corresponds to. The chosen
 * referees come back in the order of the texts.
 */
public class ChooseRefereesDialog extends TitleAreaDialog {
	private Edition edition;
	private SubCup subcup;
	private List<String> names;
	/**
	 * Empty until createDialogArea adds one null per text; after that its size equals
	 * names.size().
	 */
	private List<Referee> referees = new ArrayList<Referee>();
	private boolean save = true;

	public ChooseRefereesDialog(Shell shell, Edition edition, SubCup subcup, List<String> names) {
		super(shell);
		this.edition = edition;
		this.subcup = subcup;
		this.names = names;
	}

	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		Label padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, 0);
		column.setLayoutData(data);

		// The referees are loaded once, and every combo uses the same list as its input.
		List<Referee> all = RefereeImpl.byEdition(edition);
		for (int i = 0; i < names.size(); i++) {
			// A final copy of the loop index, which the anonymous listener captures.
			final int index = i;
			// The slot is added before the listener can fire, so set(index) has an element to
			// replace. Without it, set would throw IndexOutOfBoundsException.
			referees.add(null);
			// Each row is labelled with its text plus a colon. Names ["A", "B"] give rows "A:" and
			// "B:" and referees [null, null]. Picking in row "B:" sets referees[1].
			ComboViewer viewer = column.<ComboViewer>createInputViewer(names.get(i) + ":", ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			viewer.setContentProvider(new ListContentProvider());
			// Referees are labelled through NameableLabelProvider with the given pattern, edition
			// and sub-cup.
			viewer.setLabelProvider(new NameableLabelProvider("<'refereeNr' post=' '><'name'>", viewer, edition, subcup));
			viewer.addSelectionChangedListener(new SelectionChangedListener<Referee>() {
				public void selectionChanged(Referee obj) {
					referees.set(index, obj);
				}
			});
			viewer.setInput(all);
			// Up to 30 referees show in the drop-down before it scrolls.
			viewer.getCombo().setVisibleItemCount(30);
		}

		final Button check = column.<Button>createInputControl("", Button.class, SWT.CHECK);
		check.setText(T.T("Använd direkt nästa gång"));
		// Checked by default, in step with save starting true.
		check.setSelection(true);
		check.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				save = check.getSelection();
			}
		});

		padding = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		padding.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Välj domare"));
		setTitle(T.T("Välj domare"));
		setMessage(T.T("Vilken domare motsvarar de här texterna?"));

		return null;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
	}

	/**
	 * One entry per text, null where no referee was chosen.
	 */
	public List<Referee> getReferees() {
		return referees;
	}

	public boolean shouldSave() {
		return save;
	}
}
