/*
 * Builds a Stripe terms-of-service page where a link opens the terms in the system browser, and
 * the acceptance checkbox only becomes usable once that succeeds. The checkbox is bound to
 * acceptTos in OrganizerStripeSettingsTemplate. A read-only field shows the bound tosurl value.
 */
package renterio.settings.dialog.holders.cup;

import common.T;
import common.log.Logga;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Anmälningar/Ekonomi/Stripe")
@SettingsTags({ "IBAN", "BIC", "Plusgiro", "Bankgiro" })
@SettingsRequireModule(Modules.onlinePayments)
@SettingsTitle("Stripe - Terms of service")
@SettingsPermission( { Resources.regman, Resources.cupAdmin })
public class OrganizerStripeTOSSettingsHolder extends ViewerSettingsHolder<OrganizerStripeSettingsTemplate> {
	public OrganizerStripeTOSSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerStripeSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The row label is empty, so the link text set below is all the row shows.
		Hyperlink link = inputGrid.createInputControl("", Hyperlink.class, SWT.NONE);
		GUI.makeLinky(link);
		link.setText("Läs stripe terms of service här");
		
		final Button acceptTos = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		acceptTos.setText(T.T("Acceptera Stripes TOS"));
		// Starts disabled, so in this dialog the terms must be opened through the link before they
		// can be accepted.
		acceptTos.setEnabled(false);
		register(ControlRegistrationBuilder.button(acceptTos).bindTo("acceptTos").requireThat("acceptTos", "nej"));
		
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The checkbox is enabled only after browse returns. If opening the browser throws
				// an IOException, the error is logged and the checkbox stays disabled.
				try {
					Desktop.getDesktop().browse(URI.create("https://stripe.com/us/connect-account/legal"));
					acceptTos.setEnabled(true);
				} catch (IOException u) {
					Logga.Crash(u);
				}
			}
		});
		
		Text tosurl = inputGrid.createInputControl(T.T("URL:"), Text.class, SWT.BORDER);
		// Read-only, so the value only comes from the template binding and cannot be typed here.
		tosurl.setEditable(false);
		register(ControlRegistrationBuilder.text(tosurl).bindTo("tosurl"));
	}
}
