/*
 * Shows the points a rule template awards for each match result as five number spinners on one
 * settings page. Each spinner is created in the input grid with its label and then registered
 * under a binding key, so the holder's machinery moves values between the control and the selected
 * templates.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.spinner;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.SettingsHolder.SelectAll;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;

/**
 * The annotations place the page in the settings tree and limit it to cup administrators.
 */
@Multi
@SelectAll
@SettingsPath("Resultat/Poäng")
@SettingsTags({})
@SettingsTitle("Poäng")
@SettingsPermission(Cup.Resources.cupAdmin)
public class PointsSettingHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {
	public PointsSettingHolder(final SuperModel supermodel) {
		// The rule template model is looked up by its class on the shared super model.
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		Spinner pointsWin = inputGrid.createInputControl(T.T("Poäng för vinst:"), Spinner.class, SWT.BORDER);
		register(spinner(pointsWin).bindTo("pointsWin"));

		// The label is a continuation of the row above, so this spinner must be created directly
		// after the win spinner to read correctly; the same holds for the small-loss spinner
		// below.
		Spinner pointsSmallWin = inputGrid.createInputControl(T.T("... efter förlängning:"), Spinner.class, SWT.BORDER);
		register(spinner(pointsSmallWin).bindTo("pointsSmallWin"));

		Spinner pointsTie = inputGrid.createInputControl(T.T("Poäng för oavgjort:"), Spinner.class, SWT.BORDER);
		register(spinner(pointsTie).bindTo("pointsTie"));

		Spinner pointsLoss = inputGrid.createInputControl(T.T("Poäng för förlust:"), Spinner.class, SWT.BORDER);
		register(spinner(pointsLoss).bindTo("pointsLoss"));

		Spinner pointsSmallLoss = inputGrid.createInputControl(T.T("... efter förlängning:"), Spinner.class, SWT.BORDER);
		register(spinner(pointsSmallLoss).bindTo("pointsSmallLoss"));
	}
}
