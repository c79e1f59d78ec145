/*
 * Builds one editable template per conference of the current edition and subcup, holding the set
 * of edition days that conference may play on, and writes edits back to the conference as tabu-day
 * changes. Each template starts from all current edition days minus the conference's tabu days, so
 * its set holds the allowed days. Manifest inverts this: a day dropped from the set becomes a tabu
 * day, and a day added back stops being one. The model registers itself through the supermodel
 * against the edition-days and categories models.
 */
package renterio.settings.dialog.models.schedule;

import common.ProgressListener;
import common.Util;
import common.sort.Weight;

import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.ConferenceImpl;
import modules.schedule.impl.ConferenceDayWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ConferenceScheduleRulesModel extends
		ObjectTemplateModel<ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate> {
	public static class ConferenceScheduleRuleTemplate extends ObjectTemplate {
		public Conference conference;

		/**
		 * Allowed days only, meaning the current edition days minus this conference's tabu days.
		 */
		public Set<EditionDaysModel.EditionDayTemplate> days;
		public @ParentTemplate CategoriesModel.CategoryModelTemplate category;

		public ConferenceScheduleRuleTemplate(Conference conference,
				SuperModel supermodel) {
			this.conference = conference;
			// Parent template found from the conference's local category in the categories model.
			this.category = supermodel.categoriesModel().getCategoryTemplates(
					conference.getLocalCategory());

			ConferenceDayWrapper cdw = new ConferenceDayWrapper(conference);

			EditionDaysModel edm = supermodel.model(EditionDaysModel.class);
			// Copying into a new HashSet means the removeAll below changes only this template's
			// set, not the collection getCurrent returned.
			days = new HashSet<EditionDaysModel.EditionDayTemplate>(edm.getCurrent());
			days.removeAll(edm.getDayTemplates(cdw.getTabuDays()));
		}

		public ConferenceScheduleRuleTemplate() {
		}

		@Override
		public String toString() {
			return conference.getName().format("<*'division_simple'*>");
		}

		@Override
		public Weight getWeight() {
			// Templates sort by the conference's rank.
			return new Weight(conference.rank());
		}
	}

	private Edition edition;
	private SubCup subcup;

	public ConferenceScheduleRulesModel(SuperModel superModel) {
		super(superModel, ConferenceScheduleRuleTemplate.class,
				new ConferenceScheduleRuleTemplate[0]);
		// Edition and subcup are captured here so build can list the conferences of that edition
		// and subcup.
		edition = superModel.getEdition();
		subcup = superModel.getSubCup();
	}

	@Override
	protected void manifest(ConferenceScheduleRuleTemplate template,
			ConferenceScheduleRuleTemplate original, ObjectProgressListener pl) {
		// Compares the "days" set against its original; deleted and added hold the edition days
		// that left and entered it.
		Util.ListDiff<EditionDaysModel.EditionDayTemplate> diff = listChanged(template, "days");

		ConferenceDayWrapper cdw = new ConferenceDayWrapper(template.conference);

		// Example: allowed days Fri, Sat, Sun with Sun unticked puts Sun in deleted, so it becomes
		// a tabu day; ticking it again puts it in added, and it is removed from the tabu days.
		for (EditionDaysModel.EditionDayTemplate t : diff.deleted) {
			cdw.addTabuDay(t.editionDay);
		}
		for (EditionDaysModel.EditionDayTemplate t : diff.added) {
			cdw.removeTabuDay(t.editionDay);
		}
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl,
			Set<ConferenceScheduleRuleTemplate> manifestedTemplates) {
		// do nothing
	}

	@Override
	public void build(SuperModel supermodel) {
		for (Conference conference : ConferenceImpl
				.getAllConferences(edition, subcup))
			add(new ConferenceScheduleRuleTemplate(conference, supermodel));
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(EditionDaysModel.class));
		supermodel.register(this, supermodel.model(CategoriesModel.class));
	}

}
