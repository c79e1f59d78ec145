/*
 * Builds the payment-term page for other fees, with all inputs bound to the
 * RegClubFormSettingsModel templates. A master checkbox shows a last payment date to registered
 * teams, followed by a credit-day count and an optional earliest due date. Every input below the
 * master box is tied to hasDueDaysOrDate_other through requireThat. The date selector is also tied
 * to hasDueDate_other, so the controls form a two-level dependency chain.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.DateSelector;
import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Betalningsfrist")
@SettingsTags({"Frist", "Kredit", "Betalningsfrist"})
@SettingsTitle("Betalningsfrist för övriga avgifter")
@SettingsHelp(
		title = "Vad är detta?",
		shortHelp =
				"Har kan du styra om det ska visas en betalningsfrist för lagen som anmäler sig.\n" +
				"Om man väljer att ha ett datum komemr det datumet gälla så länge det inte är passerat. " +
				"Om man anmäler sig efter det valda datumet (eller anmäler sig utan att det finns en " +
				"tidigaste betalningsgräns) kommer systemet använda det antal kreditdagar du valt.")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
public class EconomyOtherDueSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {

	public EconomyOtherDueSettingsHolder(SuperModel supermodel) {
		
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		
		// One variable serves both checkboxes; each is registered before b is reassigned, so each
		// registration keeps its own button.
		Button b;
		
		b = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		b.setText(T.T("Visa senaste betalningsdatum för övriga avgifter för anmälda lag"));
		register(ControlRegistrationBuilder.button(b).
				bindTo("hasDueDaysOrDate_other"));
		
		inputGrid.createSeparator();
		
		Spinner dueDays_other = inputGrid.createInputControl(T.T("Antal kreditdagar övr.avgifter:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(dueDays_other).
				bindTo("dueDays_other").
				requireThat("hasDueDaysOrDate_other", true));
		
		// Second-level switch: per the help text, a chosen date applies until it has passed, after
		// which the credit days are used.
		b = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		b.setText(T.T("Använd en tidigaste betalningsgräns för övr.avgifter"));
		register(ControlRegistrationBuilder.button(b).
				bindTo("hasDueDate_other").
				requireThat("hasDueDaysOrDate_other", true));
		
		// Needs both flags: the date only matters when due terms are shown at all and a fixed
		// earliest date is chosen.
		DateSelector dueDate = inputGrid.createInputControl(T.T("Tidigaste betaldatum"), DateSelector.class, 2);
		register(ControlRegistrationBuilder.calendar(dueDate).
				bindTo("dueDate_other").
				requireThat("hasDueDate_other", true).
				requireThat("hasDueDaysOrDate_other", true));
	}
}
