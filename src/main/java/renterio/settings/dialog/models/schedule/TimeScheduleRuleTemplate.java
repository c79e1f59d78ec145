/*
 * Template for time-restricted rules; its per-day times are edited through
 * TimeScheduleRuleIntervalModel, so its manifest hook adds nothing beyond the common rule fields.
 */
package renterio.settings.dialog.models.schedule;

import modules.schedule.impl.TimeScheduleRule;

import renterio.settings.dialog.models.SuperModel;

public class TimeScheduleRuleTemplate extends ScheduleRuleModel.ScheduleRuleTemplate<TimeScheduleRuleTemplate,TimeScheduleRule> {
	public TimeScheduleRuleTemplate(SuperModel supermodel, TimeScheduleRule rule) {
		super(rule,supermodel);
	}
	public TimeScheduleRuleTemplate() {
		super(TimeScheduleRule.class);
	}
	public String toString() {
		return common.T.T("Speltid begränsad");
	}
	public void manifest(ScheduleRuleModel model, TimeScheduleRuleTemplate template) {}
}
