/*
 * Edits, for each division, the set of edition days on which it may play. Rows come from
 * ConferenceScheduleRulesModel. addColumns shows each rule's conference name and a summary of its
 * allowed days. doBuildUI creates a checkbox combo listing the edition days and binds the checked
 * set to the rule's "days" property. Both the day summary and the combo take their days from the
 * holder's super model through editionDayModel().
 */
package renterio.settings.dialog.holders.rules.schedule;

import static common.T.T;

import com.google.common.base.Function;

import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.schedule.ConferenceScheduleRulesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Controls on which days each division is allowed to play.
 */
@SettingsHolder.Multi @SettingsTitle("Automatisk schemaläggning - Grupper") @SettingsTags("Speldagar") @SettingsPath("Schema/Automatiskt/Grupper")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin}) @SettingsRequireModule(not = Cup.Modules.simple)
public class ConferenceScheduleRulesSettingsHolder extends ViewerSettingsHolder<ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate> {
	public ConferenceScheduleRulesSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(ConferenceScheduleRulesModel.class));
	}

	@Override public void addColumns(TableColumnManager<ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate> t) {
		t.addColumn(T("Namn")).label(new Function<ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate, String>() {
			@Override public String apply(ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate t) {
				// The format is fetched from the current cup's formats on every call, so once per
				// row each time the label is computed. It is then applied to the conference name.
				String format = Context.getContext().getCup().getFormats().format("<*'division_simple'*>");
				return t.conference.getName().format(format);
			}
		}).width(200);

		t.addColumn(T("Dagar")).label(new Function<ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate, String>() {
			@Override public String apply(ConferenceScheduleRulesModel.ConferenceScheduleRuleTemplate t) {
				List<EditionDaysModel.EditionDayTemplate> allDays = supermodel.editionDayModel().getCurrent();
				// containsAll is also true when the edition has no days, so an empty edition shows
				// "Alla dagar" instead of an empty text. Extra days in the rule that are not in
				// the edition do not change this result.
				if(t.days.containsAll(allDays))
					return T("Alla dagar");
				else {
					List<String> days = new ArrayList<String>();
					// The loop walks the edition's days rather than the rule's, so entries follow
					// edition order and skip rule days no longer in the edition. For example,
					// edition days 3/6, 4/6 and 5/6 with a rule holding 3/6 and 5/6 give the
					// entries "3/6" and "5/6".
					for(EditionDaysModel.EditionDayTemplate day : allDays)
						if(t.days.contains(day))
							days.add(day.day + "/" + day.month);
					// Util.join receives ", " and the translated " och " as its two separators.
					return Util.join(days, ", ", " " + T("och") + " ");
				}
			}
		}).width(400);
	}

	@Override protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// Style 0 passes no SWT style bits, unlike the read-only combos used for single choices.
		CheckboxCombo days = inputGrid.createInputViewer(T("Vilka dagar får gruppen spela:"), CheckboxCombo.class, 0);
		days.setContentProvider(new TemplateContentProvider());
		days.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.model(EditionDaysModel.class), days, T("Alla dagar"), T("Inga dagar")));
		days.setInput(supermodel.editionDayModel());
		// Registered without a default value. The checked days are bound to the rule's "days"
		// collection, which the "Dagar" column summarizes.
		register(ControlRegistrationBuilder.checkboxCombo(days).bindTo("days"));
	}
}
