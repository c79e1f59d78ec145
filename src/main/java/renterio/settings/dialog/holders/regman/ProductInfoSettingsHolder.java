/*
 * Builds a settings page that edits two multilingual texts on the registration-form settings
 * template: a one-line title bound to shoppingTitle and a taller text area bound to
 * shoppingInformation. The constructor gives the base holder the RegClubFormSettingsModel looked
 * up by class on the super model. doBuildUI then creates each control in the input grid and
 * registers it with a binding, which ties every edit, by property name, to that model's template.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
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

@SettingsPath("Anmälningar/Produkter/Beskrivning")
@SettingsTags("Produkter")
@SettingsTitle("Beskrivning av webshoppen")
@SettingsHelp(title="Webshoppen", shortHelp="Här kan du skriva en kort sammanfattande information om de produkter man kan köpa i turneringens webbshop. De anmälda lagen kommer att se texten när de loggar in till sitt konto.")
@SettingsPermission(Resources.regman)
public class ProductInfoSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {


	public ProductInfoSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}
	


	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		LangTextField titleField = inputGrid.createInputControl(T.T("Titel på webshoppen:"), LangTextField.class, SWT.BORDER);
		// The binding names the template property as a string, so the compiler does not check it
		// against RegClubFormSettingsTemplate.
		register(ControlRegistrationBuilder.langText(titleField)
			.bindTo("shoppingTitle"));
		
		// The layout data is cast to GridData, which throws a ClassCastException if the grid ever
		// assigns another layout data type. Its height hint is fixed at 200 pixels so the area has
		// room for several lines of text.
		LangTextArea shoppingInformationArea = inputGrid.createVerticalInputControl(T.T("Information till lagen:"), LangTextArea.class, SWT.NONE, true);
		((GridData) shoppingInformationArea.getLayoutData()).heightHint = 200;
		register(ControlRegistrationBuilder.langText(shoppingInformationArea)
			.bindTo("shoppingInformation")
			.help(T.T("Texten du fyller i kommer att synas för laget i deras lagkonto.")));

	}


}
