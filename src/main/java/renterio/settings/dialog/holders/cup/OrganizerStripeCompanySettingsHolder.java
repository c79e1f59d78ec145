/*
 * Edits the company details on the organizer's Stripe settings template: business type, name, tax
 * id, street, postal code, city and country. All fields except country are registered with the
 * mayEdit requirement. Country is registered disabled and defaults to the organizer's nation, or
 * to Sweden when there is no organizer. Both combo widgets are also disabled directly when they
 * are built.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.EnumLabelProvider;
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
import renterio.settings.object.RequireControllerWrapper;

/**
 * A holder of Stripe economy settings.
 */
@SettingsPath(value ="Anm\u00e4lningar/Ekonomi/Stripe")
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Stripe - F\u00f6retagsnformation")
@SettingsRequireModule(Cup.Modules.onlinePayments)
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
public class OrganizerStripeCompanySettingsHolder extends ViewerSettingsHolder<OrganizerStripeSettingsTemplate> {
	
	// Shared by all instances, and it casts each template to OrganizerStripeSettingsTemplate.
	// Example: an external template with an id returns false unless shouldCreateManagedAccount is
	// set. A non-external template with an id returns true. A blank id without that flag returns
	// false.
	private static RequireControllerWrapper.Require<ITemplate> mayEdit = new RequireControllerWrapper.Require<ITemplate>() {
		@Override
		public boolean allow(ITemplate template) {
			OrganizerStripeSettingsTemplate csst = (OrganizerStripeSettingsTemplate)template;
			boolean hasManagedAccountId = !StringUtils.isBlank(csst.managedAccountId);
			boolean isExternalAccount = csst.isExternal;
			
			// Editing is allowed for a non-external account that has a managed account id,
			// or when the create managed account flag is on.
			return (hasManagedAccountId && !isExternalAccount) || csst.shouldCreateManagedAccount;
		}
	};
	
	/**
	 * Constructs a settings holder.
	 * @param supermodel a supermodel
	 */
	public OrganizerStripeCompanySettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerStripeSettingsModel.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// Lists every StripeLegalEntityType value, shown with the two given labels, and defaults
		// to company.
		ComboViewer businessType = inputGrid.createInputViewer(T.T("F\u00f6retagstyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		businessType.setContentProvider(new ArrayContentProvider());
		businessType.setLabelProvider(new EnumLabelProvider(T.T("Individ"), T.T("F\u00f6retag")));
		businessType.setInput(OrganizerStripeSettingsImpl.StripeLegalEntityType.values());
		// The combo widget is disabled at creation, apart from the mayEdit requirement registered
		// below.
		businessType.getCombo().setEnabled(false);
		register(ControlRegistrationBuilder.combo(businessType)
				.bindTo("businessType")
				.defaultValue(OrganizerStripeSettingsImpl.StripeLegalEntityType.company)
				.require(mayEdit));
		
		Text businessName = inputGrid.createInputControl(T.T("F\u00f6retagsnamn"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(businessName).bindTo("businessName").require(mayEdit));
		
		Text businessTaxId = inputGrid.createInputControl(T.T("F\u00f6retagsskattId"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(businessTaxId).bindTo("businessTaxId").require(mayEdit));
		
		Text address_street = inputGrid.createInputControl(T.T("Gatuadress"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(address_street).bindTo("address_street").require(mayEdit));
		
		Text address_postal = inputGrid.createInputControl(T.T("Postkod"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(address_postal).bindTo("address_postal").require(mayEdit));
		
		Text address_city = inputGrid.createInputControl(T.T("Stad"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(address_city).bindTo("address_city").require(mayEdit));
		
		ComboViewer address_nation = inputGrid.createInputViewer(T.T("Land:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Up to 25 nations are visible in the open drop-down.
		address_nation.getCombo().setVisibleItemCount(25);
		address_nation.setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll));
		address_nation.setLabelProvider(new NameableLabelProvider("<'name'>", address_nation));
		address_nation.setInput(new Object[0]);
		address_nation.getCombo().setEnabled(false);
		
		// Country is bound with disable() rather than mayEdit, and its default comes from
		// nation().
		register(ControlRegistrationBuilder.combo(address_nation).bindTo("address_nation").defaultValue(nation(supermodel.getOrganizer())).disable());
	}
	
	// A null organizer falls back to Sweden; otherwise the organizer's own nation is returned.
	private Object nation(Organizer organizer) {
		if(organizer == null) {
			return NationImpl.getSweden();
		}
		
		return organizer.getNation();
	}
}
