/*
 * Edits the association register of the current edition as a list of templates, one per register
 * entry. build loads every entry into a template, and imports fill the annotated fields, with
 * getNation turning the Land column into a Nation and asking the user when the code is unknown.
 * manifest writes each template back by deleting and inserting register rows addressed by edition,
 * nation and name. getAssociationTemplates matches discount factory entries back to the current
 * templates by nation id and name.
 */
package renterio.settings.dialog.models.regman;

import common.Tuple;
import common.imports.ImportObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.common.AssociationRegister;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;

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

public class AssociationsModel extends ObjectTemplateModel<AssociationsModel.AssociationsTemplate>
{
    /**
     * Nation and name together are what manifest deletes and inserts by, so two templates sharing
     * both would write to the same register row.
     */
    @Unique(value={"name", "nation"},
    		message="Två föreningar från samma land får inte ha samma namn!",
            link= AssociationsSettingsHolder.class)
    public static class AssociationsTemplate extends ObjectTemplate
    {
        public AssociationRegister.AssociationEntry association;

        @ImportField(column = "Land", require = true, storeKey = "nationKeys")
        public Nation nation;

        @ImportField(column = "Namn", require = true)
        public String name;

        @ImportField(column = "Förenings-ID")
        public String associationId;

        @ImportField(column = "Föreningsregion")
        public String region;

        public AssociationsTemplate(AssociationRegister.AssociationEntry entry)
        {
            association = entry;
            associationId = entry.associationId;
            name = entry.name;
            region = entry.region;
            // The nation is resolved from the stored id through NationImpl.SQL rather than copied
            // from the entry.
            nation = (Nation) NationImpl.SQL.getEntity(entry.nationId);
        }

        public AssociationsTemplate()
        {
        }


        @Override
        public String toString()
        {
            return name;
        }
        
        @ImportMethod("Land")
        public static ImportObject<Nation> getNation(String _value, ImportTemplateParserListener.ImportRealizationContext context)
        {
        	// The code is looked up as given; only when no nation matches is the user shown a
        	// dialog seeded with the trimmed, lower-cased value.
        	Nation nation = (Nation) NationImpl.getByCodes.getEntity(_value);
        	boolean save = false;
        	String value = _value.trim().toLowerCase();
        	if (nation == null) {
	            ChooseNationDialog dialog = new ChooseNationDialog(null, value);
	
	            // A positive dialog result ends the whole import by throwing, so no ImportObject
	            // is returned for that row.
	            if (dialog.open() > 0) {
	                throw new RuntimeException("User aborted!");
	            }
	            nation = dialog.getNation();
	            save = dialog.shouldSave();
        	}
        	// save carries the dialog's choice back with the nation; it stays false when the code
        	// matched directly.
        	return new ImportObject<Nation>(nation, save);
        }

    }

    private SuperModel supermodel;


    public AssociationsModel(SuperModel supermodel)
    {
        super(supermodel, AssociationsTemplate.class, new AssociationsTemplate[0]);

        this.supermodel = supermodel;
    }


    @Override
    protected void manifest(AssociationsTemplate template, AssociationsTemplate original, ObjectProgressListener pl)
    {
        if (template.removed)
        {
            AssociationRegister.delete(supermodel.getEdition(), template.nation, template.name);
        } else
        {
            // Rows are addressed by nation and name, so when either is edited the row under the
            // original key is deleted first; without this the old row would remain beside the new
            // one.
            if (original != null &&
                    (isChanged("nation") || isChanged("name")))
                AssociationRegister.delete(supermodel.getEdition(), original.nation, original.name);

            AssociationRegister.insert(supermodel.getEdition(), template.nation, template.name, template.associationId, template.region);
        }
    }

    @Override
    public void build(SuperModel supermodel)
    {
        for (AssociationRegister.AssociationEntry entry : AssociationRegister.getAll(supermodel.getEdition()))
            add(new AssociationsTemplate(entry));
    }

    @Override
    public void register(SuperModel supermodel)
    {
    }


	/**
	 * Indexes the entries by (nationId, name), then keeps each current template whose nation id
	 * and name form a key in that index; entries with no template are ignored and a repeated key
	 * only overwrites an earlier entry. Example: entries (1, "A") and (2, "B") with templates (1,
	 * "A") and (1, "B") give a set holding only the first template.
	 */
	public Set<AssociationsTemplate> getAssociationTemplates(Collection<? extends AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry> entries) 
	{
		Map<Tuple<Integer, String>, AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry> entries_map = new HashMap<>();
		for (AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry e : entries) {
			Tuple<Integer, String> key = Tuple.create(e.nationId, e.name);
			entries_map.put(key, e);
		}
		
		Set<AssociationsTemplate> atemplates = new HashSet<AssociationsTemplate>();
		for (AssociationsTemplate at : getCurrent(true)) {
			Tuple<Integer, String> key = Tuple.create(at.nation.getId(), at.name);
			AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry entry = entries_map.get(key);
			if (entry != null)
				atemplates.add(at);
		}
		
		return atemplates;
	}
}
