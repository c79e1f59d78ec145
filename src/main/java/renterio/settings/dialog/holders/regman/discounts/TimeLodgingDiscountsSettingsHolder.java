/*
 * Builds the settings form for one discount given to lodging booked early. The form has an amount
 * spinner, a multi-select of lodging alternatives and two calendars, one for the last date and one
 * for the last payment date. The constructor passes the shared DiscountFactoryModel to
 * ViewerSettingsHolder, and doBuildUI registers each control with the name of the template
 * property it binds to. The lodging alternatives selection takes its input, its labels and its
 * default from the supermodel's lodgingAlternativeModel. The annotations require the lodging
 * module and the regman or cupAdmin permission.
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
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.TimeLodgingDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value={"Rabatt till tidigt anmält boende", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value={"Rabatter", "Ekonomi"})
@SettingsTitle("Rabatt till tidigt anmält boende")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(TimeLodgingDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Ger en boenderabatt till alla lag som anmäler deltagaravgifter fram till ett visst datum")
@SettingsRequireModule(Cup.Modules.lodging)
public class TimeLodgingDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	
	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;
	
	public TimeLodgingDiscountsSettingsHolder(SuperModel supermodel) {
		// Shares DiscountFactoryModel with the other discount holders;
		// TimeLodgingDiscountFactoryTemplate in @RequireTemplateType marks this holder's template
		// type.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// Per its label, the amount applies per lodging alternative.
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt per boendealternativ:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		
		// Though it is labelled with the fees text, this combo lists lodging alternatives and
		// binds to the lodgingAlternatives property.
		CheckboxCombo lodgingAlternatives = inputGrid.createInputViewer(T.T("Avgifter:"), CheckboxCombo.class, SWT.NONE);
		lodgingAlternatives.setContentProvider(new TemplateContentProvider());
		lodgingAlternatives.setLabelProvider(new SettingsModelLabelProvider<LodgingAlternativesModel.LodgingAlternativeTemplate>(supermodel.lodgingAlternativeModel(), lodgingAlternatives
				                                                                  , T.T("Alla avgifter")
				                                                                  , T.T("Inga avgifter")));
		lodgingAlternatives.setInput(supermodel.lodgingAlternativeModel());
		register(ControlRegistrationBuilder.checkboxCombo(lodgingAlternatives).bindTo("lodgingAlternatives")
				                           .defaultSupplier(new Supplier<List<LodgingAlternativesModel.LodgingAlternativeTemplate>>(){
				                      										@Override
				                      										public List<LodgingAlternativesModel.LodgingAlternativeTemplate> get() {
				                      											return supermodel.lodgingAlternativeModel().getCurrent(true);
				                      										}
				                      									   }));
		
		// date and paymentDate are separate template properties, each with its own calendar
		// registered through ControlRegistrationBuilder.calendar.
		SWTDaysCalendar date = inputGrid.createInputControl(T.T("Senaste datum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(date).bindTo("date"));
		
		SWTDaysCalendar paymentDate = inputGrid.createInputControl(T.T("Senaste betalningsdatum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(paymentDate).bindTo("paymentDate"));
		
		
	}
	

}
