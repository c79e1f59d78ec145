/*
 * Adds a mail settings page for approved referees: a checkbox that turns the automatic approval
 * mail on or off, and a multi-language text area for extra information. Both controls are bound by
 * name to fields of RefereeFormSettingsModel's template.
 */
package renterio.settings.dialog.holders.regman.referee;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Mailutskick/Godkända domare")
@SettingsTitle("Domare")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.referee})
@SettingsRequireModule(Cup.Modules.referee)
public class RefereeApprovalSettingsHolder extends ViewerSettingsHolder<RefereeFormSettingsModel.RefereeFormSettingsTemplate>
{
    public RefereeApprovalSettingsHolder(SuperModel supermodel)
    {
	// Uses the same RefereeFormSettingsModel as the confirmation page, so both pages edit one
	// shared template.
	super(supermodel, supermodel.model(RefereeFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
	// The empty label leaves the checkbox's own text as its caption.
	Button shouldSendConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	shouldSendConfirmation.setText(T.T("Skicka automatiskt mail när ni godkänner domare"));
	// Binding goes by the string, so this checkbox writes shouldSendApproval whatever the local
	// variable is called.
	register(ControlRegistrationBuilder.button(shouldSendConfirmation)
					   .bindTo("shouldSendApproval"));

	// The cast assumes createVerticalInputControl gave the control GridData; a heightHint of 150
	// pixels keeps room for several lines of text.
	LangTextArea refereeApprovalExtraInfo = inputGrid.createVerticalInputControl(T.T("Ytterligare information:"), LangTextArea.class, 0, false);
	((GridData)refereeApprovalExtraInfo.getLayoutData()).heightHint = 150;
	register(ControlRegistrationBuilder.langText(refereeApprovalExtraInfo)
					   .bindTo("refereeApprovalExtraInfo"));
    }
}
