/*
 * Page with one read-only combo listing every MatchnumberSchemes constant, shown through an
 * EnumLabelProvider with the labels "Standard" and "Norway cup". The combo is bound to the
 * matchNumberScheme property of the CupTemplate from cupModel.
 */
package renterio.settings.dialog.holders.cup;

import static renterio.settings.object.ControlRegistrationBuilder.combo;

import common.T;

import modules.cup.iface.Cup.MatchnumberSchemes;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel.CupTemplate;
import renterio.settings.dialog.models.SuperModel;

@SettingsTitle("Matchnummer")
@SettingsPath("Cup/Matchnummer")
public class CupMatchNumberSettingsHolder extends ViewerSettingsHolder<CupTemplate>
{
	public CupMatchNumberSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		ComboViewer matchNumberScheme = inputGrid.createInputViewer(T.T("Matchnummer:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		matchNumberScheme.setContentProvider(new ArrayContentProvider());
		matchNumberScheme.setLabelProvider(new EnumLabelProvider(
				T.T("Standard"),
				T.T("Norway cup")));
		matchNumberScheme.setInput(MatchnumberSchemes.values());
		// No default value is given, unlike the combos on the language page, so the combo reflects
		// whatever the template holds.
		register(combo(matchNumberScheme).bindTo("matchNumberScheme"));
	}
}
