/*
 * Builds the card-payment settings page bound to PaymentSettingsTemplate. Combos choose whether
 * registration fees and other fees may, must or may not be paid by card, and god-level users also
 * choose whether everything may be paid at once. A text field holds a code that allows invoicing.
 * When the cup uses the international module, a checkbox and two combos add separate rules for
 * foreign teams, and both combos are gated on that checkbox. God-level users also get a refund-fee
 * checkbox and a combo that sets which association types must pay by card.
 */
package renterio.settings.dialog.holders.cup;

import static modules.web.tools.EconomyTool.CardOptions.Allowed;
import static modules.web.tools.EconomyTool.CardOptions.NotAllowed;
import static modules.web.tools.EconomyTool.CardOptions.Required;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Category;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.web.tools.EconomyTool.CardOptions;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.PaymentSettingsModel.PaymentSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Betalningssätt")
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro", "Förfallodatum", "Kortbetalningar"})
@SettingsTitle("Kortbetalningar")
@SettingsRequireModule(Modules.onlinePayments)
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class PaymentSettingsHolder extends ViewerSettingsHolder<PaymentSettingsTemplate> {

	public PaymentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(PaymentSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		{
			ComboViewer registrationCosts = inputGrid.createInputViewer(T.T("Anmälningavgifter:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			registrationCosts.setContentProvider(new ArrayContentProvider());
			registrationCosts.setLabelProvider(new EnumLabelProvider(T.T("Får inte betalas med kort"), T.T("Får betalas med kort"), T.T("Måste betalas med kort")));
			// Lists the options explicitly as NotAllowed, Required, Allowed, so this combo's order
			// differs from the combos below that use CardOptions.values(). A new CardOptions
			// constant will not appear here unless it is added to this array.
			registrationCosts.setInput(new Object[] { NotAllowed, Required, Allowed });
			// Defaults to Required, while the other-cost combos default to Allowed.
			register(ControlRegistrationBuilder.combo(registrationCosts).bindTo("payRegistrationCostsWithCard").defaultValue(Required));
		}
		{
			ComboViewer otherCosts = inputGrid.createInputViewer(T.T("Övriga avgifter:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			otherCosts.setContentProvider(new ArrayContentProvider());
			otherCosts.setLabelProvider(new EnumLabelProvider(T.T("Får inte betalas med kort"), T.T("Får betalas med kort"), T.T("Måste betalas med kort")));
			otherCosts.setInput(CardOptions.values());
			register(ControlRegistrationBuilder.combo(otherCosts).bindTo("payOtherCostsWithCard").defaultValue(Allowed));
		}
		// Built only for god-level users; for anyone else no control is created or registered for
		// payAllAtOnceWithCard.
		if (HierarchyGuard.isGod()) {
			ComboViewer payAllAtOnce = inputGrid.createInputViewer(T.T("Vid anmälan och betalning med kort [GUD]"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			payAllAtOnce.setContentProvider(new ArrayContentProvider());
			payAllAtOnce.setLabelProvider(new EnumLabelProvider(T.T("Får man inte betala allt på en gång"), T.T("Får man betala allt på en gång (standard)"),
					T.T("Måste allt betalas direkt med kort (Åhus)")));
			payAllAtOnce.setInput(CardOptions.values());
			register(ControlRegistrationBuilder.combo(payAllAtOnce).bindTo("payAllAtOnceWithCard").defaultValue(Allowed));
		}

		{
			Text coupon = inputGrid.createInputControl(T.T("Tillåt faktura med kod:"), Text.class, SWT.BORDER);
			// Bound as plain text to allowInvoiceCouponCode; nothing on this page checks its
			// format.
			register(ControlRegistrationBuilder.text(coupon).bindTo("allowInvoiceCouponCode"));
		}
		// The whole international block is built only when the cup uses the international module,
		// so its keys have no controls otherwise.
		if (supermodel.getCup().uses(Modules.international)) {
			inputGrid.createSeparator();
			Button international = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			international.setText(T.T("Har specialregler för utländska lag"));
			register(ControlRegistrationBuilder.button(international).bindTo("international"));
			{
				ComboViewer internationalRegistrationCosts = inputGrid.createInputViewer(T.T("Anmälningavgifter (internationella):"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
				internationalRegistrationCosts.setContentProvider(new ArrayContentProvider());
				internationalRegistrationCosts.setLabelProvider(new EnumLabelProvider("", T.T("Får betalas med kort"), T.T("Måste betalas med kort")));
				// Only Required and Allowed are offered, so NotAllowed cannot be chosen for
				// international registration fees.
				internationalRegistrationCosts.setInput(new Object[] { Required, Allowed });
				// requireThat ties this combo to the international checkbox being true. It
				// defaults to Required, like the domestic fee combo.
				register(ControlRegistrationBuilder.combo(internationalRegistrationCosts).bindTo("payInternationalRegistrationCostsWithCard").defaultValue(Required)
						.requireThat("international", true));
			}
			{
				ComboViewer internationalOtherCosts = inputGrid.createInputViewer(T.T("Övriga avgifter (internationella):"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
				internationalOtherCosts.setContentProvider(new ArrayContentProvider());
				internationalOtherCosts.setLabelProvider(new EnumLabelProvider(T.T("Får inte betalas med kort"), T.T("Får betalas med kort"), T.T("Måste betalas med kort")));
				internationalOtherCosts.setInput(CardOptions.values());
				// Gated on the same checkbox and defaults to Allowed.
				register(ControlRegistrationBuilder.combo(internationalOtherCosts).bindTo("payInternationalOtherCostsWithCard").defaultValue(Allowed)
						.requireThat("international", true));
			}
		}
		// A second god-only block, checked separately, so in the grid its controls come after the
		// international block.
		if (HierarchyGuard.isGod()) {
			inputGrid.createSeparator();

			{
				Button refundTransactionFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
				refundTransactionFee.setText("Återbetala transaktionsavgift vid refundering [GUD]");
				register(ControlRegistrationBuilder.button(refundTransactionFee).bindTo("refundTransactionFee"));
			}

            inputGrid.createSeparator();

            {
                ComboViewer requireForAssociationTypes = inputGrid.createInputViewer(T.T("Kräv kort vid föreningstyp [GUD]"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
                requireForAssociationTypes.setContentProvider(new ArrayContentProvider());
                requireForAssociationTypes
                        .setLabelProvider(new EnumLabelProvider(T.T("Föreningslag"), T.T("Motionslag"), T.T("Alla oavsett typ"), T.T("Inga")));
                // Offers every AllowedAssociationTypes value with four labels and defaults to
                // none.
                requireForAssociationTypes.setInput(Category.AllowedAssociationTypes.values());
                register(ControlRegistrationBuilder.combo(requireForAssociationTypes).bindTo("requireForAssociationTypes").defaultValue(Category.AllowedAssociationTypes.none));
            }
		}
	}

}
