/*
 * Shows one checkbox that binds the bronzeMatch property of the selected rule templates. The
 * longer explanation sits in the class-level help annotation rather than on the control.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.button;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;

/**
 * Works on the rule template model, with multi-select and select-all enabled by the holder
 * annotations, and is limited to the planning or cup-admin permission.
 */
@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsTitle("Bronsmatcher")
@SettingsPath("Schema/Spelordning")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
@SettingsHelp(title = "Bronsmatch i slutspelstr\u00e4d", shortHelp = "\u00c4r rutan iklickad kommer Cup Manager automatiskt l\u00e4gga till en bronsmatch i alla sluspelstr\u00e4d som skapas.\n" +
		"Det g\u00e5r ocks\u00e5 att l\u00e4gga till och ta bort bronsmatchen manuellt i tr\u00e4den vid behov. Hur man g\u00f6r det beskrivs i manualen.", 
		url = "http://help.example/lottning/lagg-till-bronsmatcher-i-slutspel")
public class BronzeMatchSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	// Assigned in doBuildUI to the checkbox that is bound to bronzeMatch.
	private Button bronzeMatch;

	public BronzeMatchSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.ruleTemplateModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		bronzeMatch = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		bronzeMatch.setText(common.T.T("Slutspel har bronsmatch (G\u00e5r att ta bort/l\u00e4gga till manuellt)"));
		// No help text is attached to the binding itself; the help annotation on the class
		// supplies the title, short help and manual reference.
		register(button(bronzeMatch).bindTo("bronzeMatch"));
	}
}
