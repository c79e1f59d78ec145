/*
 * Builds the edit form for a single product variant, bound to templates of the super model's
 * product variants model. doBuildUI lays out the name, the translated names, the price and a
 * quantity limit. It adds a multilingual description and a minimum-per-team spinner only when the
 * current cup uses the jregp module, so the set of fields depends on the cup context at build
 * time. Unlike the other holders, register files this holder under the cup model rather than under
 * the variants model passed to the constructor.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.VatText;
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
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove({"Lägg till variant", "Ta bort variant"})
@SettingsPath("Anmälningar/Produkter")
@SettingsTags("produkt")
@SettingsTitle("Produktvariant")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@EmptySelectionStrategy(EmptySelectionStrategies.HIDE)
public class ProductVariantsSettingsHolder extends ViewerSettingsHolder<ProductVariantTemplate> {


	public ProductVariantsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.productVariantsModel());
	}
	


	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		// The base name uses a plain Text created through the holder's own createInputControl.
		// Translations are edited separately in the names field below.
		Text name = createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);

		register(ControlRegistrationBuilder.text(name)
			.bindTo("name"));
		
		LangTextField names = inputGrid.createInputControl(T.T("Översätt namn:"), LangTextField.class, SWT.BORDER);

		register(ControlRegistrationBuilder.langText(names)
			.bindTo("names"));


		// The module check reads the global context once while the UI is built. For cups without
		// jregp the description control is never created or bound.
		if(Context.getContext().getCup().uses(Modules.jregp)) {
			LangTextArea desc = inputGrid.createVerticalInputControl(T.T("Beskrivning:"), LangTextArea.class, SWT.NONE, false);
			((GridData) desc.getLayoutData()).heightHint = 250;
			register(ControlRegistrationBuilder.langText(desc).bindTo("description"));
		}

		VatText price = createInputControl(T.T("Pris:"), VatText.class, SWT.BORDER);

		// The price registration takes the super model and the TransactionFee.other category in
		// addition to the control, unlike the other registrations here.
		register(ControlRegistrationBuilder.vatText(price, supermodel, ControlRegistrationBuilder.TransactionFee.other)
			.bindTo("price"));
		
		
		// No minimum or maximum is set, so the spinner keeps the SWT default range of 0 to 100.
		Spinner limit = createInputControl(T.T("Begränsat antal:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(limit)
			.bindTo("limit"));
		
		// The same jregp check is repeated here instead of being merged with the one above, which
		// places this spinner after price and limit in the layout.
		if(Context.getContext().getCup().uses(Modules.jregp)) {
			Spinner minPerTeam = createInputControl(T.T("Minsta antal per lag:"), Spinner.class, SWT.BORDER);
			register(ControlRegistrationBuilder.spinner(minPerTeam)
					.bindTo("minPerTeam"));
		}
		
		


	}


	// Overrides the base registration so the super model associates this holder with cupModel()
	// instead of the model given to the constructor.
	@Override
	public void register(SuperModel supermodel) {
		// Registered under the cup model
		supermodel.register(this, supermodel.cupModel());
	}


}
