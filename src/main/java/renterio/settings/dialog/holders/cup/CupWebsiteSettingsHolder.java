/*
 * Builds the cup's website page: the domain code under the environment's website domain, a custom
 * domain, Facebook comments, and Google Analytics and Facebook Pixel identifiers. Each field is
 * bound to a property of the cup model. Privileged users also get a checkbox for adding a redirect
 * from the old address. It is registered with a requirement that is met only when the domain code
 * has been changed in the template being edited.
 */
package renterio.settings.dialog.holders.cup;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper;
import renterio.verifiers.VerifyRegexListener;

@SettingsPath("Cup/Webben [GUD]")
@SettingsTags({"Hemsida", "Länkar", "Domäner", "Adress", "Address", "url"})
@SettingsTitle("Adresser till Cup Managers CMS [GUD]")
public class CupWebsiteSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupWebsiteSettingsHolder(SuperModel superModel) {
		super(superModel, superModel.cupModel());
	}
	
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// A margin-free RowGrid puts the code field and the domain suffix on one labelled row, so
		// they read as a single address.
		RowGrid rg = createInputControl(T.T("Domänkod:"), RowGrid.class, SWT.NONE);
		rg.removeMargins();
		// The trailing true presumably lets the text field take up the spare width of the row,
		// next to the fixed suffix.
		Text code = rg.createControl(Text.class, SWT.BORDER, true);
		// Only lowercase letters, digits and hyphens can be typed. Because the pattern ends in *,
		// an empty code also passes.
		code.addVerifyListener(new VerifyRegexListener("[a-z0-9\\-]*"));
		// The suffix is a plain label that is never bound. It shows the current environment's
		// website domain as it is when the page is built, so a code of "mycup" appears as mycup
		// followed by that domain.
		rg.createControl(CLabel.class, SWT.NONE, false).setText("." + Cup.Environment.getCurrent().websiteDomain());
		register(ControlRegistrationBuilder.text(code).bindTo("website_code"));
		// The redirect checkbox is created and registered only for privileged users, so for
		// everyone else website_code_insertRedirect is never bound.
		if (HierarchyGuard.isGod()) {
			Button insertRedirect = createInputControl("", Button.class, SWT.CHECK);
			insertRedirect.setText(T.T("[GUD] Lägg även in en redirect från den gamla adressen"));
			// The anonymous Require decides, for each template, whether the checkbox setting is
			// allowed.
			register(ControlRegistrationBuilder.button(insertRedirect).bindTo("website_code_insertRedirect").require(new RequireControllerWrapper.Require<ITemplate>() {

				@Override
				public boolean allow(ITemplate itemplate) {
					CupModel.CupTemplate template = (CupModel.CupTemplate) itemplate;
					// The check is allowed only when website_code differs from its saved value,
					// because a redirect from the old address only makes sense once the code has
					// actually changed.
					return getModel().isChanged(template, "website_code");
				}
				
			}));
		}
		
		Text domain = createInputControl(T.T("Egen domän:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(domain).bindTo("website_domain"));

		// An empty label keeps the checkbox in the input column. Its own text serves as the
		// caption.
		Button enableComments = createInputControl("", Button.class, SWT.CHECK);
		enableComments.setText(T.T("Låt besökarna kommentera med sitt facebook-konto"));
		register(ControlRegistrationBuilder.button(enableComments).bindTo("website_enableComments"));
		
		Text googleAnalyticsCode = createInputControl(T.T("Google Analytics-konto:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(googleAnalyticsCode).bindTo("googleAnalyticsCode"));
		
		Text facebookPixelID = createInputControl(T.T("Facebook Pixel ID:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(facebookPixelID).bindTo("facebookPixelID"));
	}
	
}
