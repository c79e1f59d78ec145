/*
 * Builds the product list page: a table of product templates from the super model's products
 * model, plus an edit form for the selected row. The table has columns for name, price and booked
 * count. The price and booked labels accept any row object and branch on its type, so rows of
 * ProductTemplate and ProductVariantTemplate can share the table. The form adds a bookkeeping
 * account field only when the cup uses the bookkeeping module, and a multilingual description only
 * with jregp.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

import renterio.BookkeepingAccountText;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.EmptySelectionStrategy.EmptySelectionStrategies;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel.ProductVariantTemplate;
import renterio.settings.dialog.models.regman.ProductsModel.ProductTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@Multi
@AddRemove({"Lägg till produkt", "Ta bort produkt"})
@SettingsPath("Anmälningar/Produkter")
@SettingsTags("produkt")
@SettingsTitle("Produkt")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@EmptySelectionStrategy(EmptySelectionStrategies.HIDE)
public class ProductsSettingsHolder extends ViewerSettingsHolder<ProductTemplate> {


	public ProductsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.productsModel());
	}


	// Columns are added in the order name, price, booked. The name column reads the name property
	// by reflection, while the other two compute their text with label functions.
	@Override
	public void addColumns(TableColumnManager<ProductTemplate> t) {
		t.addColumn(T.T("Namn")).reflection("name");
		// A raw Function is used, so apply receives plain Object rows. A row that is a
		// ProductVariantTemplate shows its price turned into text with "" + price; any row that
		// reaches the end returns an empty string.
		t.addColumn(T.T("Pris")).label(new Function() {
			@Override
			public String apply(Object t) {
				if(t instanceof ProductTemplate) {
				
				}
				if(t instanceof ProductVariantTemplate) {
					ProductVariantTemplate template = (ProductVariantTemplate)t;
					return "" + template.price;
				}
				return "";
			}
		});
		// Product rows show "-" so they can be told apart from variants. Variant rows show
		// getBookedCount() of their productVariant, and a variant whose productVariant is null
		// falls through to an empty cell.
		t.addColumn(T.T("Bokade")).label(new Function() {
			@Override
			public String apply(Object t) {
				if(t instanceof ProductTemplate) {
					return "-";
				}
				if(t instanceof ProductVariantTemplate) {
					ProductVariantTemplate template = (ProductVariantTemplate)t;
					if(template.productVariant != null) {
						return "" + template.productVariant.getBookedCount();
					}
				}
				return "";
			}
		});
	}


	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		Text name = createInputControl("Namn:", Text.class, SWT.BORDER);

		register(ControlRegistrationBuilder.text(name)
			.bindTo("name"));
		
		// The bookkeeping account field is built and bound only for cups using the bookkeeping
		// module. For other cups, bookkeepingAccount cannot be edited on this form.
		if(Context.getContext().getCup().uses(Modules.bookkeeping)) {
		
			BookkeepingAccountText btext = inputGrid.createInputControl(T.T("Bokföringskonto"), BookkeepingAccountText.class, SWT.BORDER);
			register(ControlRegistrationBuilder.bookkeepingAccountText(btext).bindTo("bookkeepingAccount"));
		
		}

		LangTextField names = inputGrid.createInputControl(T.T("Översätt namn:"), LangTextField.class, SWT.BORDER);

		register(ControlRegistrationBuilder.langText(names)
			.bindTo("names"));

		// Uses the same jregp condition and the same 250-pixel height hint as the description on
		// the variant form.
		if(Context.getContext().getCup().uses(Modules.jregp)) {
			LangTextArea desc = inputGrid.createVerticalInputControl(T.T("Beskrivning:"), LangTextArea.class, SWT.NONE, false);
			((GridData) desc.getLayoutData()).heightHint = 250;
			register(ControlRegistrationBuilder.langText(desc).bindTo("description"));
		}

	}


}
