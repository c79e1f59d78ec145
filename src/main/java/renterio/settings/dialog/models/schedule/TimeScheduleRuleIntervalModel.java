/*
 * Keeps one editable time interval for each time-restricted rule and play day, and writes edits
 * into that rule's time data. build creates the intervals from the stored rules and the edition's
 * play days. register keeps them in step as days are removed or change play-day status, and as
 * time rules are added or removed; new intervals are made through create with only rule and day
 * set. A midnight end and a closed day are both encoded in the stored interval, which the
 * constructor decodes and manifest encodes again.
 */
package renterio.settings.dialog.models.schedule;

import common.Util;

import java.util.Collection;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.TimeScheduleRule;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TimeScheduleRuleIntervalModel extends ObjectTemplateModel<TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate> {

	public static class TimeScheduleRuleIntervalTemplate extends ObjectTemplate {
		@ParentTemplate public TimeScheduleRuleTemplate rule;
		public EditionDaysModel.EditionDayTemplate day;
		/**
		 * Milliseconds from the start of the day; a full day runs from 0 to 86,400,000.
		 */
		public long from, to;
		public boolean closed;
		public TimeScheduleRuleIntervalTemplate(TimeScheduleRule rule, EditionDay day, SuperModel supermodel) {
			// Relies on ScheduleRuleModel already holding a template for rule, and the cast
			// assumes that template is a TimeScheduleRuleTemplate.
			this.rule = (TimeScheduleRuleTemplate) supermodel.model(ScheduleRuleModel.class).getRuleTemplate(rule);
			this.day = supermodel.editionDayModel().getEditionDayTemplate(day);
			TimeScheduleRule.TimeInterval interval = rule.getTimeInterval(day);
			from = interval.from;
			to = interval.to;
			// an end of 0 means midnight at the end of the day
			if(interval.to == 0) to += 24*3600*1000L;
			// an inverted interval marks a day without play
			if(from > to) closed = true;
		}
		/**
		 * Default for a new interval: the whole day, open.
		 */
		public TimeScheduleRuleIntervalTemplate(TimeScheduleRuleTemplate rule, EditionDaysModel.EditionDayTemplate day) {
			this.rule = rule;
			this.day = day;
			from = 0;
			to = 24*3600*1000L;
		}
		/**
		 * Leaves rule and day for the caller to set, and from and to at 0.
		 */
		public TimeScheduleRuleIntervalTemplate() {}
		public String toString() {
			if(closed) return common.T.T("X/Y Spela inte",day.day,day.month);
			else return common.T.T("X/Y Mellan Z och W",day.day,day.month,Util.formatTime(from),Util.formatTime(to));
		}
	}
	
	public TimeScheduleRuleIntervalModel(SuperModel supermodel) {
		super(supermodel,TimeScheduleRuleIntervalModel.TimeScheduleRuleIntervalTemplate.class, new TimeScheduleRuleIntervalTemplate[0]);
	}

	@Override public void build(SuperModel supermodel) {
		List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(supermodel.getEdition(), supermodel.getSubCup());
		// Only play days get intervals.
		List<EditionDay> days = supermodel.getEdition().getPlayDays();
		for(ScheduleRuleImpl rule : rules) {
			if(rule instanceof TimeScheduleRule) {
				TimeScheduleRule cast = (TimeScheduleRule) rule;
				for(EditionDay day : days) {
					add(new TimeScheduleRuleIntervalTemplate(cast, day, supermodel));
				}
			}
		}
	}

	@Override public void register(final SuperModel supermodel) {
		supermodel.register(this, supermodel.editionDayModel(), new ModelChangeAdapter<EditionDaysModel.EditionDayTemplate>() {
			// Adding a day creates no interval here; a day's intervals are created in changed once
			// it is reported as a play day.
			@Override public void added(EditionDaysModel.EditionDayTemplate object) {
			}
			@Override public void removed(EditionDaysModel.EditionDayTemplate object) {
				for(TimeScheduleRuleIntervalTemplate t : getCurrent(true)) {
					if(Util.equals(t.day, object)) removeObject(t);
				}
			}
			@Override public void changed(Collection<? extends EditionDaysModel.EditionDayTemplate> objects) {
				for(EditionDaysModel.EditionDayTemplate day : objects) {
					// A day that is no longer a play day loses all its intervals; a play day gets
					// one interval for each time rule that does not yet have one for it.
					if(!day.isPlayDay) {
						for(TimeScheduleRuleIntervalTemplate t : getCurrent(true)) {
							if(Util.equals(t.day, day)) removeObject(t);
						}
					} else {
						rules: for(ScheduleRuleModel.ScheduleRuleTemplate t : supermodel.model(ScheduleRuleModel.class).getCurrent(true)) {
							if(t instanceof TimeScheduleRuleTemplate) {
								for(TimeScheduleRuleIntervalTemplate existing : getCurrent(true)) {
									// The labelled continue skips to the next rule, so a day that
									// was already a play day gets no duplicate interval.
									if(Util.equals(existing.day, day) && Util.equals(existing.rule, t)) continue rules;
								}
								// Only rule and day are set on the new interval here.
								TimeScheduleRuleIntervalTemplate template = create(TimeScheduleRuleIntervalTemplate.class);
								template.rule = (TimeScheduleRuleTemplate) t;
								template.day = day;
							}
						}
					}
				}
			}
		});
		supermodel.register(this, supermodel.model(ScheduleRuleModel.class), new ModelChangeAdapter<ScheduleRuleModel.ScheduleRuleTemplate>() {
			@Override public void added(ScheduleRuleModel.ScheduleRuleTemplate object) {
				if(object instanceof TimeScheduleRuleTemplate) {
					for(EditionDaysModel.EditionDayTemplate day : supermodel.editionDayModel().getCurrent(true)) {
						// Non-play days are skipped, as in build.
						if(!day.isPlayDay) continue;
						TimeScheduleRuleIntervalTemplate template = create(TimeScheduleRuleIntervalTemplate.class);
						template.rule = (TimeScheduleRuleTemplate) object;
						template.day = day;
					}
				}
			}
			@Override public void removed(ScheduleRuleModel.ScheduleRuleTemplate object) {
				for(TimeScheduleRuleIntervalTemplate t : getCurrent(true)) {
					if(Util.equals(t.rule, object)) removeObject(t);
				}
			}
		});
	}

	@Override protected void manifest(TimeScheduleRuleIntervalTemplate template, TimeScheduleRuleIntervalTemplate original, ObjectProgressListener pl) {
		// Writes only when a time field changed, and updates only this day's entry in the rule's
		// data.
		if(isChanged(template, "from") || isChanged(template, "to") || isChanged(template, "closed")) {
			// The whole data object is read, updated and stored again. template.rule.rule must
			// already exist, which ScheduleRuleModel's manifest ensures for a new rule.
			TimeScheduleRule.TimeData data = template.rule.rule.getData(TimeScheduleRule.TimeData.class);
			if(template.closed) {
				// a closed day is stored as an inverted interval
				data.times.put(template.day.editionDay.getId(), new TimeScheduleRule.TimeInterval(template.from+1, template.from-1));
			} else {
				// A day that ends at midnight has to equal 86,400,000 here and is stored as that
				// value, not turned back into 0.
				data.times.put(template.day.editionDay.getId(), new TimeScheduleRule.TimeInterval(template.from, template.to));
			}
			template.rule.rule.setData(data);
		}
		
	}
}
