/*
 * Builds the edit form for a discount that applies from a given team number onwards. doBuildUI
 * registers these controls against the selected DiscountFactoryModel template: a start-index
 * spinner, a per-team amount spinner, a category checkbox combo with a lazily computed default,
 * and an only-within-category checkbox. One more checkbox appears only for users who pass a
 * HierarchyGuard check. Unlike the lodging-based holders, this one declares no module requirement.
 */
package renterio.settings.dialog.holders.regman.discounts;

import static common.T.T;

import com.google.common.base.Supplier;

import common.privileges.HierarchyGuard;

import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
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
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.discounts.ClubTeamsDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Ny rabatt för lag \\X och framåt", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({ "Rabatter", "Ekonomi" })
@SettingsTitle("Rabatt för lag \\X och framåt")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(ClubTeamsDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Ger rabatt för t.ex. lag 2 och framåt.")
public class ClubTeamsDiscountsSettingsHolder extends
        ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	private RegClubForm<?> form;

	public ClubTeamsDiscountsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// The start index is the team number from which the discount counts. A value of 2, as in
		// the help text, discounts the second team and every later one, and leaves the first team
		// out.
		Spinner startIndex = inputGrid.createInputControl(T("Ge rabatt från och med lag nr. "), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(startIndex).bindTo("startIndex"));

		// Per the label, the amount is granted once for each team at or after the start index.
		Spinner amount = inputGrid.createInputControl(T("Rabatt per lag:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		CheckboxCombo categories = inputGrid.createInputViewer(T("Klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), categories, T("Alla klasser"), T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// This uses the same lazy category default as the no-lodging holder: the supplier reads
		// the current categories only when a default is needed.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			};
		}));

		// The grid label is the literal "NO LABEL", and the visible caption is set on the checkbox
		// itself.
		Button onlyWithinCategory = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		onlyWithinCategory.setText(T("Bara inom samma klass:"));
		register(ControlRegistrationBuilder.button(onlyWithinCategory).bindTo("onlyWithinCategory"));

		// The manifesting checkbox is created and registered only when one of the two
		// HierarchyGuard checks passes. For anyone else no control is bound to isManifesting, so
		// that value cannot be changed from this form.
		if (HierarchyGuard.isGod() || HierarchyGuard.isAhusAnders()) {
			Button isManifesting = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			isManifesting.setText(T("Manifestera rabatt [GUD]"));
			register(ControlRegistrationBuilder.button(isManifesting).bindTo("isManifesting"));
		}
	}
}
