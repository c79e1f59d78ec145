/*
 * Adds a page of multilingual text areas holding what happens when invoices go unpaid, bound to
 * CupInvoiceSettingsModel rather than the cup model. There are separate texts for the general
 * case, registration fees and other fees. A fourth text for down payments appears only when the
 * cup uses that module. Access needs the invoices module and either the regman or cupAdmin
 * resource.
 */
package renterio.settings.dialog.holders.cup;

import static common.T.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupInvoiceSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Fakturor/Förfalloinformation")
@SettingsTitle("Consequences when invoices are not payed")
@SettingsRequireModule(Cup.Modules.invoices)
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class CupInvoiceDueNoticeSettingsHolder extends
		ViewerSettingsHolder<CupInvoiceSettingsModel.CupInvoiceSettingsTemplate> {

	public CupInvoiceDueNoticeSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CupInvoiceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// Each area gets a height hint of 100 on its layout data right after creation, before it
		// is registered.
		LangTextArea dueNotice = inputGrid.createVerticalInputControl(
				T("Följd av utebliven betalning (generell text):"),
				LangTextArea.class, SWT.NONE, true);
		((GridData) dueNotice.getLayoutData()).heightHint = 100;
		register(ControlRegistrationBuilder.langText(dueNotice).bindTo("dueNotice"));

		LangTextArea dueNoticeRegistration = inputGrid.createVerticalInputControl(
				T("Följd av utebliven betalning (anmälningsavgifter):"),
				LangTextArea.class, SWT.NONE, true);
		((GridData) dueNoticeRegistration.getLayoutData()).heightHint = 100;
		register(
				ControlRegistrationBuilder.langText(dueNoticeRegistration)
					.bindTo("dueNoticeRegistration"));

		LangTextArea dueNoticeOther = inputGrid.createVerticalInputControl(
				T("Följd av utebliven betalning (övriga avgifter):"),
				LangTextArea.class, SWT.NONE, true);
		((GridData) dueNoticeOther.getLayoutData()).heightHint = 100;
		register(
				ControlRegistrationBuilder.langText(dueNoticeOther).bindTo("dueNoticeOther"));

		// The module check runs when doBuildUI runs, so the down-payment text exists only if the
		// cup used downPayment at that moment.
		if (supermodel.getCup().uses(Cup.Modules.downPayment)) {
			LangTextArea dueNoticeDownPayment = inputGrid.createVerticalInputControl(
					T("Följd av utebliven betalning (handpenning):"),
					LangTextArea.class, SWT.NONE, true);
			((GridData) dueNoticeDownPayment.getLayoutData()).heightHint = 100;
			register(
					ControlRegistrationBuilder.langText(dueNoticeDownPayment).bindTo(
							"dueNoticeDownPayment"));
		}
	}
}
