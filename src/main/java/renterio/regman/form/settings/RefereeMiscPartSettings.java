/*
 * Edits the referee T-shirt flag of a local referee form with a single checkbox. It also shows a
 * note that referee licences can only be edited from the settings dialog. init() loads the flag
 * into the checkbox, and the handler writes back and notifies listener only when the stored value
 * differs from the checkbox.
 */
package renterio.regman.form.settings;

import common.T;

import modules.regman.iface.LocalRefereeForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.Group;

public class RefereeMiscPartSettings extends FormPartSettings {

	private Button offersShirt;

	public RefereeMiscPartSettings(Composite parent, int style) {
		super(parent, style);
		
		Group group = createControl(Group.class, 0, false);
		group.setText(T.T("Inställningar"));
		
		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
		offersShirt = cg.createControl(Button.class, SWT.CHECK, false);
		offersShirt.setText(T.T("Domarna får tshirt"));
		offersShirt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button) event.widget;

				LocalRefereeForm lrf = (LocalRefereeForm) form.getForm();

				// Comparing before writing means an event that leaves the state unchanged causes
				// no write and no notification.
				if (lrf.offersShirt().isTrue() != b.getSelection()) {
					lrf.offersShirt().set(b.getSelection());
					listener.handleEvent(null);
				}
			}
		});

		Group g = createControl(Group.class, 0, false);
		g.setText(T.T("Domarlicenser"));

		cg = g.createBody(ColumnGrid.class, SWT.NONE);
		// This label is the only content of the licences group; the panel itself has no licence
		// controls.
		Label label = cg.createControl(Label.class, SWT.NONE, false);
		label.setText(T.T("Kan bara redigera domarlicenser från inställningsdialogen!"));
	}

	@Override
	public void init() {
		LocalRefereeForm refForm = (LocalRefereeForm) form.getForm();
		offersShirt.setSelection(refForm.offersShirt().isTrue());
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja vilka licenser som domaren ska kunna välja mellan\n ");
	}
}
