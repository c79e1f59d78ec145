/*
 * Lists and edits the internal associations registered for the super model's sport, one template
 * per register entry; an import can also fill the fields from table columns. Templates must be
 * unique by name, nation and sport together. manifest keeps the register in step: a removed
 * template deletes its entry. A changed nation or name deletes the entry under the original key. A
 * new or changed template is then inserted with all its fields.
 */
package renterio.settings.dialog.models.regman;

import common.imports.ImportObject;

import modules.common.InternalAssociationRegister;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

import renterio.regman.manager.imports.ChooseNationDialog;
import renterio.settings.dialog.ImportTemplateParserListener;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.ImportField;
import renterio.settings.dialog.annotations.ImportMethod;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.holders.regman.association.AssociationsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * InternalAssociationsModel, model for interna föreningar.
 * 
 *
 */
public class InternalAssociationsModel extends ObjectTemplateModel<InternalAssociationsModel.InternalAssociationsTemplate> {
	private SuperModel supermodel;
	
	@Unique(value = {"name", "nation", "sport"}, message = "Två föreningar från samma land får inte ha samma namn!", link = AssociationsSettingsHolder.class)	
	public static class InternalAssociationsTemplate extends ObjectTemplate {
		// The register entry this template was built from; it is null for templates made with the
		// no-arg constructor, and manifest clears it when the nation or name changes.
		public InternalAssociationRegister.InternalAssociationEntry association;

		@ImportField(column = "Land", require = true, storeKey = "nationKeys")
		public Nation nation;
		
		@ImportField(column = "Namn", require = true)
		public String name;
		@ImportField(column = "Förenings-ID")
		public String associationId;
		@ImportField(column = "Föreningsregion")
		public String region;
		@ImportField(column = "Gatuadress")
		public String street;
		@ImportField(column = "Stad")
		public String city;
		@ImportField(column = "Postkod")
		public String postal;
		
		public InternalAssociationsTemplate(InternalAssociationRegister.InternalAssociationEntry association) {
			this.association = association;
			this.associationId = association.associationId;
			this.name = association.name;
			this.region = association.region;
			// The stored nation id is turned into a Nation entity through NationImpl.SQL.
			this.nation = (Nation) NationImpl.SQL.getEntity(association.nationId);
			this.street = association.street;
			this.city = association.city;
			this.postal = association.postal;
		}
		
		public InternalAssociationsTemplate() {
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		@ImportMethod("Land")
        public static ImportObject<Nation> getNation(String rawValue, ImportTemplateParserListener.ImportRealizationContext context) {
			Nation nation = (Nation) NationImpl.getByCodes.getEntity(rawValue);
			boolean save = false;
			String value = rawValue.trim().toLowerCase();
			if (nation == null) {		
				ChooseNationDialog dialog = new ChooseNationDialog(null, value);
				if (dialog.open() > 0) {
					throw new RuntimeException("User aborted!");
				}
				nation = dialog.getNation();
				save = dialog.shouldSave();
			}
			return new ImportObject<Nation>(nation, save);
        }
	}
	
	public InternalAssociationsModel(SuperModel supermodel) {
	    super(supermodel, InternalAssociationsTemplate.class, new InternalAssociationsTemplate[0]);
	    this.supermodel = supermodel;
    }
	
	@Override
	protected void manifest(InternalAssociationsTemplate template, InternalAssociationsTemplate original, ObjectProgressListener pl) {	
	    // Removal uses the template's current sport, nation and name, the same triple the Unique
	    // rule checks.
	    if (template.removed) {
	        InternalAssociationRegister.delete(supermodel.getSport(), template.nation, template.name);
	    } else {
	        // Nation and name form the register key, so when either changes, the entry under the
	        // original's key is deleted before the insert below.
	        if (original != null && (isChanged(template, "nation") || isChanged(template, "name"))) {
	            InternalAssociationRegister.delete(supermodel.getSport(), original.nation, original.name);
	            template.association = null;
	        }
	        
	        // A null original marks a new template, which is inserted even if isChanged reports
	        // nothing.
	        if (isChanged(template) || original == null) {
	        	InternalAssociationRegister.insert(supermodel.getSport(), template.nation, template.name, template.associationId, template.region, template.street, template.city, template.postal);
	        }
	    }
	}

	@Override
	public void build(SuperModel supermodel) {
		// Each register entry for the super model's sport becomes one template.
		for (InternalAssociationRegister.InternalAssociationEntry association : InternalAssociationRegister.getAll(supermodel.getSport())) {
			add(new InternalAssociationsTemplate(association));
		}
	}
    
    @Override
    public void register(SuperModel supermodel) {
    	// do nothing
    }
}
