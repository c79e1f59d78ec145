/*
 * Provides an editor page for the big-club team discount template in the DiscountFactoryModel,
 * where every n:th team a club registers gets the discount. doBuildUI puts an unbound tip text at
 * the top, then a spinner bound to "count" and a checkbox combo of categories bound to
 * "categories". Both controls are registered through ControlRegistrationBuilder, so their values
 * are written to the selected template.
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
import renterio.settings.dialog.models.regman.discounts.ManifestBigClubTeamDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.wizard.TipControl;

/**
 * The annotations give the title, help and add/remove texts, tags and permissions, and tie the
 * page to ManifestBigClubTeamDiscountFactoryTemplate; unlike the lodging team-type page, no module
 * is required.
 */
@SettingsHolder.Multi
@AddRemove({"Ny storklubbsrabatt f\u00f6r lag (vid anm\u00e4lan)", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({"Rabatter", "Ekonomi"})
@SettingsTitle("Storklubbslagrabatt f\u00f6r lag vid anm\u00e4lan")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(ManifestBigClubTeamDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = 
	"Storklubbsrabatten anv\u00e4nds f\u00f6r att premiera stora klubbar. "+
	"Var n:te lag som anm\u00e4ler sig. Rabatten delas ut vid anm\u00e4lningstilf\u00e4llet och \u00e4ndras inte vid \u00e4ndringar i anm\u00e4lan.")
public class ManifestBigClubTeamDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	
	private RegClubForm<?> form;
	// Same setup as the other discount holders: the base gets the DiscountFactoryModel from the
	// supermodel.
	public ManifestBigClubTeamDiscountsSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		
		// The tip is never registered, so it only shows text and is bound to no template property;
		// its text repeats the help and adds that the n:th team gets a 100% discount.
		final TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
		tip.setText(T.T("Storklubbsrabatten anv\u00e4nds f\u00f6r att premiera stora klubbar. "+
			"Var n:te lag som anm\u00e4ler sig f\u00e5r 100% rabatt. "+
			"Rabatten delas ut vid anm\u00e4lningstilf\u00e4llet och \u00e4ndras inte vid \u00e4ndringar i anm\u00e4lan."));
		// The spinner value is the n in "every n:th team"; per the label and tip, a value of 5
		// means the fifth, tenth and so on registered team is discounted.
		final Spinner count = inputGrid.createInputControl(T.T("Var n:te lag som ska rabatteras:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(count).bindTo("count"));

		final CheckboxCombo categories = inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class, SWT.NONE);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(
			new SettingsModelLabelProvider(supermodel.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// Defaults to all current categories of the categories model, read anew whenever the
		// supplier is asked.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			}
		}));
	}
}
