/*
 * Bridges a team-type discount factory and the settings dialog. The supermodel constructor turns
 * the factory's entity ids into selected team type and category templates. The dialog then edits
 * those two sets through the added/removed callbacks, and manifest writes the set differences back
 * to the factory as id removals and additions. Team type ids and category ids share the factory's
 * single entity id list, so that list is resolved against both models. toString builds a readable
 * description from the current selection.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.regman.impl.economy.TeamTypeDiscountFactory;

import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;

public class TeamTypeDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<TeamTypeDiscountFactoryTemplate, TeamTypeDiscountFactory> {

    /**
     * Selected team types; the no-argument constructor leaves this empty, and the supermodel
     * constructor replaces it with the templates resolved from the factory.
     */
    public Set<TeamTypesModel.TeamTypeTemplate> teamTypes = new HashSet<>();
    public Set<CategoriesModel.CategoryModelTemplate> categories = new HashSet<>();
    /**
     * Null for templates made with the no-argument constructor, in which case toString falls back
     * to Swedish names and never reports all categories.
     */
    public SuperModel supermodel;

    public TeamTypeDiscountFactoryTemplate(SuperModel supermodel, TeamTypeDiscountFactory df) {
        super(df);
        this.supermodel = supermodel;
        // The same id list feeds both lookups, because manifest stores team type ids and category
        // ids side by side in it.
        teamTypes = supermodel.teamTypesModel().getTeamTypesByIds(df.getEntityIds());
        categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
    }

    public TeamTypeDiscountFactoryTemplate() {
        super(TeamTypeDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, TeamTypeDiscountFactoryTemplate original) {
        // Only the difference the model recorded for this field is applied, so ids that were not
        // touched in the dialog stay as they are; deletions are applied before additions.
        Util.ListDiff<TeamTypesModel.TeamTypeTemplate> teamTypeDiff = model.listChanged(this, "teamTypes");
        for (TeamTypesModel.TeamTypeTemplate lt : teamTypeDiff.deleted) {
            factory.removeEntityId(lt.teamType.getId());
        }
        for (TeamTypesModel.TeamTypeTemplate lt : teamTypeDiff.added) {
            factory.addEntityId(lt.teamType.getId());
        }
        Util.ListDiff<CategoriesModel.CategoryModelTemplate> catDiff = model.listChanged(this, "categories");
        for (CategoriesModel.CategoryModelTemplate lt : catDiff.deleted) {
            factory.removeEntityId(lt.category.getId());
        }
        for (CategoriesModel.CategoryModelTemplate lt : catDiff.added) {
            factory.addEntityId(lt.category.getId());
        }
    }

    @Override
    public String toString() {
        if (teamTypes != null) {
            // The language is looked up again for each team type: the first current cup's language
            // if the supermodel has any current cup, otherwise Swedish.
            List<String> teamTypeNames = Util.convertList(teamTypes, new Util.Converter<TeamTypesModel.TeamTypeTemplate, String>() {
                @Override
                public String convert(TeamTypesModel.TeamTypeTemplate s) {
                    Language lang = LanguageImpl.svenska();
                    if (supermodel != null && supermodel.cupModel().getCurrent(true).size() > 0)
                        lang = supermodel.cupModel().getCurrent(true).get(0).language;
                    return s.name.get(lang);
                }
            });
            // Copying into a TreeSet orders the short names by the templates' natural ordering, so
            // the description does not depend on HashSet iteration order.
            List<String> categoryNames = Util.convertList(new TreeSet<>(categories), new Util.Converter<CategoriesModel.CategoryModelTemplate, String>() {
                @Override
                public String convert(CategoriesModel.CategoryModelTemplate s) {
                    return s.shortName;
                }
            });
            // The selection counts as covering every category when its size matches the current
            // category count, for example 4 selected out of 4 current; without a supermodel it
            // stays false.
            boolean allCategories = false;
            if (this.supermodel != null)
                allCategories = supermodel.categoriesModel().getCurrent(true).size() == categoryNames.size();
            return TeamTypeDiscountFactory.describe(amount, teamTypeNames, categoryNames, allCategories);
        } else return TeamTypeDiscountFactory.describe(amount, Collections.<String>emptyList(), Collections.<String>emptyList(), false);
    }

    @Override
    public boolean addedTeamType(SuperModel supermodel, TeamTypesModel.TeamTypeTemplate template) {
        // Delegates to the inherited addToTemplateCollectionIfAll, with the full list of current
        // team types as the reference set.
        return addToTemplateCollectionIfAll(teamTypes, template, supermodel.teamTypesModel().getCurrent(true));
    }

    @Override
    public boolean removedTeamType(SuperModel supermodel, TeamTypesModel.TeamTypeTemplate template) {
        // Returns true only when the template was in the selection.
        return teamTypes.remove(template);
    }

    @Override
    public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
    }

    @Override
    public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        // Same contract as removedTeamType: true only if the category was selected.
        return categories.remove(template);
    }
}
