/*
 * Edits which edition day a Partille schedule rule applies to, and labels the rule by that day and
 * month, or with a prompt to choose a day when none is set.
 */
package renterio.settings.dialog.models.schedule;

import common.T;

import modules.schedule.impl.PartilleScheduleRule;

import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.SuperModel;

public class PartilleScheduleRuleTemplate
		extends
		ScheduleRuleModel.ScheduleRuleTemplate<PartilleScheduleRuleTemplate, PartilleScheduleRule> {
	public EditionDaysModel.EditionDayTemplate editionDay;

	public PartilleScheduleRuleTemplate(SuperModel supermodel,
			PartilleScheduleRule rule) {
		super(rule, supermodel);

		// The day template is resolved from the rule's own edition day through the edition-day
		// model.
		editionDay = supermodel.editionDayModel().getEditionDayTemplate(
				rule.getEditionDay());
	}

	public PartilleScheduleRuleTemplate() {
		super(PartilleScheduleRule.class);
	}

	@Override
	public void manifest(ScheduleRuleModel model,
			PartilleScheduleRuleTemplate template) {
		// Runs only when editionDay changed, and reads editionDay.editionDay, so a day must be
		// selected by then.
		if (model.isChanged(this, "editionDay"))
			rule.setEditionDay(editionDay.editionDay);
	}

	@Override
	public String toString() {
		if (editionDay == null)
			return T.T("Speltider -=Välj en dag=-");

		return T.T("Antal matcher och tider den X/Y", editionDay.day,
				editionDay.month);
	}
}
