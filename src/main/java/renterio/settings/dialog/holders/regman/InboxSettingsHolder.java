/*
 * Builds the settings page for incoming mail, bound to InboxSettingsModel templates. One checkbox
 * turns mail notices on, and a text field gives the address they are sent to. The address binding
 * names shouldSendNotice in requireThat, so it depends on the checkbox being set.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.InboxSettingsModel;
import renterio.settings.dialog.models.InboxSettingsModel.InboxSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Inställningar
 */
@SettingsPath("Inkommande mail")
@SettingsTags({ "Mail" })
@SettingsTitle("Inkommande mail")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.inbox)
public class InboxSettingsHolder extends ViewerSettingsHolder<InboxSettingsTemplate> {
	
	/*
	 * Cache
	 */
	
	private Edition edition;

	public InboxSettingsHolder(SuperModel supermodel) {
		
		super(supermodel, supermodel.model(InboxSettingsModel.class));
		this.edition = supermodel.getEdition();
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		
		Button shouldSendNotice = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		shouldSendNotice.setText(T.T("Aktivera mailnotiser om inkomna mail"));
		// Besides the binding, attaches a help text to this checkbox through the registration
		// builder.
		register(ControlRegistrationBuilder.button(shouldSendNotice).
				bindTo("shouldSendNotice").
				help(T.T("Om denna rutan är iklickad, kommer CupManager att skicka mailnotiser till er när det kommer in mail")));
		
		Text noticeEmail = inputGrid.createInputControl(T.T("Skicka till:"), Text.class, SWT.BORDER);
		// The entered text goes into noticeEmail as typed; it is relevant only while notices are
		// switched on.
		register(ControlRegistrationBuilder.text(noticeEmail).
				bindTo("noticeEmail").
				requireThat("shouldSendNotice", true));
		
	}

	
}
