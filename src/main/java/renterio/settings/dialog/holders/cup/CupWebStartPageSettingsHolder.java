/*
 * Builds a page with one text field, bound to the cup model's site_hostname property, that holds
 * the start page used when the site is embedded.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Webben [GUD]")
@SettingsTags({"Hemsida", "Länkar"})
@SettingsTitle("Startsida vid inbäddning [GUD]")
public class CupWebStartPageSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupWebStartPageSettingsHolder(SuperModel superModel) {
		super(superModel, superModel.cupModel());
	}
	
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// This is created through the holder's createInputControl, not inputGrid, and takes free
		// text with no verify listener, so no format is enforced on the start page.
		Text hostname = createInputControl(T.T("Startsida:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(hostname).bindTo("site_hostname"));
	}
	
}
