/*
 * Provides an editor page for one kind of discount template held in the DiscountFactoryModel: a
 * discount on chosen lodging (participant) fees for teams that pick chosen team types. The
 * constructor hands that model to ViewerSettingsHolder. doBuildUI then creates the controls on the
 * given InputGrid and registers each through ControlRegistrationBuilder under a property name,
 * which is how edits reach the selected template. The two checkbox combos take their options from
 * the supermodel's lodging-alternative and team-type models, and their default suppliers return
 * those models' current entries.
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
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.LodgingTeamTypeDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The class annotations set the page's title, help, tags, add/remove button texts, required
 * permissions and the lodging module, and name LodgingTeamTypeDiscountFactoryTemplate as the
 * template type it edits; its settings path comes from BigClubDiscountsSettingsHolder.
 */
@SettingsHolder.Multi
@AddRemove({"Rabatterad deltagaravgift f\u00f6r vissa lagtyper", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({"Rabatter", "Ekonomi"})
@SettingsTitle("Rabatterad deltagaravgift f\u00f6r vissa lagtyper")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(LodgingTeamTypeDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Anv\u00e4nds f\u00f6r att ge rabatt p\u00e5 specifika deltagaravgifter till de lag som v\u00e4ljer specifika lagtyper")
@SettingsRequireModule(Cup.Modules.lodging)
public class LodgingTeamTypeDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	
	private RegClubForm<?> form;
	// Passes the model found on the supermodel by the DiscountFactoryModel class to the base
	// holder, and keeps the supermodel's form.
	public LodgingTeamTypeDiscountsSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		// The grid label is the literal "NO LABEL"; the visible caption is set as the checkbox's
		// own text instead.
		Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T.T("Rabatten \u00e4r procentuell (1-100)?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));
		
		// The checkbox above decides how this amount is read; its caption says a percentual
		// discount is given as 1-100.
		final Spinner amount = inputGrid.createInputControl(T.T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		final CheckboxCombo lodgingAlternatives = inputGrid.createInputViewer(T.T("Deltagaravgifter som rabatteras:"), CheckboxCombo.class, SWT.NONE);
		lodgingAlternatives.setContentProvider(new TemplateContentProvider());
		lodgingAlternatives.setLabelProvider(
			new SettingsModelLabelProvider(supermodel.lodgingAlternativeModel(), lodgingAlternatives, T.T("Alla avgifter"), T.T("Inga avgifter")));
		lodgingAlternatives.setInput(supermodel.lodgingAlternativeModel());
		// The default supplier is an anonymous class that calls getCurrent(true) each time get()
		// runs, so the default reflects the lodging-alternative model at that moment rather than
		// when the page was built.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingAlternatives).bindTo("lodgingAlternatives").defaultSupplier(new Supplier<List<LodgingAlternativesModel.LodgingAlternativeTemplate>>() {
			@Override
			public List<LodgingAlternativesModel.LodgingAlternativeTemplate> get() {
				return supermodel.lodgingAlternativeModel().getCurrent(true);
			}
		}));
		
		// Same pattern as the fee combo, but the team-type model is both the label source and the
		// input, and "teamTypes" is the bound property.
		final CheckboxCombo teamTypes = inputGrid.createInputViewer(T.T("Lagtyper som kr\u00e4vs:"), CheckboxCombo.class, SWT.NONE);
		teamTypes.setContentProvider(new TemplateContentProvider());
		teamTypes.setLabelProvider(
			new SettingsModelLabelProvider(supermodel.teamTypesModel(), teamTypes, T.T("Alla lagtyper"), T.T("Inga lagtyper")));
		teamTypes.setInput(supermodel.teamTypesModel());
		register(ControlRegistrationBuilder.checkboxCombo(teamTypes).bindTo("teamTypes").defaultSupplier(new Supplier<List<TeamTypesModel.TeamTypeTemplate>>() {
			@Override
			public List<TeamTypesModel.TeamTypeTemplate> get() {
				return supermodel.teamTypesModel().getCurrent(true);
			}
		}));
	}
}
