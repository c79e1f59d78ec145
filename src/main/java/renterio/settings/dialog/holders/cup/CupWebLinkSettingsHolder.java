/*
 * Builds a page with one setting for the cup model: which target the cup's web presence links to.
 * A read-only combo lists every Cup.LinkTo value, shows each by its description, and is bound to
 * the linkTo property with Cup.LinkTo.Default as the default.
 */
package renterio.settings.dialog.holders.cup;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Webben [GUD]")
@SettingsTags({"Hemsida", "Länkar"})
@SettingsTitle("Länka till [GUD]")
public class CupWebLinkSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupWebLinkSettingsHolder(SuperModel superModel) {
		super(superModel, superModel.cupModel());
	}
	
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// This uses the holder's own createInputViewer rather than inputGrid. The label isn't
		// passed through T.T, so it stays untranslated.
		ComboViewer combo = createInputViewer("Länka till:", ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		register(ControlRegistrationBuilder.combo(combo).bindTo("linkTo").defaultValue(Cup.LinkTo.Default));
		// Allowing up to 100 visible items lets the whole enum appear in the drop-down without
		// scrolling, as long as it has no more than 100 constants.
		combo.getCombo().setVisibleItemCount(100);

		combo.setContentProvider(new ArrayContentProvider());
		combo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast relies on setInput below supplying only Cup.LinkTo values. Any other
				// element type would throw a ClassCastException.
				Cup.LinkTo lt = (Cup.LinkTo)element;
				return lt.getDesc();
			}
		});
		combo.setInput(Cup.LinkTo.values());
	}
	
}
