/*
 * Provides the team-account settings that decide whether registered teams are asked for arrival
 * and departure details. doBuildUI binds three checkboxes and a multi-language text area to
 * properties of the RegClubFormSettingsTemplate. The departure, per-team and information-text
 * controls each carry requireThat on shouldAskForArrivalInformation being true, so all three
 * depend on the first checkbox. Unlike the price holders, this class does not override
 * register(SuperModel).
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.langText;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

/**
 * The annotations file the page under team-account registrations and give it arrival and departure
 * search tags. They gate it on the regman resource permission and name regman as the required
 * module, with simple under not.
 */
@SettingsPath("Anmälningar/Lagkontot")
@SettingsTags({"Ankomst", "Avresa"})
@SettingsTitle("Ankomstinformation")
@SettingsHelp(title = "Inställningar för ankomstinformation",
shortHelp = "Här kan du välja om lagen ska kunna ange ankomstinformation.\n" +
		"Informationen som lagen anger kan ni se i administrationen och även skriva ut sammanställningar av. \n" +
		"Om ni senare använder den automatiska schemaläggningen kommer vi att ta hänsyn till lagens ankomstinformation för att se till att alla hinner till sin första match.",
url = "http://help.example/klienten-svenska/hantera-anmalningar/ankomstinformation")
@SettingsPermission(Cup.Resources.regman)
@SettingsRequireModule(value = Cup.Modules.regman, not = Cup.Modules.simple)
public class ArrivalInfoSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {

	public ArrivalInfoSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		{
			// The grid label is left empty and the caption is set on the checkbox itself, so the
			// text sits beside the box.
			Button b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			b.setText(T.T("Be lagen om ankomstinformation"));
			register(button(b).bindTo("shouldAskForArrivalInformation").help(T.T("Är rutan iklickad kommer lagen kunna ange ankomstinformation när de anmält sig till turneringen. \nDe kan ange ankomsttid och dag, vilket sätt de reser med samt en fritextbeskrivning")));
		}
		{
			Button b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			b.setText(T.T("Be lagen om information om deras avresa"));
			// Departure details depend on the arrival switch. With shouldAskForArrivalInformation
			// false, this binding's condition is not met.
			register(button(b).bindTo("shouldAskForDepartureInformation").requireThat("shouldAskForArrivalInformation", true).help(T.T("Är rutan iklickad kan lagen förutom ankomstinformation också ange hur och när de tänker lämna turneringen.")));
		}
		{
			Button b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			b.setText(T.T("Ankomstinformation per lag"));
			register(button(b).bindTo("arrivalInformationPerTeam").requireThat("shouldAskForArrivalInformation", true).help(T.T("Är rutan iklickad måste lagen fylla i ankomstinformation för varje lag i sin anmälan")));
		}
		{
			// The text area is created through the vertical variant. Its GridData heightHint of
			// 200 gives the information text a fixed initial height.
			LangTextArea t = inputGrid.createVerticalInputControl(T.T("Information till lagen:"), LangTextArea.class, SWT.NONE, true);
			((GridData) t.getLayoutData()).heightHint = 200;
			register(langText(t).bindTo("arrivalInformation").requireThat("shouldAskForArrivalInformation", true).help(T.T("Texten du fyller i kommer att synas för laget under rubriken Ankomstinformation.")));
		}
	}
}
