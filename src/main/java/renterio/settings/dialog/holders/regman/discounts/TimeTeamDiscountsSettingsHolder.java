/*
 * Builds the settings form for one discount on registration fees for teams that register early.
 * The form has a percentage checkbox, a per-team amount spinner, a last date, a last payment date
 * and a multi-select of categories. The constructor passes the shared DiscountFactoryModel to
 * ViewerSettingsHolder, and doBuildUI registers each control with the name of the template
 * property it binds to. The categories selection takes its input, its labels and its default from
 * the supermodel's categoriesModel. Unlike the other discount holders here, its annotations carry
 * no @SettingsRequireModule, only the regman or cupAdmin permission.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

import common.T;

import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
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
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.TimeTeamDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value={"Rabatterade anmälningsavgifter pga tidig anmälan", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value={"Rabatter", "Ekonomi"})
@SettingsTitle("Rabatterade anmälningsavgifter pga tidig anmälan")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(TimeTeamDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Ger en rabatt till alla lag som anmäler sig fram till ett visst datum")
public class TimeTeamDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	
	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;
	
	public TimeTeamDiscountsSettingsHolder(SuperModel supermodel) {
		// The shared DiscountFactoryModel is the same one the sibling holders use;
		// TimeTeamDiscountFactoryTemplate in @RequireTemplateType sets the template type.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		
		// The text sits on the checkbox as in
		// NationClubDiscountsSettingsHolder, but without the 1-100 range hint, while binding to
		// the same property name, percentual.
		Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T.T("Rabatten är procentuell?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));
		
		
		// Per its label, the amount applies per team.
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt per lag:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		// date and paymentDate are two separate template properties, each bound to its own
		// calendar.
		SWTDaysCalendar date = inputGrid.createInputControl(T.T("Senaste datum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(date).bindTo("date"));
		
		SWTDaysCalendar paymentDate = inputGrid.createInputControl(T.T("Senaste betalningsdatum"), SWTDaysCalendar.class, SWT.NONE);
		register(ControlRegistrationBuilder.calendar(paymentDate).bindTo("paymentDate"));
		
		
		// This is the same category pattern as in TeamTypeDiscountsSettingsHolder:
		// TemplateContentProvider, a label provider over categoriesModel with all and none texts,
		// and categoriesModel as the input.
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
