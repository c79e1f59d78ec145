/*
 * Turns every entry of each Partille schedule rule's TimeDayData times into its own template,
 * pairing a match count with time-interval text, with the owning rule template as parent. Build
 * walks the schedule rules of the edition and subcup, and manifest edits that data. Manifest
 * removes the entry matching the original count and interval, adds the current one and stores the
 * data with setData. An empty interval marks an entry closed. Both listeners registered on the
 * edition-days and schedule-rule models have empty bodies.
 */
package renterio.settings.dialog.models.schedule;

import common.T;
import common.Util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.schedule.impl.PartilleScheduleRule;
import modules.schedule.impl.ScheduleRuleImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class PartilleScheduleRuleIntervalModel
		extends
		ObjectTemplateModel<PartilleScheduleRuleIntervalModel.PartilleScheduleRuleIntervalTemplate> {
	public static class PartilleScheduleRuleIntervalTemplate extends
			ObjectTemplate {

		/**
		 * Parent rule template; its rule field is the PartilleScheduleRule whose data manifest
		 * edits.
		 */
		public @ParentTemplate PartilleScheduleRuleTemplate rule;
		public int matchCount;

		/**
		 * The predicate checks the interval text, and block stops an invalid value from being
		 * accepted. Only the last interval in a list may be open-ended.
		 */
		@Validate(type = SidebarSettingsHolder.SidebarTypes.error, message = "Tidsintervallen måste anges som hh:mm-hh:mm.\n "
				+ "Flera intervall kan separeras med komma och det"
				+ "\nsista intervallet får vara öppet (bara ha en starttid)."
				+ "\nEx:"
				+ "\n10:00-12:00 eller"
				+ "\n10:00-12:00,14:00-15:00 eller "
				+ "\n10:00-12:00,14:00", confirm = false, block = true, predicate = RuleTemplateModel.TimeIntervalPredicate.class)
		public String interval;

		public boolean closed;

		public PartilleScheduleRuleIntervalTemplate(
				PartilleScheduleRule rule,
				int matchCount,
				TimeIntervals interval,
				SuperModel supermodel) {
			// Looks up the template the ScheduleRuleModel holds for this rule and casts it. This
			// relies on that model already having a Partille template for the rule.
			this.rule = (PartilleScheduleRuleTemplate) supermodel.model(ScheduleRuleModel.class)
					.getRuleTemplate(rule);
			this.matchCount = matchCount;
			this.interval = TimeIntervals.toString(interval);

			// A null or empty interval string marks the entry closed, and toString then shows the
			// not-allowed label.
			if (Util.isNullOrEmpty(this.interval))
				closed = true;
		}

		/**
		 * Starts a new entry under an existing rule template with an empty interval, but does not
		 * mark it closed.
		 */
		public PartilleScheduleRuleIntervalTemplate(
				PartilleScheduleRuleTemplate rule, int matchCount) {
			this.rule = rule;
			this.matchCount = matchCount;
			interval = "";
		}

		public PartilleScheduleRuleIntervalTemplate() {
		}

		@Override
		public String toString() {
			if (closed)
				return T.T("Inte tillåtet");

			return T.T("X st: Y", matchCount, interval);
		}

	}

	public PartilleScheduleRuleIntervalModel(SuperModel supermodel) {
		super(supermodel, PartilleScheduleRuleIntervalTemplate.class,
				new PartilleScheduleRuleIntervalTemplate[0]);
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel
				.editionDayModel(),
				new ModelChangeAdapter<EditionDaysModel.EditionDayTemplate>() {
					@Override
					public void changed(
							Collection<? extends EditionDaysModel.EditionDayTemplate> objects) {
					}

					@Override
					public void added(EditionDaysModel.EditionDayTemplate object) {
					}

					@Override
					public void removed(EditionDaysModel.EditionDayTemplate object) {
					}

				});
		supermodel.register(this, supermodel.model(ScheduleRuleModel.class),
				new ModelChangeAdapter<ScheduleRuleModel.ScheduleRuleTemplate>() {
					@Override
					public void added(ScheduleRuleModel.ScheduleRuleTemplate object) {
					}

					@Override
					public void removed(ScheduleRuleModel.ScheduleRuleTemplate object) {
					}
				});
	}

	@Override
	protected void manifest(PartilleScheduleRuleIntervalTemplate template,
			PartilleScheduleRuleIntervalTemplate original,
			ObjectProgressListener pl) {
		// A removed entry is found by its original count and interval, since the template's own
		// values may have been edited before removal.
		if (template.removed) {
			PartilleScheduleRule.TimeDayData data = template.rule.rule
					.getData(PartilleScheduleRule.TimeDayData.class);
			data.times.remove(original.matchCount, TimeIntervals
					.toIntervals(original.interval));
			template.rule.rule.setData(data);
		} else if (isChanged(template) || original == null) {
			PartilleScheduleRule.TimeDayData data = template.rule.rule
					.getData(PartilleScheduleRule.TimeDayData.class);
			// The old pair is removed first so an edit replaces the entry instead of adding a
			// second one. For example, 3 matches at 10:00-12:00 edited to 4 removes (3,
			// 10:00-12:00) and adds (4, 10:00-12:00).
			if (original != null)
				data.times.remove(original.matchCount, TimeIntervals
						.toIntervals(original.interval));
			data.times.add(template.matchCount, TimeIntervals
					.toIntervals(template.interval));
			// The edited data is passed back with setData so the rule stores it.
			template.rule.rule.setData(data);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(supermodel
				.getEdition(), supermodel.getSubCup());

		for (ScheduleRuleImpl rule : rules) {
			// Only Partille rules contribute entries; other rule types are skipped.
			if (rule instanceof PartilleScheduleRule) {
				PartilleScheduleRule.TimeDayData data = rule
						.getData(PartilleScheduleRule.TimeDayData.class);
				// Each entry that flatEntrySet yields becomes one template.
				for (Map.Entry<Integer, TimeIntervals> e : data.times.flatEntrySet())
					add(new PartilleScheduleRuleIntervalTemplate(
							(PartilleScheduleRule) rule, e.getKey(), e
									.getValue(), supermodel));
			}
		}
	}
}
