/*
 * Shows an HTML blank slate at the products holder's path and offers an action that creates a
 * sample product. It watches the product and product-variant models and takes focus while there
 * are no products. After the action creates a product, it sends the user to the holder's top node.
 */
package renterio.settings.dialog.blankslates;

import common.T;

import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.blankslates.base.HTMLBlankSlateURL;
import renterio.settings.dialog.blankslates.base.HTMLSettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.holders.regman.ProductsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductsModel;

@SettingsPathFromHolder(ProductsSettingsHolder.class)
@HTMLBlankSlateURL("blankslates/products.html")
public class ProductsBlankSlate extends HTMLSettingsBlankSlate {

	public ProductsBlankSlate(SuperModel supermodel) {
		super(supermodel);
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.productsModel());
		supermodel.register(this, supermodel.productVariantsModel());
	}

	@Override
	public boolean shouldGrabFocus() {
		// Focus is claimed only while getCurrent(true) returns no products, so the action below
		// turns this false.
		return supermodel.productsModel().getCurrent(true).isEmpty();
	}

	@Override
	protected void handleAction(String action, SuperModel model, SettingsBlankSlateListener listener) {
		// The action is matched by prefix, so any action string starting with skapa-keps triggers
		// it and all other actions are ignored.
		if (action.startsWith("skapa-keps")) {
			ProductsModel pmodel = model.productsModel();
			ProductsModel.ProductTemplate template = pmodel.create();
			// The name goes through T.T, so the product gets the translated form of Keps.
			template.name = T.T("Keps");
			pmodel.reRank(null);
			pmodel.handleSingleChange(template);
			listener.showPath(""); // Goto top node (which will be Products since we are in a holder)
		}
	}
}
