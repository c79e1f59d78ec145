/*
 * Holds the set of products tied to a free-product discount factory for editing and writes set
 * changes back as entity-id removals and additions. The factory-based constructor resolves the
 * factory's entity ids to product templates. manifest applies the model's diff of that set, and
 * the product callbacks add or drop templates as the product list changes.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.Set;

import modules.regman.impl.economy.FreeProductDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductsModel.ProductTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class FreeProductDiscountFactoryTemplate
		extends
			DiscountFactoryTemplate<FreeProductDiscountFactoryTemplate, FreeProductDiscountFactory> {
	public Set<ProductTemplate> products;

	public FreeProductDiscountFactoryTemplate(SuperModel supermodel, FreeProductDiscountFactory df) {
		super(df);
		products = supermodel.productsModel().getProductTemplatesByIds(df.getEntityIds());
	}

	public FreeProductDiscountFactoryTemplate() {
		super(FreeProductDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, FreeProductDiscountFactoryTemplate original) {
		// Only products the model sees as removed or added touch the factory; unchanged entries
		// cause no call.
		ListDiff<ProductTemplate> diff = model.listChanged(this, "products");
		for (ProductTemplate lt : diff.deleted) {
			factory.removeEntityId(lt.product.getId());
		}
		for (ProductTemplate lt : diff.added) {
			factory.addEntityId(lt.product.getId());
		}
	}

	@Override
	public String toString() {
		return FreeProductDiscountFactory.describe();
	}

	@Override
	public boolean addedProduct(SuperModel supermodel, ProductTemplate template) {
		// Passes the set, the new template and the product model's current templates to the
		// inherited helper and returns its answer to the caller.
		return addToTemplateCollectionIfAll(products, template, supermodel.productsModel().getCurrent(true));
	}

	@Override
	public boolean removedProduct(SuperModel supermodel, ProductTemplate template) {
		return products.remove(template);
	}
}
