/*
 * Builds a settings page for the personal details of the organizer's Stripe account: first and
 * last name, street, postal code, city, country and date of birth. Each text field is registered
 * under a binding key of OrganizerStripeSettingsTemplate and gated by the shared mayEdit rule, so
 * all of them follow the same account state. The country combo lists all nations, takes its
 * default from the organizer and stays disabled.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.cup.iface.Organizer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper.Require;
import renterio.verifiers.VerifyMaskListener;

@SettingsPath("Anmälningar/Ekonomi/Stripe")
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Stripe - Personlig information")
@SettingsRequireModule(Modules.onlinePayments)
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class OrganizerStripePersonalSettingsHolder extends ViewerSettingsHolder<OrganizerStripeSettingsTemplate> {

	// Passes a template when it has a non-blank managedAccountId and is not external, or when
	// shouldCreateManagedAccount is set. For example, an id with isExternal false gives true. An
	// id with isExternal true gives true only if shouldCreateManagedAccount is set. A blank id
	// with that flag set also gives true. The cast assumes every template passed in is an
	// OrganizerStripeSettingsTemplate.
	private static Require<ITemplate> mayEdit = new Require<ITemplate>() {
		@Override
		public boolean allow(ITemplate template) {
			OrganizerStripeSettingsTemplate csst = (OrganizerStripeSettingsTemplate) template;
			boolean hasManagedAccountId = !StringUtils.isBlank(csst.managedAccountId);
			boolean isExternalAccount = csst.isExternal;
			return (hasManagedAccountId && !isExternalAccount) || csst.shouldCreateManagedAccount;
		}
	};


	public OrganizerStripePersonalSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerStripeSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
	    {
    		Text firstName = inputGrid.createInputControl(T.T("Förnamn"), Text.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.text(firstName).bindTo("firstName").require(mayEdit));
	    }
	    {
    		Text lastName = inputGrid.createInputControl(T.T("Efternamn:"), Text.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.text(lastName).bindTo("lastName").require(mayEdit));
	    }
	    {
    		Text personal_street = inputGrid.createInputControl(T.T("Gatuadress"), Text.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.text(personal_street).bindTo("personal_street").require(mayEdit));
	    }
	    {
    		Text personal_postal = inputGrid.createInputControl(T.T("Postkod"), Text.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.text(personal_postal).bindTo("personal_postal").require(mayEdit));
	    }
	    {
    		Text personal_city = inputGrid.createInputControl(T.T("Stad"), Text.class, SWT.BORDER);
    		register(ControlRegistrationBuilder.text(personal_city).bindTo("personal_city").require(mayEdit));
	    }
	    {
	        ComboViewer personal_nation = inputGrid.createInputViewer(T.T("Land:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
    		// Shows up to 25 nations in the open drop-down before it scrolls.
    		personal_nation.getCombo().setVisibleItemCount(25);
    		personal_nation.setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll));
    		personal_nation.setLabelProvider(new NameableLabelProvider("<'name'>", personal_nation));
    		personal_nation.setInput(new Object[0]);
    		// The widget is disabled here and the registration is also built with disable(), so
    		// the user cannot change the country from this page.
    		personal_nation.getCombo().setEnabled(false);
    		// The default comes from nation(), so with no organizer the combo starts on Sweden.
    		register(ControlRegistrationBuilder.combo(personal_nation).bindTo("personal_nation").defaultValue(nation(supermodel.getOrganizer())).disable());
	    }
        {
            Text dob = inputGrid.createInputControl(T.T("Födelsedatum:"), Text.class, SWT.BORDER);
            // Only keystrokes that fit the digit mask are accepted, with YYYY-MM-DD as the shown
            // format, for example 1985-04-23.
            dob.addVerifyListener(new VerifyMaskListener("%d%d%d%d-%d%d-%d%d", "YYYY-MM-DD"));
            register(ControlRegistrationBuilder.text(dob).bindTo("dob").require(mayEdit));
        }
	}

	// Supplies the default country: Sweden when there is no organizer, otherwise whatever the
	// organizer reports as its nation.
	private Object nation(Organizer organizer) {
		if (organizer == null) {
			return NationImpl.getSweden();
		}
		return organizer.getNation();
	}
}
