/*
 * Builds the form for the discount that gives free products to registered people, editing
 * templates of the DiscountFactoryModel taken from the SuperModel. doBuildUI adds one checkbox
 * picker whose items come from the SuperModel's products model. It registers that picker under
 * "products", with a default taken from the same model.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductsModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.FreeProductDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The metadata names FreeProductDiscountFactoryTemplate as the template type and takes its
 * settings path from BigClubDiscountsSettingsHolder, like the sibling discount holders.
 */
@AddRemove(value={"Gratis produkter för anmälda personer","Ta bort rabatt"})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp=".")
@RequireTemplateType(FreeProductDiscountFactoryTemplate.class)
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTitle("Gratis produkter för anmälda personer")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsTags({"Rabatter","Ekonomi"})
@SettingsHolder.Multi
public class FreeProductsDiscountsSettingsHolder
			extends
				ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	private RegClubForm<?> form;

	public FreeProductsDiscountsSettingsHolder(final SuperModel supermodel) {
		// The cast needs supermodel.model to return a DiscountFactoryModel; if it returns any
		// other type, a ClassCastException is thrown.
		super(supermodel,(DiscountFactoryModel)supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// The products model both fills the picker, through TemplateContentProvider, and labels
		// it. Two texts cover the cases where all or none of the products are chosen.
		final CheckboxCombo products = inputGrid.createInputViewer(common.T.T("Produkter:"), CheckboxCombo.class, 0);
		products.setContentProvider(new TemplateContentProvider());
		products.setLabelProvider(new SettingsModelLabelProvider<ProductsModel.ProductTemplate>(supermodel.productsModel(),products,common.T.T("Alla produkter"),common.T.T("Inga produkter")));
		products.setInput(supermodel.productsModel());
		register(ControlRegistrationBuilder.checkboxCombo(products)
			.bindTo("products")
			.defaultSupplier(new Supplier<List<ProductsModel.ProductTemplate>>() {
						@Override public List<ProductsModel.ProductTemplate> get() {
							// Runs only when the default is asked for, and then returns
							// getCurrent(true) from the products model.
							return supermodel.productsModel().getCurrent(true);
						}
					})
		);

	}


}
