/*
 * Shows two checkboxes that edit a local referee form. One chooses whether the birth date is asked
 * as a personal number or as a birth year, and the other chooses whether banking details are
 * requested. init() reads the form's current values into the checkboxes. Each handler writes back
 * only when the value actually changes and then notifies listener.
 */
package renterio.regman.form.settings;

import common.T;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeForm.BirthDateInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.Group;

public class RefereeContactInfoPartSettings extends FormPartSettings {

	private Button personNr, accountInfo;

	public RefereeContactInfoPartSettings(Composite parent, int style) {
		super(parent, style);

		Group group = createControl(Group.class, 0, false);
		group.setText(T.T("Inställningar"));
		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);

		personNr = cg.createControl(Button.class, SWT.CHECK, false);
		personNr.setText(T.T("Personnummer istället för födelseår"));
		personNr.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button) event.widget;

				LocalRefereeForm lrf = (LocalRefereeForm) form.getForm();

				// The stored enum is compared with the checkbox. For example, checking while
				// PersonNr is stored writes nothing, and unchecking switches the value to
				// BirthYear.
				if (lrf.birthDateInfo().isEnum(BirthDateInfo.PersonNr) != b.getSelection()) {
					lrf.birthDateInfo().set(b.getSelection()
							? BirthDateInfo.PersonNr
							: BirthDateInfo.BirthYear);

					listener.handleEvent(null);
				}
			}
		});

		accountInfo = cg.createControl(Button.class, SWT.CHECK, false);
		accountInfo.setText(T.T("Be om kontoinformation"));
		accountInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button) event.widget;

				LocalRefereeForm lrf = (LocalRefereeForm) form.getForm();

				if (lrf.shouldEnterBankingInfo().isTrue() != b.getSelection()) {
					lrf.shouldEnterBankingInfo().set(b.getSelection());
					listener.handleEvent(null);
				}
			}
		});
	}

	@Override
	public void init() {
		LocalRefereeForm refForm = (LocalRefereeForm) form.getForm();
		// The box is checked only when the stored value is PersonNr. Any other value shows as
		// unchecked.
		personNr.setSelection(refForm.birthDateInfo().isEnum(BirthDateInfo.PersonNr));
		accountInfo.setSelection(refForm.shouldEnterBankingInfo().isTrue());
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja inställningar för kontaktinfon\n ");
	}
}
