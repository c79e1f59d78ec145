/*
 * Edits a discount factory made of a number n and a set of products. The factory-based constructor
 * resolves the entity ids to product templates and copies n. manifest applies the product diff as
 * id removals then additions, and writes n only if the model reports it changed. The product
 * callbacks keep the set current, and toString describes the discount from n.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.Set;

import modules.regman.impl.economy.NFreeProductsDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductsModel.ProductTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class NFreeProductsDiscountFactoryTemplate extends
		DiscountFactoryTemplate<NFreeProductsDiscountFactoryTemplate, NFreeProductsDiscountFactory> {
	public int n;
	public Set<ProductTemplate> products;

	public NFreeProductsDiscountFactoryTemplate(SuperModel supermodel, NFreeProductsDiscountFactory df) {
		super(df);
		products = supermodel.productsModel().getProductTemplatesByIds(df.getEntityIds());
		n = df.getN();
	}

	public NFreeProductsDiscountFactoryTemplate() {
		super(NFreeProductsDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, NFreeProductsDiscountFactoryTemplate original) {
		ListDiff<ProductTemplate> diff = model.listChanged(this, "products");
		for (ProductTemplate lt : diff.deleted) {
			factory.removeEntityId(lt.product.getId());
		}
		for (ProductTemplate lt : diff.added) {
			factory.addEntityId(lt.product.getId());
		}

		// n is written after the product ids and only when changed, so saving a product-only edit
		// leaves the factory's n untouched.
		if (model.isChanged(this, "n")) {
			factory.setN(n);
		}
	}

	@Override
	public String toString() {
		// Uses the unsaved n, so the label tracks edits before manifest runs.
		return NFreeProductsDiscountFactory.describe(n);
	}

	@Override
	public boolean addedProduct(SuperModel supermodel, ProductTemplate template) {
		return addToTemplateCollectionIfAll(products, template, supermodel.productsModel().getCurrent(true));
	}

	@Override
	public boolean removedProduct(SuperModel supermodel, ProductTemplate template) {
		return products.remove(template);
	}
}
