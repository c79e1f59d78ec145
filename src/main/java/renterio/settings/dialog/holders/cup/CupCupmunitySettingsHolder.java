/*
 * Adds a superadmin page with one combo that chooses the cup's cupmunity number, bound to the
 * template's cupmunity field. Each number is labelled with the cups already using it, so the admin
 * can see which group a value joins.
 */
package renterio.settings.dialog.holders.cup;

import common.Util;

import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Superadmin")
@SettingsTags("Cupmunity")
@SettingsTitle("Cupmunity [GUD]")
public class CupCupmunitySettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupCupmunitySettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		ComboViewer cupmunity = inputGrid.createInputViewer("Cupmunity:",
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);

		register(
				ControlRegistrationBuilder.combo(cupmunity)
					.bindTo("cupmunity")
			);
		// Up to 100 rows show at once when the list opens.
		cupmunity.getCombo().setVisibleItemCount(100);
		cupmunity.setContentProvider(new NumberContentProvider());
		// The label is the number followed by up to three cup names, each formatted with limit(10)
		// and joined by ', '. When no cup has that number, it reads 'Inga turneringar'. For
		// example, value 4 with five cups shows '4, ' plus only the first three names.
		cupmunity.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				List<Cup> cups = CupImpl.byCupmunity.getEntities(Cup.class, element);
				if (cups.isEmpty()) {
					return element + ", Inga turneringar";
				} else {
					if (cups.size() > 3)
						cups = cups.subList(0, 3);
					return element + ", "
							+ Util.join(cups, "<'name' format='limit(10)'>", ", ", ", ");
				}
			}
		});
		// The input handed to NumberContentProvider is the pair 0 and 10.
		cupmunity.setInput(new Integer[] { 0, 10 });
	}
}
