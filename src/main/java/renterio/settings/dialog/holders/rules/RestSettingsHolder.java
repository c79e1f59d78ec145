/*
 * Builds the settings page for team rest times used by automatic scheduling, plus a table column
 * summarising the rest of each selected rule template. The page lists on/off checkboxes first,
 * then the value fields that each checkbox unlocks through requireThat, so a value can only be
 * edited while its flag is set. Playoff and inter-stage options are added only when the current
 * stages number more than one, and that same test guards both the checkboxes and their value
 * fields.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.restText;
import static renterio.settings.object.ControlRegistrationBuilder.spinner;
import static renterio.util.GUI.setSmall;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.RestText;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.SettingsHolder.SelectAll;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;

/**
 * Besides the usual placement and permissions, the page is marked as not applying to the simple
 * module.
 */
@Multi
@SelectAll
@SettingsTitle("Vilotider (i minuter) - Automatisk schemaläggning")
@SettingsPath("Schema/Automatiskt/Vilotider")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsRequireModule(not = Cup.Modules.simple)
public class RestSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {
	public RestSettingsHolder(final SuperModel model) {
		super(model, model.ruleTemplateModel());
	}
	
	// Adds a name column and a narrow rest column to the template table.
	@Override
	public void addColumns(final TableColumnManager<RuleTemplateTemplate> t) {
		t.addColumn(T.T("Namn"));
		t.addColumn(T.T("Rest")).label(new Function<RuleTemplateTemplate, String>() {
			// The column is asynchronous, showing an empty string until the label has been
			// computed.
			@Override
			@ColumnAsync(defaultValue = "")
			public String apply(final RuleTemplateTemplate t) {
				// With the maximum enabled, the range is shown, e.g. groupRest 30 and maxGroupRest
				// 90 give "30 - 90"; otherwise only the minimum, "30".
				if (t.useMaxGroupRest) {
					return t.groupRest + " - " + t.maxGroupRest;
				}
				
				return "" + t.groupRest;
			}
		}).width(75);
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// The holder's own createInputControl is used here instead of the grid's; the rest-text
		// registration also receives the holder.
		RestText groupRest = this.<RestText> createInputControl(T.T("Minsta vila:"), RestText.class, SWT.BORDER);
		register(restText(groupRest, this).bindTo("groupRest"));

		inputGrid.createSeparator();

		Button b;

		// The grid label is a placeholder; the visible text is put on the checkbox itself just
		// after registration.
		b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(button(b).bindTo("useMaxGroupRest"));
		b.setText(T.T("Limit the longest rest between two games"));

		b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(button(b).bindTo("useMaxDayPlayTime"));
		b.setText(T.T("Limit the maximum day (first game starts to last game ends)"));

		b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(button(b).bindTo("useExtraGroupRest"));
		b.setText(T.T("One (1) of the rests of each team needs to be longer than the minimum rest"));

		b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
		register(button(b).bindTo("useNightRest"));
		b.setText(T.T("Set the minimum time a team needs to rest during the night between two games"));

		// Stage-related flags only make sense with several stages, so they appear only when the
		// current stage list has more than one entry.
		if (supermodel.stagesModel().getCurrent(true).size() > 1) {
			b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
			register(button(b).bindTo("usePlayoffRest").help(T.T("Use this option if you want to have a minimum rest between playoff games that is not the same as the rest you specified above.")));
			b.setText(T.T("Set separate minimum rest for playoff"));

			b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
			register(button(b).bindTo("useInterStageRest").help(T.T("Use this option if you want to have a minimum rest between games in different stages that is not the same as the rest you specified above.")));
			b.setText(T.T("Set separate minimum rest between games in different stages"));

			b = this.<Button> createInputControl("NO LABEL", Button.class, SWT.CHECK);
			register(button(b).bindTo("useMaxInterStageRest"));
			b.setText(T.T("Set maximum rest between games in different stages"));
		}

		inputGrid.createSpace();

		RestText maxGroupRest = this.<RestText> createInputControl(T.T("Längsta vila i gruppspel:"), RestText.class, SWT.BORDER);
		// requireThat links this field to the useMaxGroupRest checkbox; the help text says 0 means
		// no limit on the longest rest.
		register(restText(maxGroupRest, this).bindTo("maxGroupRest").help(T.T("Kontrollera den längsta vilan ett lag får ha mellan två efterföljande matcher under en dag. 0 innebär att pausen får vara hur lång som helst. Tänk på att ett för litet värde kan hindra schemaläggaren från att lägga ett schema.")).requireThat("useMaxGroupRest", true));

		// An empty label keeps the checkbox under its rest field, and setSmall marks it as a
		// sub-option of that field.
		b = this.<Button> createInputControl("", Button.class, SWT.CHECK);
		register(button(b).bindTo("adjustMaxRestForImplicitRounds").requireThat("useMaxGroupRest", true));
		b.setText(T.T("Öka längsta vilan med en matchtid när laget måste stå över en omgång"));
		setSmall(b);
		inputGrid.createSpace();

		RestText maxDayPlayTime = this.<RestText> createInputControl(T.T("Längsta tid första/sista match:"), RestText.class, SWT.BORDER);
		register(restText(maxDayPlayTime, this).bindTo("maxDayPlayTime").help(T.T("Den här inställningen begränsar hur lång tid det får gå mellan den första och sista matchen för ett lag inom en dag.\n0 betyder att det får gå hur lång tid om helst mellan första och sista match för ett lag en viss dag.")).requireThat("useMaxDayPlayTime", true));

		b = this.<Button> createInputControl("", Button.class, SWT.CHECK);
		register(button(b).bindTo("adjustMaxDayPlayTimeForImplicitRounds").requireThat("useMaxDayPlayTime", true));
		b.setText(T.T("Öka längsta dagen med en matchtid om laget har en extra match eller står över en omgång"));
		setSmall(b);
		inputGrid.createSpace();

		RestText extraGroupRest = this.<RestText> createInputControl(T.T("En lång minsta vila:"), RestText.class, SWT.BORDER);
		register(restText(extraGroupRest, this).bindTo("extraGroupRest").help(T.T("En utav vilorna för laget måste vara så lång som värdet du ställer in här.")).requireThat("useExtraGroupRest", true));

		// Night rest uses a plain spinner rather than a rest-text field, unlike the other rest
		// values.
		Spinner nightRest = this.<Spinner> createInputControl(T.T("Minsta nattvila:"), Spinner.class, SWT.BORDER);
		register(spinner(nightRest).bindTo("nightRest").requireThat("useNightRest", true));

		// This repeats the stage count test above, so each value field appears exactly when its
		// checkbox was added.
		if (supermodel.stagesModel().getCurrent(true).size() > 1) {
			RestText playoffRest = this.<RestText> createInputControl(T.T("Minsta vila i slutspel:"), RestText.class, SWT.BORDER);
			register(restText(playoffRest, this).bindTo("playoffRest").requireThat("usePlayoffRest", true));

			RestText interStageRest = this.<RestText> createInputControl(T.T("Minsta vila mellan stadier:"), RestText.class, SWT.BORDER);
			register(restText(interStageRest, this).bindTo("interStageRest").requireThat("useInterStageRest", true));

			RestText maxInterStageRest = this.<RestText> createInputControl(T.T("Längsta vila mellan stadier:"), RestText.class, SWT.BORDER);
			register(restText(maxInterStageRest, this).bindTo("maxInterStageRest").requireThat("useMaxInterStageRest", true));
		}
	}
}
