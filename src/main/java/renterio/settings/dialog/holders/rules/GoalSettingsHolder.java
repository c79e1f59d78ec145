/*
 * Builds the results page that sets which goal-related data the live phones can record for the
 * selected rule templates. It has three checkboxes, for assists, yellow/red cards and green cards,
 * and a spinner for how many yellow cards produce a red card. Each control is bound by property
 * name to the rule template model and given help text. The page needs the live module and the
 * cup-admin permission.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.spinner;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Resultat")
@SettingsTags({"M\u00e5lg\u00f6rare", "M\u00e5l"})
@SettingsTitle("M\u00e5linformation fr\u00e5n resultatmobilen")
@SettingsPermission(Cup.Resources.cupAdmin)
@SettingsRequireModule(Cup.Modules.live)
public class GoalSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {

	public GoalSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The same Button variable is reused for each checkbox. Each one is registered before the
		// variable is reassigned, so every binding holds its own control.
		Button b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		b.setText(common.T.T("Registrera assists"));
		register(button(b).bindTo("registerAssists").help(common.T.T("Om du klickar i rutan kommer du kunna l\u00e4gga till spelaren som gjorde assist till varje m\u00e5l.\nDet kommer ocks\u00e5 g\u00e5 att mata in assists i live-telefonerna f\u00f6r den h\u00e4r klassen")));

		b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		b.setText(common.T.T("Registrera gula/r\u00f6da kort"));
		register(button(b).bindTo("registerCards").help(common.T.T("Om du klickar i rutan kommer du kunna registrera gula och r\u00f6da kort med live-telefonerna.")));

		b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		b.setText(common.T.T("Registrera gr\u00f6na kort"));
		register(button(b).bindTo("registerGreenCards").help(common.T.T("Om du klickar i rutan kommer du kunna registrera gr\u00f6na kort med live-telefonerna.")));

		// A RowGrid inside one input row, whose own label is empty, holds both the label and the
		// spinner.
		RowGrid rg = inputGrid.createInputControl("", RowGrid.class, SWT.NONE);

		CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
		l.setText(common.T.T("Number of yellow cards that yields a red card:"));
		Spinner s = rg.createControl(Spinner.class, SWT.BORDER, true);
		// Per the help text, recording this many yellow cards adds a red card automatically.
		register(spinner(s).bindTo("yellowCardPenaltyCount").help(common.T.T("Om man registrerar detta antal gula kort kommer det automatiskt l\u00e4ggas till ett r\u00f6tt kort.")));
	}
}
