/*
 * Builds the settings form for one nation-based discount template: a percentage checkbox, an
 * amount spinner, a multi-select of nations and, when the cup uses the lodging module, two
 * checkboxes that choose which fees the discount applies to. The constructor hands the shared
 * DiscountFactoryModel to ViewerSettingsHolder and keeps the supermodel's form, which doBuildUI
 * later reads to make the lodging decision. Each control is passed to register together with the
 * name of the template property it binds to. The class annotations set the title, tags and help
 * text, the regman and cupAdmin permissions, the international module requirement and HIDE as the
 * empty-selection strategy.
 */
package renterio.settings.dialog.holders.regman.discounts;

import common.T;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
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
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.NationClubDiscountFactoryTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value= {"Nation discount", "Ta bort rabatt"} )
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value={"Rabatter", "Ekonomi"})
@SettingsTitle("Discount to clubs from selected nations")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(NationClubDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.international)
@SettingsHelp(shortHelp="The nation discount discounts registrations made from the selected nations")
public class NationClubDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	// Taken from the supermodel in the constructor; doBuildUI reads it to reach the cup behind the
	// current edition.
	private RegClubForm<?> form;

	public NationClubDiscountsSettingsHolder(SuperModel supermodel) {
		// Every discount holder in this package passes this same DiscountFactoryModel; the
		// template type named in @RequireTemplateType is what sets this one apart.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// SWT.CHECK makes this a checkbox. Its visible text is set on the button
		// itself, not through the grid label.
		Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T.T("Rabatten är procentuell (1-100)?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));
		
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		// The nation list comes from NationImpl.getAll through the EntityProvider, so the plain
		// Object given to setInput below carries no data of its own.
		CheckboxCombo nations = inputGrid.createInputViewer(T.T("Nations:"), CheckboxCombo.class, SWT.NONE);
		nations.setContentProvider(new EntityProvider<>(Nation.class, NationImpl.getAll));
		nations.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", nations)));
		nations.setInput(new Object());
		// Unlike the template-backed combos in the sibling holders, no default supplier is
		// registered for the nations selection.
		register(ControlRegistrationBuilder.checkboxCombo(nations).bindTo("nations"));
		
		// The two fee checkboxes are built and bound only when the cup uses the lodging module;
		// otherwise the template's discountRegistrationFee and discountLodgingFee properties have
		// no control in this form.
		if (form.getEdition().getCup().uses(Cup.Modules.lodging)) {
			Button discountRegistrationFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountRegistrationFee.setText(T.T("Ge rabatt till varje anmälningsavgift"));
			register(ControlRegistrationBuilder.button(discountRegistrationFee).bindTo("discountRegistrationFee"));
			Button discountLodgingFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountLodgingFee.setText(T.T("Ge rabatt till varje deltagar/boende-avgift"));
			register(ControlRegistrationBuilder.button(discountLodgingFee).bindTo("discountLodgingFee"));
		}
		
		
	}
	
	
	

}
