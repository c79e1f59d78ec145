/*
 * Builds a Stripe verification page where the user picks a verification file with a browse button.
 * The chosen path lands in a read-only field bound to verificationFileName. A state listener keeps
 * the browse button enabled only while the selected template has a non-blank managedAccountId. It
 * re-checks both when that key changes and when the selection changes.
 */
package renterio.settings.dialog.holders.cup;

import common.T;
import common.Tuple;

import java.util.Collection;
import java.util.Map;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.ITemplate;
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
import renterio.settings.object.IObjectStateListener;
import renterio.settings.object.RequireControllerWrapper.Require;

@SettingsPath("Anmälningar/Ekonomi/Stripe")
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Stripe - Verifikation")
@SettingsRequireModule(Modules.onlinePayments)
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class OrganizerStripeVerificationSettingsHolder extends ViewerSettingsHolder<OrganizerStripeSettingsTemplate> {

	// Passes a template only when its managedAccountId is non-blank. It casts without checking, so
	// it expects an OrganizerStripeSettingsTemplate.
	private static Require<ITemplate> mustHaveManagedAccount = new Require<ITemplate>() {
		@Override
		public boolean allow(ITemplate template) {
			OrganizerStripeSettingsTemplate osst = (OrganizerStripeSettingsTemplate) template;
			return !(StringUtils.isBlank(osst.managedAccountId));
		}
	};
	

	public OrganizerStripeVerificationSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerStripeSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(T.T("Verifikation:"), Text.class, SWT.BORDER);
		final Text backgroundImageText = tuple.getFirst();
		// Not editable, so the path can only come from the file dialog below.
		backgroundImageText.setEditable(false);
		register(ControlRegistrationBuilder.text(backgroundImageText).bindTo("verificationFileName"));
		
		final Button button = tuple.getSecond();
		{
			button.setText(T.T("Bläddra..."));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
					dialog.setText(T.T("Välj filen som innehåller verifikationen"));
					// The single *.* pattern lets a file of any type be chosen.
					String[] filterExt = { "*.*" };
					dialog.setFilterExtensions(filterExt);
					String filename = dialog.open();
					// open returns null when the dialog is cancelled, which leaves the previous
					// path in place.
					if (filename != null) {
						backgroundImageText.setText(filename);
					}
				}
			});
		}
		
		this.registerStateListener(new IObjectStateListener<OrganizerStripeSettingsTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends OrganizerStripeSettingsTemplate, ? extends Object> value) {
				// Only changes to managedAccountId matter here; other keys leave the button as it
				// is.
				if (key.equals("managedAccountId")) {
					// Each selected template sets the button in turn, so with several selected the
					// last one iterated decides. With none selected the button is not touched.
					for (OrganizerStripeSettingsTemplate csst : getSelectedTemplates()) {
						button.setEnabled(!StringUtils.isBlank(csst.managedAccountId));
					}
				}
			}

			@Override
			public void selectionChanged(Collection<? extends OrganizerStripeSettingsTemplate> objects) {
				// Applies the same rule on a new selection: a template with managedAccountId set
				// enables the button, and a blank or null id disables it.
				for (OrganizerStripeSettingsTemplate csst : objects) {
					button.setEnabled(!StringUtils.isBlank(csst.managedAccountId));
				}
			}
		});
	}
}
