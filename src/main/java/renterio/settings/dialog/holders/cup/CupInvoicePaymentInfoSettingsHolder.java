/*
 * Settings page that puts a multi-line payment text and a checkbox into the input grid. Through
 * register it binds them to the paymentInformation and shouldPublishTeamsPaymentOnWeb properties
 * of the template kept by RegClubFormSettingsModel, which the constructor looks up from the shared
 * SuperModel.
 */
package renterio.settings.dialog.holders.cup;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.langText;

import common.T;
import common.Tuple;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsRequireModule(Modules.invoices)
@SettingsPermission({ Resources.regman, Resources.cupAdmin })
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Fakturor")
@SettingsPath("Anmälningar/Ekonomi")
public class CupInvoicePaymentInfoSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate>
{
	public CupInvoicePaymentInfoSettingsHolder(SuperModel supermodel) {
		// The holder edits the template of the RegClubFormSettingsModel instance held by the
		// SuperModel, so other holders built on that same model see the same values.
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		LangTextArea paymentInformation = inputGrid.createVerticalInputControl(T.T("Betalningsinformation:"), LangTextArea.class, SWT.NONE, false);
		((GridData)paymentInformation.getLayoutData()).heightHint = 250;
		register(langText(paymentInformation).bindTo("paymentInformation").help(T.T("Denna text kommer att synas för lagen i deras bekräftelsemail och på deras lagkonto i samband med ekonomin. Här kan ni ange information om betalningar, t.ex. bankgiro-nummer, SWIFT/IBAN för utlandsbetalningar, senaste betalningsdatum etc.")));
		// Each Tuple pairs a translated label with a placeholder expression in the <'name'> form,
		// here for the total, the normalised amount left to pay and the amount paid.
		paymentInformation.setLabels(Tuple.create(T.T("Total kostnad"), "<'total'>"), Tuple.create(T.T("Kvar att betala"), "<'topay_normalized'>"), Tuple.create(T.T("Betalt"), "<'payed'>"));
		// The row label is empty because the checkbox carries its own text, which is set on the
		// next line.
		Button shouldPublishTeamsPaymentOnWeb = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		shouldPublishTeamsPaymentOnWeb.setText(T.T("Visa om lagen betalt på anmälda lag-sidan"));
		register(button(shouldPublishTeamsPaymentOnWeb).bindTo("shouldPublishTeamsPaymentOnWeb").help(T.T("Är rutan iklickad kommer det att synas vid varje klubb på anmälda lag-sidan ifall de betalt sina avgifter")));
	}
}
