/*
 * Builds the common part of a schedule rule form: a name text field and a disabled checkbox, both
 * bound to the selected ScheduleRuleTemplate of the shared ScheduleRuleModel. Unlike the quality
 * holder, its annotations name no required template type and set no multi or add/remove behaviour.
 */
package renterio.settings.dialog.holders.rules.schedule;

import static common.T.T;
import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.text;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;

@SettingsPath("Schema/Automatiskt/Regler")
@SettingsTitle("Namn på regel")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsRequireModule(not=Cup.Modules.simple)
public class ScheduleRuleSettingsHolder extends ViewerSettingsHolder<ScheduleRuleModel.ScheduleRuleTemplate> {
	public ScheduleRuleSettingsHolder(SuperModel supermodel) {
		// Passes the same ScheduleRuleModel as the quality holder, so both forms edit the same
		// templates.
		super(supermodel,supermodel.model(ScheduleRuleModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {		
		Text name = inputGrid.createInputControl(T("Namn:"),Text.class,SWT.BORDER);
		register(text(name).bindTo("name").help(T("Här kan du skriva in ett namn för att du lättare ska kunna särskilja flera regler")));
		
		// inaktivera
		Button disabled = inputGrid.createInputControl(T("Inaktivera regel:"),Button.class,SWT.CHECK);
		// Bound to "disabled" with no requireThat condition, so it stays editable whatever the
		// other rule fields hold.
		register(button(disabled).bindTo("disabled").help(T("Klicka i denna för att temporärt avaktivera regeln så du kan testa att köra schemaläggningen utan den.")));
	}
}
