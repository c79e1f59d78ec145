/*
 * Builds the settings form for one discount given to products booked early. The form has a
 * per-product amount spinner, a multi-select of product variants and two calendars, one for the
 * last date and one for the last payment date. The constructor passes the shared
 * DiscountFactoryModel to ViewerSettingsHolder, and doBuildUI registers each control with the name
 * of the template property it binds to. The product selection takes its input, its labels and its
 * default from the supermodel's productVariantsModel. The annotations require the lodging module
 * and the regman or cupAdmin permission.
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
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.TimeProductDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value={"Rabatt till tidigt bokade produkter", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value={"Rabatter", "Ekonomi"})
@SettingsTitle("Rabatt till tidigt bokade produkter")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(TimeProductDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Ger en rabatt till alla lag som bokar produkter fram till ett visst datum")
@SettingsRequireModule(Cup.Modules.lodging)
public class TimeProductDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate>{

	
	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;
	
	public TimeProductDiscountsSettingsHolder(SuperModel supermodel) {
		// Uses the same DiscountFactoryModel as the sibling holders;
		// TimeProductDiscountFactoryTemplate in @RequireTemplateType is what distinguishes this
		// one.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// Per its label, the amount applies per product.
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt per produkt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		// The combo's items, labels and default all come from productVariantsModel, but the
		// registration binds it to the template property variants, not to a name matching the
		// variable.
		CheckboxCombo productVariantsCombo = inputGrid.createInputViewer(T.T("Produkter:"), CheckboxCombo.class, SWT.NONE);
		productVariantsCombo.setContentProvider(new TemplateContentProvider());
		productVariantsCombo.setLabelProvider(new SettingsModelLabelProvider<ProductVariantsModel.ProductVariantTemplate>(supermodel.productVariantsModel(), productVariantsCombo
				                                                                  , T.T("Alla produkter")
				                                                                  , T.T("Inga produkter")));
		productVariantsCombo.setInput(supermodel.productVariantsModel());
		register(ControlRegistrationBuilder.checkboxCombo(productVariantsCombo).bindTo("variants")
				                           .defaultSupplier(new Supplier<List<ProductVariantsModel.ProductVariantTemplate>>(){
				                      										@Override
				                      										public List<ProductVariantsModel.ProductVariantTemplate> get() {
				                      											return supermodel.productVariantsModel().getCurrent(true);
				                      										}
				                      									   }));
		
		// The last date and the last payment date bind to two separate properties, date and
		// paymentDate, through ControlRegistrationBuilder.calendar.
		SWTDaysCalendar date = inputGrid.createInputControl(T.T("Senaste datum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(date).bindTo("date"));
		
		SWTDaysCalendar paymentDate = inputGrid.createInputControl(T.T("Senaste betalningsdatum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(paymentDate).bindTo("paymentDate"));
		
		
	}
	
	
	
	
}
