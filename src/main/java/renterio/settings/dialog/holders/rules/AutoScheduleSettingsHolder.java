/*
 * Builds the automatic-scheduling page for rule templates: a checkbox bound to oneDayForTeams, two
 * time fields bound to earliestMatchTimes and latestMatchtime, a checkbox bound to
 * latestMatchTimeFixed, and a free-text field bound to timeIntervals. Each control is first
 * created on the input grid and then registered with a builder. The builder binds it to a template
 * property by name and attaches help text, so every string passed to bindTo must match a property
 * name on the template. Separators split the page into three groups: the same-day option, the
 * earliest/latest window and the interval list.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.text;
import static renterio.settings.object.ControlRegistrationBuilder.textTime;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.verifiers.VerifyRegexListener;

/**
 * Edits the rule template model taken from the super model. The annotations set the title, the
 * tree path and the planning or cup-admin permission, and keep the page away from the simple
 * module.
 */
@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsTitle("Speltider - Automatisk schemal\u00e4ggning")
@SettingsPath("Schema/Automatiskt")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
@SettingsRequireModule(not = Cup.Modules.simple)
public class AutoScheduleSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {


	public AutoScheduleSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.ruleTemplateModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {

		Button oneArenaForTeams = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		oneArenaForTeams.setText(common.T.T("Ett lags gruppspelsmatcher spelas p\u00e5 samma dag"));
		register(button(oneArenaForTeams).bindTo("oneDayForTeams").help(common.T.T("\u00c4r rutan iklickad kommer lagen spela alla sina gruppspelsmatcher under en dag. Olika lag kan fortfarande spela p\u00e5 olika dagar")));

		inputGrid.createSeparator();

		Text earliestMatchTimes = createInputControl(common.T.T("Tidigaste speltid (hh:mm):"), Text.class, SWT.BORDER);
		// Both time fields are registered through textTime; the flag is true for the earliest time
		// and false for the latest.
		register(textTime(earliestMatchTimes, true).bindTo("earliestMatchTimes").
				help(common.T.T("Alla matcher som lag i den valda klassen spelar kommer att spelas efter den h\u00e4r tiden.")));

		Text latestMatchtime = createInputControl(common.T.T("Senaste speltid (hh:mm):"), Text.class, SWT.BORDER);
		register(textTime(latestMatchtime, false).bindTo("latestMatchtime").
				help(common.T.T("Alla matcher som lag i den valda klassen spelar kommer att spelas innan den h\u00e4r tiden. Om inte \"Senaste speltid f\u00e5r inte \u00f6vertr\u00e4das\" h\u00e4r nedanf\u00f6r \u00e4r iklickat kommer matcher f\u00e5 spelas efter den h\u00e4r tiden om schemal\u00e4ggningen inte hittar n\u00e5got annat alternativ.")));

		// Per its help text, latestMatchTimeFixed decides whether latestMatchtime is a hard limit,
		// under which scheduling may fail, or may be exceeded when nothing else fits.
		Button b = createInputControl("", Button.class, SWT.CHECK);
		register(button(b).bindTo("latestMatchTimeFixed").help(common.T.T("Om den h\u00e4r knappen \u00e4r iklickad kommer aldrig matcher spelas senare \u00e4n \"Senaste speltid\" anger. Det inneb\u00e4r att schemal\u00e4ggningen kan misslyckas. \u00c4r knappen INTE iklickad kommer matcher f\u00e5 lov att hamna efter \"Senaste speltid\" om inget annat alternativ hittas.")));
		b.setText(common.T.T("Senaste speltid f\u00e5r inte \u00f6vertr\u00e4das"));
		

		inputGrid.createSeparator();

		Text timeIntervals = createInputControl(common.T.T("Tidsintervall (hh:mm-hh:mm,...):"), Text.class, SWT.BORDER);
		register(text(timeIntervals).bindTo("timeIntervals").
				help(common.T.T("Fyll i tidsintervall n\u00e4r klassen f\u00e5r spela sina matcher enligt hh:mm-hh:mm. Flera intervall kan kombineras med kommatecken och det sista intervallet kan l\u00e4mnas \u00f6ppet hh:mm")));
		// The pattern accepts any run of pieces, where each piece is a prefix of hh:mm-hh:mm
		// followed by a comma, with optional spaces around the dash. This keeps half-typed text
		// matching. For example, 08:00-12:00,13:00 matches as the piece 08:00-12:00, followed by
		// the open interval 13:00. The empty string also matches.
		timeIntervals.addVerifyListener(new VerifyRegexListener(
				"^(\\d|\\d\\d|\\d\\d:|\\d\\d:\\d|\\d\\d:\\d\\d|\\d\\d:\\d\\d\\s?-|\\d\\d:\\d\\d\\s?-\\s?\\d|\\d\\d:\\d\\d\\s?-\\s?\\d\\d|\\d\\d:\\d\\d\\s?-\\s?\\d\\d:|\\d\\d:\\d\\d\\s?-\\s?\\d\\d:\\d|\\d\\d:\\d\\d\\s?-\\s?\\d\\d:\\d\\d|\\d\\d:\\d\\d\\s?-\\s?\\d\\d:\\d\\d,|)*$"));
	}
}
