/*
 * Settings form for the cup's app entries, built on ViewerSettingsHolder over the supermodel's
 * facebookAppModel. The class annotations place it in the settings tree, give it search tags, a
 * title and add/remove labels, and mark it as Multi. doBuildUI creates three bordered text inputs
 * and registers each one, bound by name to a template property.
 */
package renterio.settings.dialog.holders;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.FacebookAppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove({"Ny Facebook-app", "Ta bort app"})
@SettingsPath("Cup/Facebook/Appar")
@SettingsTags({"Facebook", "Gilla", "Kommentar"})
@SettingsTitle("Inställningar")
@SettingsHolder.Multi
public class FacebookAppSettingsHolder extends ViewerSettingsHolder<FacebookAppModel.FacebookAppTemplate> {
  public FacebookAppSettingsHolder(SuperModel supermodel) {
    super(supermodel, supermodel.facebookAppModel());
  }

  @Override
  protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
    // Each bindTo string names the FacebookAppTemplate property that the field above it edits.
    Text domain = inputGrid.createInputControl(T.T("Domän:"), Text.class, SWT.BORDER);
    register(ControlRegistrationBuilder.text(domain).bindTo("domain"));

    Text secret = inputGrid.createInputControl(T.T("Facebook App secret:"), Text.class, SWT.BORDER);
    register(ControlRegistrationBuilder.text(secret).bindTo("secret"));

    Text apiKey = inputGrid.createInputControl(T.T("Facebook App ID:"), Text.class, SWT.BORDER);
    register(ControlRegistrationBuilder.text(apiKey).bindTo("apiKey"));
  }
}
