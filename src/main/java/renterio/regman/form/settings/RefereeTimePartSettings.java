/*
 * Lets a local referee form choose the edition days on which referees can officiate. A checkbox
 * table lists the current edition's days, labelled by date. Checking or unchecking a day updates
 * the time sub-form's day list and notifies listener. init() binds that list, loads the days and
 * checks the ones already stored.
 */
package renterio.regman.form.settings;

import common.T;

import modules.cup.iface.EditionDay;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeTimeForm;
import modules.regman.impl.list.FormList;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class RefereeTimePartSettings extends FormPartSettings {

	private FormList<EditionDay> editionDays;
	private CheckboxTableViewer cbtv;

	public RefereeTimePartSettings(Composite parent, int style) {
		super(parent, style);
		
		Group g = createControl(Group.class, 0, false);
		g.setText(T.T("Dagar man kan döma:"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);

		cbtv = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, false, 200);
		cbtv.setContentProvider(new ListContentProvider());
		cbtv.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				EditionDay day = (EditionDay) object;
				return T.date_mon_12jul2015(day.getDate());
			}
		});
		cbtv.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				EditionDay day = (EditionDay) event.getElement();

				if (event.getChecked()) {
					// The contains check keeps a day from being added twice.
					if (!editionDays.contains(day)) {
						editionDays.add(day);
					}
				} else {
					editionDays.remove(day);
				}

				// Notification fires on every check event, including one that leaves the list
				// unchanged.
				listener.handleEvent(null);
			}
		});
	}

	@Override
	public void init() {
		LocalRefereeTimeForm timeForm = ((LocalRefereeForm) form.getForm()).getTimeSubForm();
		editionDays = timeForm.getEditionDays();

		// The days must be set as input before setCheckedElements, because only items the table
		// already shows can be checked.
		cbtv.setInput(form.sh.getEdition().getEditionDays());
		cbtv.refresh();
		cbtv.setCheckedElements(editionDays.toArray());
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du välja vilka olika tidigare utgåvor " +
				"som skall användas för att beräkna lagets tidigare ranking.\n ");
	}
}
