/*
 * Provides an editor page for the template in the DiscountFactoryModel that gives each team a
 * number of free products. doBuildUI builds a spinner bound to "n", the number of free products
 * per team. It also builds a checkbox combo over the supermodel's products model, bound to
 * "products", whose default supplier returns that model's current products.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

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
import renterio.settings.dialog.models.regman.discounts.NFreeProductsDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * "\\X" in the title and help is a Java escape for a literal backslash followed by X. Apart from
 * the template type NFreeProductsDiscountFactoryTemplate, the annotations match the other discount
 * pages.
 */
@SettingsHolder.Multi
@AddRemove({"\\X antal gratis produkter per lag", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({"Rabatter", "Ekonomi"})
@SettingsTitle("\\X antal gratis produkter per lag")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(NFreeProductsDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "\\X stycken gratis produkter av en viss typ per lag")
public class NFreeProductsDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	
	private RegClubForm<?> form;
	// Hands the DiscountFactoryModel from the supermodel to the base and stores the form.
	public NFreeProductsDiscountsSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// The spinner gives n, which the label reads as how many free products each team gets.
		final Spinner n = inputGrid.createInputControl(T.T("Hur m\u00e5nga gratisprodukter f\u00e5r varje lag?"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(n).bindTo("n"));
		
		final CheckboxCombo products = inputGrid.createInputViewer(T.T("Produkter:"), CheckboxCombo.class, SWT.NONE);
		products.setContentProvider(new TemplateContentProvider());
		products.setLabelProvider(
			new SettingsModelLabelProvider(supermodel.productsModel(), products, T.T("Alla produkter"), T.T("Inga produkter")));
		// The products model serves as input for TemplateContentProvider and as the source for the
		// label provider, which also gets texts for all products and for no products.
		products.setInput(supermodel.productsModel());
		register(ControlRegistrationBuilder.checkboxCombo(products).bindTo("products").defaultSupplier(new Supplier<List<ProductsModel.ProductTemplate>>() {
			@Override
			public List<ProductsModel.ProductTemplate> get() {
				return supermodel.productsModel().getCurrent(true);
			}
		}));
	}
}
