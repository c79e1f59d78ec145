/*
 * Defines the main settings for referee license types: the holder works on several
 * RefereeLicenseTemplate entries, which can be added, removed, selected all at once and reordered,
 * as the class annotations state. Its page has a single language-aware text field bound to name.
 * It shares the Domare/Licenser path and model with the advanced holder, which edits the positions
 * and categories of the same entries.
 */
package renterio.settings.dialog.holders.regman.referee;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Ny licenstyp", "Ta bort licenstyp" })
@SettingsHolder.SelectAll
@SettingsPath("Domare/Licenser")
@SettingsTags("Licens")
@SettingsTitle("Inställningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.referee)
public class RefereeLicensesSettingsHolder extends
		ViewerSettingsHolder<RefereeLicensesModel.RefereeLicenseTemplate> {

	// Taken from the supermodel when the holder is constructed.
	private RegClubForm<?> form;

	public RefereeLicensesSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(RefereeLicensesModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		{
			// LangTextField is used, so the name can be entered per language; it is bound to the
			// template's name property.
			final LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
			register(ControlRegistrationBuilder //
					.langText(name).bindTo("name"));
		}
	}
}
