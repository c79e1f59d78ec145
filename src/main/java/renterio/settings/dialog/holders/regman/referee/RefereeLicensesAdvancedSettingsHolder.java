/*
 * Adds an advanced, collapsible section to the referee license settings, sharing the
 * Domare/Licenser path and the RefereeLicensesModel template type with the basic license holder.
 * It binds two multi-select combos: one over the referee positions, bound to positions, and one
 * over the cup's categories, bound to categories. The categories combo gets its default lazily
 * from a Supplier, which reads the categories model's current list.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Supplier;

import common.T;

import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Cup;
import modules.referee.iface.Referee;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Domare/Licenser")
@SettingsTitle("Avancerade inställningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.referee)
@SettingsHolder.Collapsable(collapsedByDefault = true)
public class RefereeLicensesAdvancedSettingsHolder extends
		ViewerSettingsHolder<RefereeLicensesModel.RefereeLicenseTemplate> {

	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;

	public RefereeLicensesAdvancedSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(RefereeLicensesModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		{
			final CheckboxCombo refereePosition = inputGrid.createInputViewer(T.T("Gäller domarposition:"),
					CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			refereePosition.setContentProvider(new ArrayContentProvider());
			refereePosition.setInput(Referee.RefereePositions.values());
			// Referee positions are shown by their description(); any other element falls back to
			// toString(). The full position list is passed as a List here, together with a caption
			// for the all-positions case.
			refereePosition.setLabelProvider(new CheckboxComboLabelProvider(new LabelProvider() {
				@Override
				public String getText(final Object element) {
					if (element instanceof Referee.RefereePositions) {
						return ((Referee.RefereePositions) element).description();
					}
					return element.toString();
				}
			}, Arrays.asList(Referee.RefereePositions.values()), T.T("Alla positioner")));
			register(ControlRegistrationBuilder //
					.checkboxCombo(refereePosition).bindTo("positions"));

			// Its content and labels both come from the supermodel's categories model, whose
			// templates are the options; the two extra captions cover the all-categories and
			// does-not-matter cases.
			CheckboxCombo categories = inputGrid.createInputViewer(
					T.T("Klasser man får döma:"), CheckboxCombo.class, 0);
			categories.setContentProvider(new TemplateContentProvider());
			categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(
					supermodel.categoriesModel(), categories, T.T("Alla klasser"),
					T.T("Spelar ingen roll")));
			categories.setInput(supermodel.categoriesModel());

			// The Supplier reads getCurrent(true) only when get() is called, so the default
			// reflects the categories model at that point rather than a list copied while the UI
			// was built.
			register(ControlRegistrationBuilder //
					.checkboxCombo(categories).bindTo("categories") //
					.defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
						@Override
						public List<CategoriesModel.CategoryModelTemplate> get() {
							return supermodel.categoriesModel().getCurrent(true);
						}
					}));
		}
	}
}
