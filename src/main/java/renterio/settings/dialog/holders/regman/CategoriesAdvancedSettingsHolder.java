/*
 * Provides the collapsed-by-default advanced options for a category. A player-count spinner
 * switches its label, help text and range on whether the sub-cup's sport is individual. A colour
 * field accepts typed #rrggbb text or fills itself from a ColorDialog. Both controls bind to
 * properties of the categories model's template, yet register(SuperModel) subscribes the holder to
 * the cup model, without a change listener.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.spinner;
import static renterio.settings.object.ControlRegistrationBuilder.text;

import common.T;
import common.Tuple;
import common.Util;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.verifiers.VerifyMaskListener;

@SettingsPath("Anmälningar/Klasser")
@SettingsTitle("Advanced settings")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Collapsable(collapsedByDefault = true)
public class CategoriesAdvancedSettingsHolder extends ViewerSettingsHolder<CategoriesModel.CategoryModelTemplate> {

	private RegClubForm<?> form;
	private SuperModel	supermodel;

	public CategoriesAdvancedSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.categoriesModel());
		form = supermodel.getForm();
		this.supermodel = supermodel;
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		{
			String playerCountLabel = T.T("Max. antal spelare (0 = ∞):");
			String playerCountHelp = T.T("0 betyder ingen gräns. Observera att detta är en strikt gräns!");
			// For individual sports the count means players per entry, so the range is 1 to 10.
			// For team sports it is 0 to 100, where the help text says 0 means no limit.
			if (supermodel.getSubCup().getSport().isIndividual()) {
				playerCountLabel = T.T("Antal spelare:");
				playerCountHelp = T.T("Antalet spelare (1=singel, 2=dubbel etc.)");
			}
			Spinner s = inputGrid.createInputControl(playerCountLabel, Spinner.class, SWT.BORDER);
			if (supermodel.getSubCup().getSport().isIndividual()) {
				s.setMinimum(1);
				s.setMaximum(10);
			} else {
				s.setMinimum(0);
				s.setMaximum(100);
			}
			s.setIncrement(1);
			// The default of 1 lies inside both ranges. The binding is conditioned on lotCategory
			// being false.
			register(spinner(s).bindTo("playerCount").defaultValue(1).help(playerCountHelp)
					.requireThat("lotCategory", false)
					);
		}
		{
			Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(T.T("Namn (#rrggbb):"), Text.class, SWT.BORDER);
			final Text colorName = tuple.getFirst();
			// The mask is a literal # followed by six placeholders, matching the #rrggbb hint.
			colorName.addVerifyListener(new VerifyMaskListener("#%a%a%a%a%a%a", "#rrggbb"));
			register(text(colorName).bindTo("color"));
			Button chooseColor = tuple.getSecond();
			chooseColor.setText(T.T("Choose color"));
			chooseColor.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ColorDialog dlg = new ColorDialog(Display.getCurrent().getActiveShell());
					dlg.setText("Choose a Color");
					RGB rgb = dlg.open();
					// A null result means the dialog was cancelled, and the field is left
					// unchanged.
					if (rgb != null) {
						// Each channel goes through toHexString and then Util.pad with "0" and
						// width 2. For RGB(255, 10, 0) the hex parts are ff, a and 0, each widened
						// so it fills its two-character slot.
						String color = "#" + Util.pad(Integer.toHexString(rgb.red), "0", 2) + Util.pad(Integer.toHexString(rgb.green), "0", 2) + Util.pad(Integer.toHexString(rgb.blue), "0", 2);
						// In SWT, setText fires verify listeners, so the chosen colour passes the
						// same mask check as typed input.
						colorName.setText(color);
					}
				}
			});
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.cupModel());
	}
}
