/*
 * Builds the settings form for a big-club discount based on the number of teams, editing templates
 * of the discount factory model. Two spinners are registered under "count" and "amount". A
 * checkbox combo over the categories model picks the categories and is saved under "categories".
 * Unlike the lodging holders, it carries no module requirement annotation.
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
import renterio.settings.dialog.models.regman.discounts.BigClubTeamDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.wizard.TipControl;

/**
 * Its settings path is taken from BigClubDiscountsSettingsHolder, so both share one path; it
 * accepts only BigClubTeamDiscountFactoryTemplate instances.
 */
@SettingsHolder.Multi
@AddRemove({"Ny storklubbsrabatt för lag", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value = {"Rabatter", "Ekonomi"})
@SettingsTitle("Storklubbslagrabatt för lag")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@RequireTemplateType(BigClubTeamDiscountFactoryTemplate.class) 
@SettingsHelp( shortHelp = "Storklubbsrabatten används för att premiera stora klubbar. Den ger rabatt på alla anmälningsavgifter hos en klubb med fler än det angivna antalet anmälda lag." ) 
public class BigClubTeamDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate>{

	private RegClubForm<?> form;

	public BigClubTeamDiscountsSettingsHolder(SuperModel supermodel) {
		// Same DiscountFactoryModel lookup as the sibling holders.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		this.form = supermodel.getForm();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid)	{

		// The tip repeats the shortHelp text in the form body.
		TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
		tip.setText(T.T("Storklubbsrabatten används för att premiera stora klubbar. Den ger rabatt på alla anmälningsavgifter hos en klubb med fler än det angivna antalet anmälda lag."));
		
		Spinner count = inputGrid.createInputControl(T.T("Antal lag som krävs:"), Spinner.class, SWT.BORDER);		
		// Bound to "count" with SWT's default spinner range, since no limits are set.
		register(ControlRegistrationBuilder.spinner(count).bindTo("count"));

		Spinner amount = inputGrid.createInputControl(T.T("Rabatt per lag:"), Spinner.class, SWT.BORDER);		
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		final CheckboxCombo categories = inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class,SWT.NONE);		
		// Rows come from the categories model's templates; the model itself is passed as input
		// below.
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<CategoriesModel.CategoryModelTemplate>(supermodel.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
		// The model object given here is also handed to the label provider above, so both read the
		// same categories.
		categories.setInput(supermodel.categoriesModel());
		// A Supplier rather than a fixed value: the default list is read from the categories model
		// when the supplier is called, not when the form is built.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {

			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				// Same call and flag as the category default in the lodging discount holder.
				return supermodel.categoriesModel().getCurrent(true);
			}
			
		}));
	}
	
}
