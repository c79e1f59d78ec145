/*
 * Edits the rest-time rules used by automatic scheduling, working on rule templates from the
 * supermodel's rule template model. The table shows one rest summary per template, and doBuildUI
 * lays out rest inputs and checkboxes, each registered with a binding to a template property. The
 * longest-rest and longest-day fields and their adjustment checkboxes are active only while their
 * flag checkbox is set, through requireThat. Annotations give the page its title, path and
 * permissions, and a module requirement that excludes the simple module.
 */
package renterio.settings.dialog.holders.rules.simpleschedule;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.RestText;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsTitle("Vilotider (i minuter) - Automatisk schemal\u00e4ggning")
@SettingsPath("Schema/Automatiskt/Vilotider")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsRequireModule(not = Cup.Modules.simple)
public class SimpleRestSettingsHolder extends
		ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	@Override
	public void addColumns(TableColumnManager<RuleTemplateModel.RuleTemplateTemplate> t) {
		// The rest column shows a range when a maximum is in use, so groupRest 10 with
		// maxGroupRest 60 reads "10 - 60"; otherwise only the minimum, such as "10".
		t.addColumn(T.T("Rest")).label(
				new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
					@Override
					@TableColumnManager.ColumnAsync(defaultValue = "")
					public String apply(RuleTemplateModel.RuleTemplateTemplate t) {
						if (t.useMaxGroupRest) {
							return t.groupRest + " - " + t.maxGroupRest;
						}
						// String concatenation turns the value into text when no maximum is used.
						return "" + t.groupRest;
					}
				}).width(75);
	}

	public SimpleRestSettingsHolder(SuperModel supermodel) {
		// The rule template model is handed to the base viewer as the source of the templates
		// listed and edited here.
		super(supermodel, supermodel.ruleTemplateModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		RestText groupRest = createInputControl(T
				.T("Minsta vila:"), RestText.class,
				SWT.BORDER);
		// The rest field is bound to the template's groupRest property; the restText builder also
		// receives this holder.
		register(ControlRegistrationBuilder.restText(groupRest, this).bindTo("groupRest"));

		inputGrid.createSeparator();

		// The two flag checkboxes come before the inputs they control, and their bound properties
		// are the ones named in the later requireThat calls.
		Button b = createInputControl("NO LABEL", Button.class,
				SWT.CHECK);
		register(ControlRegistrationBuilder.button(b).bindTo("useMaxGroupRest"));
		b.setText(T.T("Limit the longest rest between two games"));

		b = createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(ControlRegistrationBuilder.button(b).bindTo("useMaxDayPlayTime"));
		b.setText(T.T("Limit the maximum day (first game starts to last game ends)"));

		inputGrid.createSeparator();

		RestText maxGroupRest = createInputControl(T.T("L\u00e4ngsta vila:"), RestText.class, SWT.BORDER);
		// Enabled only while useMaxGroupRest is true; the help text states that 0 leaves the pause
		// unlimited and that a small value can stop the scheduler from producing a schedule.
		register(ControlRegistrationBuilder.restText(maxGroupRest, this)
				.bindTo("maxGroupRest")
				.help(T.T("Kontrollera den l\u00e4ngsta vilan ett lag f\u00e5r ha mellan tv\u00e5 efterf\u00f6ljande matcher under en dag. 0 inneb\u00e4r att pausen f\u00e5r vara hur l\u00e5ng som helst. T\u00e4nk p\u00e5 att ett f\u00f6r litet v\u00e4rde kan hindra schemal\u00e4ggaren fr\u00e5n att l\u00e4gga ett schema."))
				.requireThat("useMaxGroupRest", true));

		b = createInputControl("", Button.class, SWT.CHECK);
		// This option depends on the same useMaxGroupRest flag as the longest-rest field above, so
		// both switch together.
		register(ControlRegistrationBuilder.button(b)
				.bindTo("adjustMaxRestForImplicitRounds")
				.requireThat("useMaxGroupRest", true));
		b.setText(T.T("\u00d6ka l\u00e4ngsta vilan med en matchtid n\u00e4r laget m\u00e5ste st\u00e5 \u00f6ver en omg\u00e5ng"));
		GUI.setSmall(b);

		RestText maxDayPlayTime = createInputControl(T.T("L\u00e4ngsta tid f\u00f6rsta/sista match:"), RestText.class, SWT.BORDER);
		// Gated by useMaxDayPlayTime; the help text states that 0 puts no limit on the time
		// between a team's first and last game of a day.
		register(ControlRegistrationBuilder.restText(maxDayPlayTime, this)
				.bindTo("maxDayPlayTime")
				.help(T.T("Den h\u00e4r inst\u00e4llningen begr\u00e4nsar hur l\u00e5ng tid det f\u00e5r g\u00e5 mellan den f\u00f6rsta och sista matchen f\u00f6r ett lag inom en dag.\n0 betyder att det f\u00e5r g\u00e5 hur l\u00e5ng tid om helst mellan f\u00f6rsta och sista match f\u00f6r ett lag en viss dag."))
				.requireThat("useMaxDayPlayTime", true));

		b = createInputControl("", Button.class, SWT.CHECK);
		// This adjustment follows useMaxDayPlayTime, matching the day-length field it sits under.
		register(ControlRegistrationBuilder.button(b)
				.bindTo("adjustMaxDayPlayTimeForImplicitRounds")
				.requireThat("useMaxDayPlayTime", true));
		b.setText(T.T("\u00d6ka l\u00e4ngsta vilan med en matchtid n\u00e4r laget spelar en extra match eller st\u00e5r \u00f6ver en omg\u00e5ng"));
		GUI.setSmall(b);
	}
}
