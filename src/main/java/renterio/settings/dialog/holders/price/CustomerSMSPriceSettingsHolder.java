/*
 * Edits two SMS prices on the shared CustomerPriceSettingsTemplate: a price per SMS subscription,
 * labelled in kronor, and a price per custom SMS message, labelled in öre. Both are numeric text
 * boxes bound as integers under the requireCustomerType condition, and the holder refreshes on any
 * model change.
 */
package renterio.settings.dialog.holders.price;

import static renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder.requireCustomerType;
import static renterio.settings.object.ControlRegistrationBuilder.intText;

import common.T;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath("Cup/Prisavtal [GUD]")
@SettingsTitle("Prisavtal [GUD]")
public class CustomerSMSPriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	public CustomerSMSPriceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		{
			Text t = inputGrid.createInputControl(T.T("Pris per SMS-prenumeration (kr):"), Text.class, SWT.BORDER);
			t.addVerifyListener(new VerifyNumberListener());
			// The integer is stored as typed. The kronor unit lives only in the label, so no
			// conversion happens here.
			register(intText(t).bindTo("pricePerSMSSubscription").require(requireCustomerType));
		}
		{
			Text t = inputGrid.createInputControl(T.T("Pris per SMS-meddelande (öre):"), Text.class, SWT.BORDER);
			t.addVerifyListener(new VerifyNumberListener());
			// This label names öre, a hundredth of a krona, so 150 here reads as 1.50 kr, while
			// the field above counts whole kronor.
			register(intText(t).bindTo("pricePerCustomSMS").require(requireCustomerType));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, getModel(), new ModelChangeAdapter<CustomerPriceSettingsTemplate>() {
			
			@Override
			public void changed(Collection<? extends CustomerPriceSettingsTemplate> modified) {
				refresh();
			}
		});
	}
}
