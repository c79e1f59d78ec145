/*
 * Builds the arrival-delay settings page on the edition settings model. For each of six travel
 * modes (car, bus, train, boat, airplane and unknown) it adds a checkbox and a delay spinner, and
 * registers each one through ControlRegistrationBuilder against a named property. Each spinner's
 * registration carries a requireThat on its own mode's checkbox property being true, so every pair
 * works as a toggle plus a value. The class annotations supply the settings path, search tags,
 * title and the planning or cup-admin permissions, and name Cup.Modules.simple in the not
 * attribute of SettingsRequireModule.
 */
package renterio.settings.dialog.holders.edition;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionSettingsModel;
import renterio.settings.dialog.models.EditionSettingsModel.EditionSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Schema/Automatiskt/Ankomsttider")
@SettingsTags({ "Ankomst", "Avgång", "Resa" })
@SettingsTitle("Fördröjning av spelstart vid ankomst via:")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsRequireModule(not = Cup.Modules.simple)
public class EditionArrivalDelaySettingsHolder extends ViewerSettingsHolder<EditionSettingsTemplate> {
	// Passes the EditionSettingsModel held by the supermodel as this holder's model, which matches
	// the EditionSettingsTemplate type parameter.
	public EditionArrivalDelaySettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(EditionSettingsModel.class));
	}
    // Creates the controls in pairs, checkbox then spinner, in a fixed on-screen order. The two
    // locals are reused for every pair, which works only because each control is registered before
    // its variable is overwritten.
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Spinner spinner;
	    Button button;

		// The checkbox is created with the placeholder label string as it stands. Its visible,
		// translated text is set on the button itself two lines below.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleCar")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid via Bil i schemaläggningen")); //$NON-NLS-1$
	    
		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		// The spinner is bound to arrivalDelayCar and carries a requireThat on the car checkbox
		// property being true. The property names are plain strings, so a renamed model field
		// would not be caught at compile time.
		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayCar").requireThat("useArrivalInformationInScheduleCar", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Same pattern for bus. The checkbox property and the spinner's requireThat must use the
		// same Bus name so that the condition points at the right toggle.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleBus")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid via Buss i schemaläggningen")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayBus").requireThat("useArrivalInformationInScheduleBus", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Train pair, following the same naming rule: the bound checkbox property and the
		// spinner's requireThat must match.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleTrain")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid via Tåg i schemaläggningen")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayTrain").requireThat("useArrivalInformationInScheduleTrain", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Boat pair; its spinner depends on useArrivalInformationInScheduleBoat.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleBoat")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid via Båt i schemaläggningen")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayBoat").requireThat("useArrivalInformationInScheduleBoat", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Airplane pair; its spinner depends on useArrivalInformationInScheduleAirplane.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleAirplane")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid via Flygplan i schemaläggningen")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayAirplane").requireThat("useArrivalInformationInScheduleAirplane", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// The sixth pair covers arrivals with an unknown travel mode and uses the None suffix for
		// both properties.
		button = createInputControl("NO LABEL", Button.class, SWT.CHECK); //$NON-NLS-1$
	    register(ControlRegistrationBuilder.button(button).bindTo("useArrivalInformationInScheduleNone")); //$NON-NLS-1$
	    button.setText(T.T("Använd ankomstid med okänt färdmedel i schemaläggningen")); //$NON-NLS-1$

		spinner = createInputControl(T.T("Fördröjning (min):"), Spinner.class, SWT.BORDER); //$NON-NLS-1$

		register(ControlRegistrationBuilder.spinner(spinner).bindTo("arrivalDelayNone").requireThat("useArrivalInformationInScheduleNone", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
