/*
 * Builds the edit form for a volume discount on lodging in which one numbered booking is free.
 * doBuildUI binds two controls to the selected DiscountFactoryModel template. One is a spinner for
 * which booking in order is free. The other is a lodging-type checkbox combo that defaults to
 * every stored lodging type. The holder requires the lodging module through its annotation, and
 * its lodging-type control is set up the same way as in the no-lodging category holder.
 */
package renterio.settings.dialog.holders.regman.discounts;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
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
import renterio.settings.dialog.models.regman.discounts.EveryNthLodgingFreeDiscountFactoryTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Mängdrabatt på boende", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({ "Rabatter", "Ekonomi" })
@SettingsTitle("Mängdrabatt på boende")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(EveryNthLodgingFreeDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "")
@SettingsRequireModule(Cup.Modules.lodging)
public class EveryNthLodgingFreeDiscountSettingsHolder extends
		ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	private RegClubForm<?> form;

	public EveryNthLodgingFreeDiscountSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// nth picks which booking in the sequence costs nothing; according to the label, a value
		// of 4 makes the fourth booking free.
		Spinner nth = inputGrid.createInputControl(T("Vilken bokning i ordning är gratis?:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(nth).bindTo("nth"));

		CheckboxCombo lodgingTypes = inputGrid.createInputViewer(T("Typer:"), CheckboxCombo.class, 0);
		lodgingTypes.setContentProvider(new EntityProvider<>(LodgingType.class, LodgingTypeImpl.SQLAll));
		lodgingTypes.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", lodgingTypes)));
		lodgingTypes.setInput(new Object());
		// The lodging-type choices and the all-types default are both read from
		// LodgingTypeImpl.SQLAll. The default is fetched once when the UI is built, so types added
		// later are not in it until the form is built again.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingTypes).bindTo("lodgingTypes").defaultValue(LodgingTypeImpl.SQLAll.getEntities(LodgingType.class)));
	}
}
