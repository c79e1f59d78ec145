/*
 * Builds the edit form for a deposit discount that, per its label, caps how many deposit fees are
 * charged. doBuildUI registers a single spinner bound to the template's count value. Like the
 * other discount holders, the constructor hands the shared DiscountFactoryModel to the viewer
 * base.
 */
package renterio.settings.dialog.holders.regman.discounts;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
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
import renterio.settings.dialog.models.regman.discounts.DepositDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Depositionsrabatt (max antal)", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({ "Rabatter", "Ekonomi" })
@SettingsTitle("Depositionsrabatt (max antal)")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(DepositDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Begränsar antalet depositionsavgifter per anmälan(?)")
public class DepositDiscountsSettingsHolder extends
		ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	private RegClubForm<?> form;

	public DepositDiscountsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// The count is the largest number of deposit fees. No range is set here, so unless the
		// registration builder sets one, the SWT Spinner's default limits of 0 to 100 apply.
		Spinner count = inputGrid.createInputControl(T("Största antal depositionsavgifter:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(count).bindTo("count"));
	}
}
