/*
 * Adds overage settings to each template of the categories model: whether the august rules apply,
 * the exception maximum and whether a dispensation must be requested. init reads the values
 * through CategoryOverageWrapper from the stored category. manifest writes back only the changed
 * ones through a new wrapper on the parent's category.
 */
package renterio.settings.dialog.models.regman;

import modules.regman.util.CategoryOverageWrapper;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ExtendedObjectTemplate;
import renterio.settings.object.ExtendedObjectTemplateModel;

public class CategoryOverageModel
        extends ExtendedObjectTemplateModel<CategoryOverageModel.CategoryOverageTemplate, CategoriesModel.CategoryModelTemplate>
{
    public static class CategoryOverageTemplate extends ExtendedObjectTemplate<CategoriesModel.CategoryModelTemplate>
    {
        private boolean augustRulesEnabled;
        private int exceptionMax;
        private boolean mustRequest;

        public CategoryOverageTemplate(CategoriesModel.CategoryModelTemplate parentTemplate)
        {
            super(parentTemplate);
        }

        @Override
        public void init(CategoriesModel.CategoryModelTemplate categoryTemplate, SuperModel supermodel)
        {
            // A category not stored yet has nothing to read, so the template starts with the rules
            // off, an exception maximum of 0 and no request required.
            if (categoryTemplate.category != null)
            {
                CategoryOverageWrapper cow = new CategoryOverageWrapper(null, categoryTemplate.category);
                augustRulesEnabled = cow.augustRulesEnabled();
                exceptionMax = cow.getExceptionMax();
                mustRequest = cow.mustRequestDispensation();
            } else
            {
                augustRulesEnabled = false;
                exceptionMax = 0;
                mustRequest = false;
            }
        }

        @Override
        public String toString()
        {
            return parentTemplate.name;
        }
    }

    public CategoryOverageModel(SuperModel supermodel)
    {
        super(CategoryOverageTemplate.class, supermodel.categoriesModel());
    }

    @Override
    public void manifest(CategoryOverageTemplate template, CategoryOverageTemplate original, CategoriesModel.CategoryModelTemplate parentTemplate)
    {
        // Removed templates write nothing; the rest need parentTemplate.category to be set, which
        // for a new category happens only in CategoriesModel.manifest.
        if (!template.removed)
        {
            CategoryOverageWrapper cow = new CategoryOverageWrapper(null, parentTemplate.category);

            if (isChanged(template, "mustRequest"))
            {
                cow.setMustRequestDispensation(template.mustRequest);
            }
            if (isChanged(template, "augustRulesEnabled"))
                cow.setAugustRulesEnabled(template.augustRulesEnabled);
            if (isChanged(template, "exceptionMax"))
                cow.setExceptionMax(template.exceptionMax);
        }
    }
}
