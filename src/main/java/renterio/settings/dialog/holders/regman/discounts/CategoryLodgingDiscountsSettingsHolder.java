/*
 * Builds the settings form for a discount tied to booked lodging, editing templates of the
 * discount factory model. The form registers an amount spinner and a lodging type combo that
 * defaults to every type. It also registers a category combo that defaults to the model's current
 * categories, and an optional date limit. The date control is registered with a condition on the
 * shouldRestrictDate checkbox, so those two bindings work together.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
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
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.discounts.CategoryLodgingDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Shares BigClubDiscountsSettingsHolder's path, needs the lodging module and accepts only
 * CategoryLodgingDiscountFactoryTemplate instances.
 */
@SettingsHolder.Multi
@AddRemove({"Rab. anm.avgift vid boende", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value = {"Rabatter", "Ekonomi"})
@SettingsTitle("Rab. anm.avgift vid boende")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@RequireTemplateType(CategoryLodgingDiscountFactoryTemplate.class) 
@SettingsHelp( shortHelp = "Används för att ge rabatt till de lag som väljer att boka boende" ) 
@SettingsRequireModule(Cup.Modules.lodging)
public class CategoryLodgingDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate>{

	private RegClubForm<?> form;

	public CategoryLodgingDiscountsSettingsHolder(SuperModel supermodel) {
		// Same DiscountFactoryModel lookup as the sibling holders, so templates of every discount
		// kind here live in one model.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		this.form = supermodel.getForm();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid)	{

		// Bound to "amount" with SWT's default spinner range, since no limits are set.
		Spinner amount = inputGrid.createInputControl(T.T("Storlek på rabatten:"), Spinner.class, SWT.BORDER);		
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		CheckboxCombo lodgingTypes = inputGrid.createInputViewer(T.T("Typer:"), CheckboxCombo.class,SWT.NONE);			
		// Elements come from the LodgingTypeImpl.SQLAll query, the same source as in the lodging
		// big-club holder.
		lodgingTypes.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class, LodgingTypeImpl.SQLAll));
		lodgingTypes.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", lodgingTypes)));
		// Setting a non-null input makes the viewer ask its content provider for elements; the
		// Object itself carries no data.
		lodgingTypes.setInput(new Object());
		// Default is every lodging type, fetched once here from the same query the combo shows.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingTypes).bindTo("lodgingTypes").defaultValue(LodgingTypeImpl.SQLAll.<LodgingType>getEntities(LodgingType.class)));
				
		// Declared final, as it would have to be for use inside the anonymous supplier below.
		final CheckboxCombo categories = inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class,SWT.NONE);		
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(supermodel.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// Unlike the lodging-type default, this one is computed when the supplier is called, from
		// the categories model as it is at that moment.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {

			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			}
			
		}));
		
		// Checkbox whose value gates the date below; its property name must match the key given to
		// requireThat.
		Button shouldRestrictDate = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		shouldRestrictDate.setText(T.T("Begränsa i tid?"));
		register(ControlRegistrationBuilder.button(shouldRestrictDate).bindTo("shouldRestrictDate"));

		// The calendar is created whether or not the checkbox is ticked.
		SWTDaysCalendar date = inputGrid.createInputControl(T.T("Senaste datum"), SWTDaysCalendar.class, SWT.NONE);
		// requireThat("shouldRestrictDate", true) ties the "date" binding to the checkbox
		// property; renaming either property without the other breaks the link.
		register(ControlRegistrationBuilder.calendar(date).bindTo("date").requireThat("shouldRestrictDate", true));
	}
	
}
