/*
 * Builds the settings page for auto-approval on the club registration form, bound to the
 * RegClubFormSettingsModel template that the SuperModel returns. doBuildUI adds a checkbox for
 * marking registrations as read automatically and a read-only combo of team approval strategies.
 * Which strategies the combo offers depends on whether the cup uses the association register and
 * online payments modules, and each module adds the strategies that rely on it. The annotations
 * limit the page to users holding the regman or cupAdmin resource, and only when the jreg module
 * is in use.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.combo;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm.TeamApprovalStrategy;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags("Godkänn")
@SettingsTitle("Godkännande av lag")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jreg)
public class RegClubFormAutoApproveSettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormAutoApproveSettingsHolder(SuperModel supermodel) {
        // The holder's model is looked up on the SuperModel by RegClubFormSettingsModel.class, the
        // same lookup that each form holder in this package uses.
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The grid row gets the "NO LABEL" placeholder because the checkbox's own setText below
        // carries the visible caption.
        Button shouldMarkAsReadAutomatically = inputGrid.createInputControl(
                "NO LABEL", Button.class, SWT.CHECK);
        shouldMarkAsReadAutomatically.setText(T
                .T("Markera automatiskt anmälningar som lästa"));
        register(button(shouldMarkAsReadAutomatically).bindTo(
                "shouldMarkAsReadAutomatically").help(
                T.T("Är detta i klickat kommer ni inte behöva klicka på "
                        + "Markera som läst första gången")));

        ComboViewer teamApprovalStrategyCombo = inputGrid.createInputViewer(
                T.T("Vilka lag ska godkännas automatiskt? "),
                ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The binding falls back to TeamApprovalStrategy.None when no stored value exists, and the
        // help text warns that teams on the standby list are never auto-approved, whatever is
        // chosen here.
        register(combo(teamApprovalStrategyCombo).bindTo(
                "teamApprovalStrategy").defaultValue(TeamApprovalStrategy.None)
                .help(T.T("As expected, regardless of what you select here, "
                        + "teams on standby-list will not be "
                        + "approved automatically")));
        teamApprovalStrategyCombo
                .setContentProvider(new ArrayContentProvider());
        // Each element is cast straight to TeamApprovalStrategy and shown by its description().
        // The cast holds because setInput below only ever receives arrays of that enum.
        teamApprovalStrategyCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((TeamApprovalStrategy) element).description();
            }

        });
        // These two module flags are the only inputs that decide which strategies the user may
        // pick.
        boolean hasAssociationRegister = supermodel.getCup().uses(
                Cup.Modules.associationRegister);
        boolean hasOnlinePayments = supermodel.getCup().uses(
                Cup.Modules.onlinePayments);

        TeamApprovalStrategy[] approvalStrategies = new TeamApprovalStrategy[0];

        // The four branches cover every combination of the two flags, so exactly one of them
        // replaces the empty array. Example: association register in use and online payments not
        // gives All, None and ValidAssociation, leaving out RegistrationFeePaid and both combined
        // strategies. All and None are offered in every case.
        if (hasAssociationRegister && hasOnlinePayments) {
            approvalStrategies = new TeamApprovalStrategy[] {
                    TeamApprovalStrategy.All, TeamApprovalStrategy.None,
                    TeamApprovalStrategy.RegistrationFeePaid,
                    TeamApprovalStrategy.ValidAssociation,
                    TeamApprovalStrategy.PaidOrValidAssociation,
                    TeamApprovalStrategy.PaidAndValidAssociation };
        } else if (hasAssociationRegister && !hasOnlinePayments) {
            approvalStrategies = new TeamApprovalStrategy[] {
                    TeamApprovalStrategy.All, TeamApprovalStrategy.None,
                    TeamApprovalStrategy.ValidAssociation };
        } else if (!hasAssociationRegister && hasOnlinePayments) {
            approvalStrategies = new TeamApprovalStrategy[] {
                    TeamApprovalStrategy.All, TeamApprovalStrategy.None,
                    TeamApprovalStrategy.RegistrationFeePaid };
        } else if (!hasAssociationRegister && !hasOnlinePayments) {
            approvalStrategies = new TeamApprovalStrategy[] {
                    TeamApprovalStrategy.All, TeamApprovalStrategy.None };
        }
        // The input is set after the content and label providers are attached, so the viewer
        // renders the strategies through description().
        teamApprovalStrategyCombo.setInput(approvalStrategies);

    }
}
