/*
 * Builds the edit form for a coupon-code discount, where a team gets a discount by entering a code
 * at registration. doBuildUI first shows a tip text. It then registers a code field, a percentual
 * checkbox, an amount spinner, a registration-fee checkbox and filters for team types and
 * categories against the selected DiscountFactoryModel template. When the form's cup uses the
 * lodging module, it also adds a lodging-fee checkbox and a lodging-alternatives filter that
 * depends on that checkbox. The lodging check is made while the UI is built, not through a module
 * annotation on the class.
 */
package renterio.settings.dialog.holders.regman.discounts;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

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
import renterio.settings.dialog.models.regman.discounts.CouponDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.wizard.TipControl;

@SettingsHolder.Multi
@AddRemove({ "Rabattkod", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({ "Rabatter", "Ekonomi" })
@SettingsTitle("Rabattkod")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(CouponDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Med en rabattkod kan lagen få specifika rabatter genom att ange en kod vid anmälan")
public class CouponDiscountsSettingsHolder extends
		ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	// Taken from the super model at construction; doBuildUI reads it to decide whether the lodging
	// controls exist.
	private RegClubForm<?> form;

	public CouponDiscountsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		// The tip is display only: it is never registered, so it binds to no template value.
		TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
		tip.setText(T("Med en rabattkod kan lagen få specifika rabatter genom att ange en kod vid anmälan"));

		Text code = inputGrid.createInputControl(T("Kod:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(code).bindTo("code"));

		// This flag decides whether amount is read as a percentage, per its label. The spinner
		// below is the same control in both cases, so a value of 10 means 10 percent only when
		// this box is checked.
		Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T("Rabatten är procentuell?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));

		Spinner amount = inputGrid.createInputControl(T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		Button discountRegistrationFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		discountRegistrationFee.setText(T("Ge rabatt till varje anmälningsavgift"));
		register(ControlRegistrationBuilder.button(discountRegistrationFee).bindTo("discountRegistrationFee"));

		// The team-type and category combos act as restriction filters and register no default.
		// The category combos in the team and no-lodging holders do default to the current
		// categories.
		CheckboxCombo teamTypes = inputGrid.createInputViewer(T("Endast för lagtyper:"), CheckboxCombo.class, 0);
		teamTypes.setContentProvider(new TemplateContentProvider());
		teamTypes.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.teamTypesModel(), teamTypes, T("Alla lagtyper"), T("Inga lagtyper")));
		teamTypes.setInput(supermodel.teamTypesModel());
		register(ControlRegistrationBuilder.checkboxCombo(teamTypes).bindTo("teamTypes"));

		CheckboxCombo categories = inputGrid.createInputViewer(T("Endast för klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), categories, T("Alla klasser"), T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories"));

		// This is decided once, while the UI is built. If the cup does not use lodging, neither
		// lodging control is created or registered, so those two template values get no editor on
		// this form.
		if (form.getEdition().getCup().uses(Cup.Modules.lodging)) {
			Button discountLodgingFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountLodgingFee.setText(T("Ge rabatt till varje deltagar/boende-avgift"));
			register(ControlRegistrationBuilder.button(discountLodgingFee).bindTo("discountLodgingFee"));

			CheckboxCombo lodgingAlts = inputGrid.createInputViewer(T("Endast för deltagaravgifter:"), CheckboxCombo.class, 0);
			lodgingAlts.setContentProvider(new TemplateContentProvider());
			lodgingAlts.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.lodgingAlternativeModel(), lodgingAlts, T("Alla deltagaravgifter"),
					T("Inga deltagaravgifter")));
			lodgingAlts.setInput(supermodel.lodgingAlternativeModel());
			// requireThat ties this binding to discountLodgingFee being true. That checkbox is
			// registered just above, so the condition refers to a control already bound in this
			// same build.
			register(ControlRegistrationBuilder.checkboxCombo(lodgingAlts).bindTo("lodgingAlternatives").requireThat("discountLodgingFee", true));
		}
	}
}
