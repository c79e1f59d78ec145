/*
 * Edits a tournament's list of custom development entries, one template per entry, with every
 * template sharing the same price settings object. manifest does nothing per template. Instead,
 * once any template has been manifested, doHandleManifestationChange rebuilds the whole list from
 * the current templates and replaces the stored list in one call. The model is registered with
 * CustomerPriceSettingsModel through the super model.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Tournament;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.cup.impl.CustomerPriceSettingsImpl.CustomDevelopment;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CustomerPriceSettingsExtraModel extends ObjectTemplateModel<CustomerPriceSettingsExtraModel.CustomerPriceSettingsExtraTemplate> {

	public static class CustomerPriceSettingsExtraTemplate extends ObjectTemplate {
		public CustomerPriceSettings settings;
		
		public String name;
		public int price;
		public String description;
		
		public CustomerPriceSettingsExtraTemplate() {
		}
		
		/**
		 * With null settings the development argument is ignored and every field keeps its
		 * default.
		 */
		public CustomerPriceSettingsExtraTemplate(CustomerPriceSettings settings, CustomDevelopment development) {
			if (settings != null) {
				this.settings = settings;
				this.name = development.name;
				this.price = development.price;
				this.description = development.description;
			}
		}

		
	}
	
	private Tournament tournament;

	public CustomerPriceSettingsExtraModel(SuperModel superModel) {
		super(superModel, CustomerPriceSettingsExtraTemplate.class);
		tournament=superModel.getTournament();
	}

	@Override
	public void manifest(CustomerPriceSettingsExtraTemplate template, CustomerPriceSettingsExtraTemplate original, ObjectProgressListener pl) {
	}

	@Override
	public void build(SuperModel supermodel) {
		CustomerPriceSettings cps = CustomerPriceSettingsImpl.byTournament(supermodel.getTournament());
		// When the tournament has no price settings no templates are added, so the list starts
		// empty.
		if (cps!=null) {
			List<CustomDevelopment> customDevelopments = cps.getCustomDevelopment();
			for(CustomDevelopment cd:customDevelopments){
				add(new CustomerPriceSettingsExtraTemplate(cps, cd));
			}
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doHandleManifestationChange(ProgressListener pl, Set<CustomerPriceSettingsExtraTemplate> manifestedTemplates) {
		// The stored list is replaced as a whole: whichever templates getCurrent(true) returns
		// become the entries, in its iteration order.
		if(manifestedTemplates.size() > 0) {
			List<CustomDevelopment> list = new ArrayList<>();
			for (CustomerPriceSettingsExtraTemplate cpet : getCurrent(true)) {
				list.add(new CustomDevelopment(cpet.name, cpet.price, cpet.description));
			}
			// Settings are looked up again by the tournament captured in the constructor; if none
			// exist, the rebuilt list is dropped.
			CustomerPriceSettings cps=CustomerPriceSettingsImpl.byTournament(tournament);
			if (cps != null) {
				cps.setCustomDevelopment(list);						
			}
		}
		
	}

}
