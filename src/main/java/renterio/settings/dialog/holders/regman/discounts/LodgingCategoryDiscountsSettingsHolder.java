/*
 * Builds the form for a discount on participant fees for teams in chosen classes, editing
 * templates of the DiscountFactoryModel taken from the SuperModel. doBuildUI adds an amount
 * spinner and two pickers: one for lodging fees from the lodging alternatives model, and one for
 * classes from the categories model. Both pickers get their defaults from Suppliers over the same
 * models that fill them. The holder is tied to the lodging module.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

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
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.LodgingCategoryDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The metadata names LodgingCategoryDiscountFactoryTemplate and needs Cup.Modules.lodging. The
 * title here is shorter than the add-button text.
 */
@AddRemove(value={"Rab. deltagaravgift för vissa klasser","Ta bort rabatt"})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Används för att ge rabatt till lag i vissa klasser för vissa deltagaravgifter")
@RequireTemplateType(LodgingCategoryDiscountFactoryTemplate.class)
@SettingsRequireModule(Cup.Modules.lodging)
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTitle("Rab. deltagaravgift")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsTags({"Rabatter","Ekonomi"})
@SettingsHolder.Multi
public class LodgingCategoryDiscountsSettingsHolder
			extends
				ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	private RegClubForm<?> form;

	public LodgingCategoryDiscountsSettingsHolder(final SuperModel supermodel) {
		// The discount model is cast from supermodel.model; a model of any other type makes
		// construction fail with ClassCastException.
		super(supermodel,(DiscountFactoryModel)supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// Size of the discount, bound under "amount".
		final Spinner amount = inputGrid.createInputControl(common.T.T("Storlek på rabatten:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount)
			.bindTo("amount"));

		final CheckboxCombo lodgingAlternatives = inputGrid.createInputViewer(common.T.T("Deltagaravgifter som rabatteras:"), CheckboxCombo.class, 0);
		lodgingAlternatives.setContentProvider(new TemplateContentProvider());
		lodgingAlternatives.setLabelProvider(new SettingsModelLabelProvider<LodgingAlternativesModel.LodgingAlternativeTemplate>(supermodel.lodgingAlternativeModel(),lodgingAlternatives,common.T.T("Alla avgifter"),common.T.T("Inga avgifter")));
		lodgingAlternatives.setInput(supermodel.lodgingAlternativeModel());
		// The fee picker is filled and labelled from the lodging alternatives model. Its default
		// is read from that model's getCurrent(true), but only when the Supplier is called.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingAlternatives)
			.bindTo("lodgingAlternatives")
			.defaultSupplier(new Supplier<List<LodgingAlternativesModel.LodgingAlternativeTemplate>>() {
						@Override public List<LodgingAlternativesModel.LodgingAlternativeTemplate> get() {
							return supermodel.lodgingAlternativeModel().getCurrent(true);
						}
					})
		);

		final CheckboxCombo categories = inputGrid.createInputViewer(common.T.T("Klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(supermodel.categoriesModel(),categories,common.T.T("Alla klasser"),common.T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// The class picker follows the same pattern as the fee picker, using the categories model.
		// So a discount's defaults reflect the current fees and classes when the defaults are
		// asked for.
		register(ControlRegistrationBuilder.checkboxCombo(categories)
			.bindTo("categories")
			.defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
						@Override public List<CategoriesModel.CategoryModelTemplate> get() {
							return supermodel.categoriesModel().getCurrent(true);
						}
					})
		);

	}


}
