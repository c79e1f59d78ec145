/*
 * Builds a one-checkbox page that decides whether registrations also take allergies, bound to
 * mayChooseAllergy on IndividualSpecialFoodModel templates. It overrides template selection so
 * that the page keeps the first set of templates it is given.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import java.util.Collection;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.IndividualSpecialFoodModel;
import renterio.settings.dialog.models.regman.IndividualSpecialFoodModel.IndividualSpecialFoodFormTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Inställningar för din anmälan
 */
@SettingsPath("Anmälningar/Boende & mat/Specialmat")
@SettingsTags({"Specialmat", "Matpreferenser"})
@SettingsTitle("Ta även emot allergier (gäller för alla alternativ)")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(value = Cup.Modules.regman, not = Cup.Modules.simple)
public class IndividualSpecialFoodFormSettingsHolder extends ViewerSettingsHolder<IndividualSpecialFoodFormTemplate> {

	public IndividualSpecialFoodFormSettingsHolder(SuperModel supermodel) {
		
		// Takes its templates from IndividualSpecialFoodModel rather than the registration form
		// model used by the other regman pages.
		super(supermodel, supermodel.model(IndividualSpecialFoodModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		
		
		Button mayChooseAllergy = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		mayChooseAllergy.setText(T.T("Ta emot allergier?"));
		register(ControlRegistrationBuilder.button(mayChooseAllergy).
				bindTo("mayChooseAllergy"));
	}
	
	// Forwards a selection to the base class only while nothing is selected yet; once any template
	// is selected, later calls are ignored. For example, a first call with one template is passed
	// on, and a second call with a different template leaves the selection unchanged.
	@Override
	public void setSelectedTemplates(Collection<? extends ITemplate> templates) {
		
		if (getSelectedTemplates().size() <= 0) {
			super.setSelectedTemplates(templates);
		}
	}
}
