/*
 * Builds the editing form for the "first teams" discount templates held in the
 * DiscountFactoryModel taken from the SuperModel. The constructor passes that model to
 * ViewerSettingsHolder, and doBuildUI then fills the given InputGrid with spinners, checkboxes and
 * a class picker. Each control is handed to register through a ControlRegistrationBuilder under a
 * string key, so these keys join the widgets to the template's settings. The class picker reads
 * its items from the SuperModel's categories model, which is shared with the other discount
 * holders.
 */
package renterio.settings.dialog.holders.regman.discounts;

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
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.FirstTeamsDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove(value={"Ny rabatt för de första \\X lagen","Ta bort rabatt"})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Ger rabatt för t.ex. de första två lagen i varje klass.")
@RequireTemplateType(FirstTeamsDiscountFactoryTemplate.class)
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTitle("Rabatt för de första \\X lagen")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsTags({"Rabatter","Ekonomi"})
@SettingsHolder.Multi
public class FirstTeamsDiscountsSettingsHolder
			extends
				ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	private RegClubForm<?> form;

	public FirstTeamsDiscountsSettingsHolder(final SuperModel supermodel) {
		// The cast assumes supermodel.model(DiscountFactoryModel.class) returns a
		// DiscountFactoryModel; if it returns any other type, construction fails with
		// ClassCastException.
		super(supermodel,(DiscountFactoryModel)supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// Team count under the key "teamLimit"; the amount spinner below sets the discount given
		// per team.
		final Spinner teamLimit = inputGrid.createInputControl(common.T.T("Ge rabatt till de första "), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(teamLimit)
			.bindTo("teamLimit"));
		// The checkbox gets the literal "NO LABEL" as its grid label, and its visible text is set
		// on the button itself on the next line; the later checkboxes here are built the same way.
		final Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(common.T.T("Rabatten är procentuell?:"));
		register(ControlRegistrationBuilder.button(percentual)
			.bindTo("percentual"));
		final Spinner amount = inputGrid.createInputControl(common.T.T("Rabatt per lag:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount)
			.bindTo("amount"));

		// The class picker takes its items from the categories model through
		// TemplateContentProvider, and the label provider gets separate texts for when all or none
		// of the classes are chosen.
		final CheckboxCombo categories = inputGrid.createInputViewer(common.T.T("Klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(supermodel.categoriesModel(),categories,common.T.T("Alla klasser"),common.T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());

		// The default is given as a Supplier and not as a fixed list, so the categories model is
		// only read when the default is asked for, not at the moment the form is built.
		register(ControlRegistrationBuilder.checkboxCombo(categories)
			.bindTo("categories")
			.defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
				@Override
				public List<CategoriesModel.CategoryModelTemplate> get() {
					// getCurrent(true) on the categories model gives the default class list.
					return supermodel.categoriesModel().getCurrent(true);
				}
			}));

		/*
			Basera på antal per klass
		*/
		final Button isOnlyPerCategory = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		isOnlyPerCategory.setText(common.T.T("Räkna lag per klass"));
		register(ControlRegistrationBuilder.button(isOnlyPerCategory)
			.bindTo("isOnlyPerCategory"));

		final Button isOnlyPerClub = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		isOnlyPerClub.setText(common.T.T("Räkna lag per klubb"));
		register(ControlRegistrationBuilder.button(isOnlyPerClub)
			.bindTo("isOnlyPerClub"));

		// Per-club team cap; its label says 0 means no upper bound.
		final Spinner perClubLimit = inputGrid.createInputControl(common.T.T("Begränsa till max. antal lag per klubb (0=∞)"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(perClubLimit)
			.bindTo("perClubLimit"));

		// The "isManifesting" checkbox is only created and registered when one of the two
		// HierarchyGuard checks passes, so for any other user the form has no control under that
		// key.
		if (HierarchyGuard.isGod() || HierarchyGuard.isAhusAnders()) {
			final Button isManifesting = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			isManifesting.setText(common.T.T("Manifestera rabatt [GUD]"));
			register(ControlRegistrationBuilder.button(isManifesting)
				.bindTo("isManifesting"));
		}

	}


}
