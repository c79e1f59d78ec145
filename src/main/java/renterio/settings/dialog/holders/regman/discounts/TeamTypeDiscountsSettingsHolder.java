/*
 * Builds the settings form for one discount on the registration fee for teams that pick certain
 * team types. The form has an amount spinner and two multi-selects, one of team types and one of
 * categories. Both multi-selects follow the same pattern: a TemplateContentProvider, a
 * SettingsModelLabelProvider built over a supermodel sub-model with translated texts for the all
 * and none cases, that same sub-model as input, and a Guava Supplier that gives the default
 * selection. The constructor passes the shared DiscountFactoryModel to ViewerSettingsHolder. The
 * annotations require the lodging module and the regman or cupAdmin permission.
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
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.TeamTypeDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value={"Rabatterad anm. avgift vissa lagtyper", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value={"Rabatter", "Ekonomi"})
@SettingsTitle("Rabatterad anm. avgift för vissa lagtyper")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(TeamTypeDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Används för att ge rabatt på anmälningsavgiften till de lag som väljer "
		              +"specifika lagtyper (t.ex. Boende)")
@SettingsRequireModule(Cup.Modules.lodging)

public class TeamTypeDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	
	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;
	
	public TeamTypeDiscountsSettingsHolder(SuperModel supermodel) {
		// The same DiscountFactoryModel is used by every discount holder here;
		// @RequireTemplateType picks TeamTypeDiscountFactoryTemplate as this holder's template
		// type.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	// supermodel is declared final because the anonymous Supplier classes below capture it.
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// The spinner binds to the template property named amount, a
		// name that is only checked at run time.
		Spinner amount = inputGrid.createInputControl(T.T("Storlek på rabatten:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		
		CheckboxCombo teamTypes = inputGrid.createInputViewer(T.T("Lagtyper:"), CheckboxCombo.class, SWT.NONE);
		teamTypes.setContentProvider(new TemplateContentProvider());
		// The same teamTypesModel instance is given to the label provider and, below, as the
		// viewer's input, so labels and items draw on one model.
		teamTypes.setLabelProvider(new SettingsModelLabelProvider<TeamTypesModel.TeamTypeTemplate>(supermodel.teamTypesModel(), teamTypes
				                                                                  , T.T("Alla lagtyper")
				                                                                  , T.T("Inga lagtyper")));
		teamTypes.setInput(supermodel.teamTypesModel());
		register(ControlRegistrationBuilder.checkboxCombo(teamTypes).bindTo("teamTypes")
				                           .defaultSupplier(new Supplier<List<TeamTypesModel.TeamTypeTemplate>>(){
				                      										@Override
				                      										public List<TeamTypesModel.TeamTypeTemplate> get() {
				                      											return supermodel.teamTypesModel().getCurrent(true);
				                      										}
				                      									   }));
		
		// Categories repeat the team type pattern against categoriesModel and bind to the
		// template's categories property.
		CheckboxCombo categories = inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class, SWT.NONE);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(supermodel.categoriesModel(), categories
                                                                                        , T.T("Alla klasser")
                                                                                        , T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories")
                                           .defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>(){
							                                	@Override
							                                	public List<CategoriesModel.CategoryModelTemplate> get() {
							                                		return supermodel.categoriesModel().getCurrent(true);
							                                	}
							                                  }));
		
		
		
	}
	

}
