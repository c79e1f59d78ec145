/*
 * Hosts a tabu calendar (SWTTabuCalendar) as a wizard page. createControl builds the calendar
 * inside the given group and positions it at the edition's start date; init, which needs that
 * calendar, then hands it the wizard's selection handler. leave and run always return true, so the
 * page never blocks navigation.
 */
package renterio.wizard.beginlot.time;

import common.T;
import common.Util;

import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.datepicker.tabu.SWTTabuCalendar;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class TimeTabuPage extends WizardPage {

	private BeginLotWizard wizard;
	private SWTTabuCalendar calendar;
	private ColumnGrid column;

	public TimeTabuPage(BeginLotWizard w) {
		this.wizard = w;
	}

	@Override
	public void init() {
		// Uses the calendar field, so createControl must have run before init.
		calendar.setSelectionHandler(wizard.sh);
	}

	@Override
	public boolean leave() {
		save();
		return true;
	}

	@Override
	public boolean run() {
		save();
		return true;
	}

	private void save() {
		/* Changes in the tabu calendar are saved
		 * without user interaction */
	}

	@Override
	public Control createControl(Group g) {
		calendar = g.createBody(SWTTabuCalendar.class, 0);
		// The calendar opens at the edition's start date, converted by Util.createFromDate.
		calendar.setCalendar(Util.createFromDate(wizard.getEdition().getStartDate()));
		return calendar;
	}

	@Override
	public String getLabel() {
		return T.T("Tillåtna tider"); //$NON-NLS-1$
	}

	@Override
	public String getTipText() {
		// Help text shown to the user, explaining how days are marked in the calendar.
		return T.T("Här kan du välja vilka dagar som programmet inte ska schemalägga matcher till.\n\nFrån och med den vecka som valdes som turneringens startvecka, visas de dagar då programmet schemalägger matcher med grön bakgrund. Om en utav dessa dagar inte får användas av progammet kan den rödmarkeras genom att man dubbelklickar på den.\n\n De gröna dagarna fortsätter in i oändlighet, men programmet schemalägger givetvis inte längre fram i tiden än det finns tillgängliga matcher.\n "); //$NON-NLS-1$
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
