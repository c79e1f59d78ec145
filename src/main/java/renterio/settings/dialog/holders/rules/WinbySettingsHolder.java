/*
 * Edits two match rules of the RuleTemplateModel on one settings page: how the winner of a match
 * is decided (RuleTemplate.WinBy) and how match results are shown
 * (RuleTemplate.ResultPresentations). doBuildUI creates two independent read-only combos. Each is
 * filled with every constant of its enum and registered against its own model property, so the two
 * values are read and saved separately. The page is limited by the cupAdmin permission and, unlike
 * the team rule pages, has no module requirement.
 */
package renterio.settings.dialog.holders.rules;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.cup.iface.RuleTemplate;

import org.eclipse.jface.viewers.ComboViewer;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Controls basic rules about when a team wins a match. See {@link RuleTemplate.WinBy}.
 * <p>
 * Also controls how match results are presented.
 */
@SettingsHolder.Multi @SettingsHolder.SelectAll @SettingsTitle("Vinst av match") @SettingsTags("Vinst") @SettingsPath("Resultat")
@SettingsPermission(Cup.Resources.cupAdmin)
public class WinbySettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	public WinbySettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override protected void doBuildUI(final SuperModel model, InputGrid inputGrid) {
		final ComboViewer winBy = inputGrid.createInputViewer(T("Man vinner en match om man:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		winBy.setContentProvider(new ArrayContentProvider());
		winBy.setLabelProvider(new EnumLabelProvider(
				T("Gör flest mål (Fotboll, Handboll, etc.)"),
				T("Vinner flest perioder (t.ex. Volleyvoll)")
				));
		winBy.setInput(RuleTemplate.WinBy.values());
		// Binds the selection to the model property "winBy", with goals as the default.
		register(ControlRegistrationBuilder.combo(winBy).bindTo("winBy").defaultValue(RuleTemplate.WinBy.goals));

		// This choice is independent of winBy. Nothing here filters one list by the other, so any
		// presentation can be combined with either winning rule.
		final ComboViewer presentation = inputGrid.createInputViewer(T("Hur ska vi visa matchresultat?"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		presentation.setContentProvider(new ArrayContentProvider());
		presentation.setLabelProvider(new EnumLabelProvider(
				T("Poäng som resp. lag får (t.ex. 2-0)"),
				T("Resultat per set/period (t.ex. 13-11 / 5-6 / 2-3)"),
				T("Totalresultat (t.ex. 10-7)"),
				T("Poäng och resultat per set/period (t.ex. 2-0 (13-11 / 5-6 / 2-3))"),
				T("Totalresultat och resultat per set/period (t.ex. 20-20 (13-11 / 5-6 / 2-3))")
		));
		presentation.setInput(RuleTemplate.ResultPresentations.values());
		// Saved under the property name "resultPresentation", which differs from the variable
		// name, with Result as the default.
		register(ControlRegistrationBuilder.combo(presentation).bindTo("resultPresentation").defaultValue(RuleTemplate.ResultPresentations.Result));
	}
}
