/*
 * Adds a superadmin page with checkboxes that mark the cup and the edition as demo, plus the admin
 * language combo. Both checkboxes share one edit rule. The rule consults the live cup and edition
 * on the supermodel, not the template it is given. So once either the cup or the edition is a
 * demo, both boxes are locked.
 */
package renterio.settings.dialog.holders.cup;

import static common.T.T;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper;

@SettingsPath("Cup/Superadmin")
@SettingsTags("Demo")
@SettingsTitle("Demo [GUD]")
public class CupDemoSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupDemoSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		// The template argument is ignored; the rule reads only supermodel.getCup() and
		// getEdition(), and allows editing only while neither reports demo.
		RequireControllerWrapper.Require<ITemplate> demorequire = new RequireControllerWrapper.Require<ITemplate>() {
			@Override
			public boolean allow(ITemplate template) {
				// Only allow to change if the cup/edition is not yet demo
				return !supermodel.getCup().isDemo()
					&& !supermodel.getEdition().isDemo();
			};
		};

		// These labels are passed literally rather than through T, unlike the language label
		// below.
		Button cupIsDemo = inputGrid.createInputControl("Cup är demo", Button.class, SWT.CHECK);
		register(
				ControlRegistrationBuilder.button(cupIsDemo)
					.bindTo("cupIsDemo")
					.require(demorequire)
			);

		Button editionIsDemo = inputGrid.createInputControl("Edition är demo", Button.class, SWT.CHECK);
		register(
				ControlRegistrationBuilder.button(editionIsDemo)
					.bindTo("editionIsDemo")
					.require(demorequire)
			);
		
		// Lists all languages from LanguageImpl.getAll, with an empty array as input and up to 100
		// visible rows. Swedish is the registered default.
		ComboViewer language = inputGrid.createInputViewer(
				T("Admin-language:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		language.getCombo().setVisibleItemCount(100);
		language.setContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll));
		language.setLabelProvider(new NameableLabelProvider("<'name'>", language));
		language.setInput(new Object[0]);

		register(
				ControlRegistrationBuilder.combo(language)
					.bindTo("adminLanguage")
					.defaultValue(LanguageImpl.svenska()));

	}
}
