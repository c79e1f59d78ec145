/*
 * Adds a rule-template settings page with one checkbox and two minute spinners that together
 * control automatic playoff scheduling. The checkbox is bound to playoffJitterEnabled, and each
 * spinner's registration requires that field to be true, so the time limits only apply when the
 * box is ticked.
 */
package renterio.settings.dialog.holders.rules;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Limited to the planning and cup-admin resources, and not offered together with the simple
 * module.
 */
@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsTitle("Slutspel - Automatisk schemaläggning")
@SettingsPath("Schema/Automatiskt")
@SettingsPermission( {Cup.Resources.planning, Cup.Resources.cupAdmin} )
@SettingsRequireModule(not=Cup.Modules.simple)
@SettingsHelp(title="Sammanhållna slutspel",
    shortHelp="Använd den här inställningen om du vill skapa slutspel som hålla ihop över tid. Det du kontrollerar med tiderna är hur lång tid det får skilja mellan två matcher  i ett slutspelsträd vars vinnare (eller förlorare) sedan möts i en annan match.  T.ex. kan du se till att båda semifinalerna i ett slutspel spelas inom ett visst tidsintervall.")
public class PlayoffAutoScheduleSettingsHolder extends
		ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	// Edits the rule templates obtained through ruleTemplateModel.
	public PlayoffAutoScheduleSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.ruleTemplateModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The caption is set as the checkbox's own text below rather than as a grid label.
		Button button = createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(ControlRegistrationBuilder
				.button(button)
				.bindTo("playoffJitterEnabled"));
	    button.setText(T.T("Spela slutspelsmatcher som hör ihop samtidigt:"));
	
	    
		// The help text describes this as the longest gap, in minutes, between two playoff matches
		// whose winners meet later the same day.
		Spinner playoffJitterSameDay = createInputControl(T.T("Nästa match är samma dag:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(playoffJitterSameDay)
			.bindTo("playoffJitterSameDay")
			.requireThat("playoffJitterEnabled", true)
			.help(T.T("Med den här tiden (i minuter) kan du kontrollera hur lång det som mest får vara mellan två matcher i slutspelsträdet där vinnarna möts i en annan match som spelas senare samma dag.")));
	   
		// The same limit, for when the following match is on a different day.
		Spinner playoffJitter = createInputControl(T.T("Nästa match är nästa dag:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(playoffJitter)
			.bindTo("playoffJitter")
			.requireThat("playoffJitterEnabled", true)
			.help(T.T("Med den här tiden (i minuter) kan du kontrollera hur lång det som mest får vara mellan två matcher i slutspelsträdet där vinnarna möts i en annan match INTE spelas samma dag som de två matcherna.")));
	}
}
