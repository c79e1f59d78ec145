package renterio.settings.dialog.models.regman;

import common.Util;
import common.Util.Converter;
import common.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.impl.LicenseImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.SuperModel.ForceBuild;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * The model for the collection of referee licenses and its transfer to and from instances of License.
 * 
 */
public class RefereeLicensesModel extends ObjectTemplateModel<RefereeLicensesModel.RefereeLicenseTemplate> {
    /**
     * The model for the referee licenses of the edition and subcup.
     */
    private SuperModel superModel;
    private Cup cup;

    /**
     * The template for referee licenses.
     * 
     */
    public static class RefereeLicenseTemplate extends ObjectTemplate {
        public License license;
        @OrderableRank
        public int rank;
        @Validate(predicate = HasDefaultLanguagePredicate.class, message = "Licensen måste ha ett namn på cupens standardspråk")
        public Map<Language, String> name;
        public List<Referee.RefereePositions> positions;
        public List<CategoryModelTemplate> categories;

        public RefereeLicenseTemplate() {
            this.name = new HashMap<Language, String>();
            this.positions = new ArrayList<Referee.RefereePositions>();
            this.categories = new ArrayList<CategoryModelTemplate>();
        }

        /**
         * Categories are taken from the categories model's templates, so they compare equal to
         * that model's entries.
         */
        public RefereeLicenseTemplate(License license, SuperModel supermodel) {
            this.license = license;
            this.rank = license.getRank();
            this.positions = license.getPositions();
            this.categories = new ArrayList<CategoryModelTemplate>(supermodel.categoriesModel().getCategoryTemplates(
                            license.getAllowedCategories()));

            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(license);
            name = edw.getDescriptions(EntityDescriptionContext.RefereeLicenseName);
        }

        public String toString() {
            // Falls back to an empty string when there is no name in the cup's default language.
            // The cup comes from the global context, not from this model.
            return Util.coalesce(new String[] {name.get(Context.getContext().getCup().getDefaultLanguage()), ""});
        }
    }

    /**
     * Creates the model.
     * 
     * @param superModel holds a reference to the edition
     */
    public RefereeLicensesModel(SuperModel superModel) {
        super(superModel, RefereeLicenseTemplate.class, new RefereeLicenseTemplate[] {});
        this.superModel = superModel;
        this.cup = superModel.getCup();
    }

    /**
     * Transfers the licenses from their template to an actual instance and if removed removes the instance
     * from the entity model.
     * 
     * Changes are transfered on a per-field basis:
     * <ul>
     * <li>If the name of the license was changed, the name-tags associated with the license is updated.
     * <li>If the rank was changed, it is set.
     * <li>If the valid positions for the license was changed, they are updated.
     * <li>If the categories to which this license may be valid have changed, they are adjusted.
     * </ul>
     */
    @Override
    public void manifest(RefereeLicenseTemplate template, RefereeLicenseTemplate original,
                    ObjectProgressListener progressListener) {
        if (template.removed) {
            if (template.license != null) {
                template.license.remove();
            }
        } else {
            // A new license gets only its name here. Rank, positions and categories are written
            // only when an existing license is manifested.
            if (template.license == null) {
                // toString supplies the default-language name, or an empty string if that name is
                // missing.
                template.license = LicenseImpl.construct(template.toString(), superModel.getEdition(),
                                superModel.getSubCup());

                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.license);
                edw.setDescriptions(EntityDescriptionContext.RefereeLicenseName, template.name);
            } else {
                if (isChanged(template, "name")) {
                    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.license);
                    edw.setDescriptions(EntityDescriptionContext.RefereeLicenseName, template.name);
                }
                if (isChanged(template, "rank")) {
                    template.license.setRank(template.rank);
                }
                if (isChanged(template, "positions")) {
                    template.license.setRefereePositions(template.positions);
                }
                if (isChanged(template, "categories")) {
                    // Categories are converted from their templates back to Category entities
                    // before being stored on the license.
                    template.license.setAllowedCategories(Util.convertList(template.categories, new Converter<CategoryModelTemplate, Category>() {
                        @Override
                        public Category convert(CategoryModelTemplate categoryTemplate) {
                            return categoryTemplate.category;
                        }
                    }));
                }
            }
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // One template per license of the edition and subcup, in the order getLicenses returns
        // them.
        List<License> licenses = LicenseImpl.getLicenses(supermodel.getEdition(), supermodel.getSubCup());
        for (License license : licenses) {
            this.add(new RefereeLicenseTemplate(license, supermodel));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        // The handlers do nothing themselves. They exist so category additions and removals carry
        // @ForceBuild for this model.
        supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoryModelTemplate>() {
            @Override
            @ForceBuild
            public void removed(CategoryModelTemplate template) {}
            
            @Override
            @ForceBuild
            public void added(CategoryModelTemplate template) {}
        });
    }
    
    /**
     * Returns templates for the supplied list of licenses.
     * 
     * @param licenses list of referee licenses
     * @return a set with the corresponding templates
     */
    public Set<RefereeLicenseTemplate> getLicenseTemplates(List<License> licenses){
        // Matching uses List.contains, so license equality decides membership.
        Set<RefereeLicenseTemplate> templates = new HashSet<RefereeLicenseTemplate>();
        
        for (RefereeLicenseTemplate template:this.getCurrent(true)){
            if (licenses.contains(template.license)){
                templates.add(template);
            }
        }
        
        // A null entry in the input yields a null element in the returned set. Callers must allow
        // for it.
        if (licenses.contains(null)) templates.add(null);
        
        return templates;
    }
}
