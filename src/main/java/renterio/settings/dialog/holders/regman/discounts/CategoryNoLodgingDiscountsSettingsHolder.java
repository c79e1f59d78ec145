/*
 * Builds the edit form for one kind of discount entry, the category discount for teams without
 * lodging, inside the shared discount settings viewer. The constructor hands the
 * DiscountFactoryModel from the super model to ViewerSettingsHolder. doBuildUI then creates three
 * inputs on the InputGrid and registers each one against a named value of the selected template:
 * an amount spinner, a lodging-type checkbox combo and a category checkbox combo. The class
 * annotations place it under the BigClubDiscountsSettingsHolder path with the other discount
 * holders. They also limit it to the regman and cupAdmin resources and tie it to the lodging
 * module and the CategoryNoLodgingDiscountFactoryTemplate type.
 */
package renterio.settings.dialog.holders.regman.discounts;

import static common.T.T;

import com.google.common.base.Supplier;

import java.util.List;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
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
import renterio.settings.dialog.models.regman.discounts.CategoryNoLodgingDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Rabatt till lokala lag (utan boende)", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({ "Rabatter", "Ekonomi" })
@SettingsTitle("Rabatt till lokala lag (utan boende)")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(CategoryNoLodgingDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Ger rabatt till de lag som inte bokar boende")
@SettingsRequireModule(Cup.Modules.lodging)
public class CategoryNoLodgingDiscountsSettingsHolder extends
		ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	private RegClubForm<?> form;

	// Every holder in this package is built on the same DiscountFactoryModel taken from the super
	// model; the holders differ only in the template type they declare and the controls they
	// register.
	public CategoryNoLodgingDiscountsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		Spinner amount = inputGrid.createInputControl(T("Storlek på rabatten:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		CheckboxCombo lodgingTypes = inputGrid.createInputViewer(T("Typer:"), CheckboxCombo.class, 0);
		// Lodging types come from an EntityProvider over LodgingTypeImpl.SQLAll, so the choices
		// are the stored lodging types rather than entries of a settings model. The input set just
		// below is only a placeholder object, unlike the categories combo, which gets the
		// categories model as its input.
		lodgingTypes.setContentProvider(new EntityProvider<>(LodgingType.class, LodgingTypeImpl.SQLAll));
		lodgingTypes.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", lodgingTypes)));
		lodgingTypes.setInput(new Object());
		// The default is every lodging type, fetched once while the UI is built. That list is
		// fixed at that moment, unlike the categories default below, which is a supplier.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingTypes).bindTo("lodgingTypes").defaultValue(LodgingTypeImpl.SQLAll.getEntities(LodgingType.class)));

		CheckboxCombo categories = inputGrid.createInputViewer(T("Klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), categories, T("Alla klasser"), T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// The categories default is a Supplier, so getCurrent(true) runs only when the builder
		// asks for a default and sees the categories present at that time. supermodel is declared
		// final because this anonymous class captures it.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			};
		}));
	}
}
