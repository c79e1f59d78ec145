/*
 * Builds the settings page for a fixed live-phone fee, a per-phone fee and an estimated phone
 * count, all bound to fields of the CustomerPriceSettingsTemplate. doBuildUI creates three numeric
 * text inputs and binds each one under the shared requireCustomerType condition.
 * register(SuperModel) subscribes the holder so that every reported model change calls refresh().
 */
package renterio.settings.dialog.holders.price;

import static renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder.requireCustomerType;
import static renterio.settings.object.ControlRegistrationBuilder.intText;

import com.google.common.base.Supplier;

import common.T;

import java.util.Collection;

import modules.common.impl.DeviceImpl;
import modules.cup.iface.Edition;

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
@SettingsTitle("Livetelefoner [GUD]")
public class CustomerLiveLicensePriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	public CustomerLiveLicensePriceSettingsHolder(final SuperModel supermodel) {
		// The holder uses the CustomerPriceSettingsModel from the supermodel, the same model the
		// comment, SMS and transaction-fee holders here use.
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	/**
	 * The supermodel parameter is final so the anonymous default supplier below can capture it.
	 */
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		{
			Text t = inputGrid.createInputControl(T.T("Fast avgift Livetelefoner:"), Text.class, SWT.BORDER);
			t.addVerifyListener(new VerifyNumberListener());
			register(intText(t).bindTo("fixedLivePrice").require(requireCustomerType));
		}
		{
			Text t = inputGrid.createInputControl(T.T("Rörlig avgift per livetelefoner:"), Text.class, SWT.BORDER);
			t.addVerifyListener(new VerifyNumberListener());
			register(intText(t).bindTo("pricePerPhone").require(requireCustomerType));
		}
		// The separator sets the estimate apart from the two fee fields above it.
		inputGrid.createSeparator();
		{
			Text t = inputGrid.createInputControl(T.T("Uppskattat antal telefoner:"), Text.class, SWT.BORDER);
			t.addVerifyListener(new VerifyNumberListener());
			register(intText(t).bindTo("estimatedPhoneCount")
					// Defaults to the phone count of the previous edition, if any
					.defaultSupplier(new Supplier<Integer>() {
						
						@Override
						public Integer get() {
							Edition previous = supermodel.getEdition().getPrevious();
							// With no previous edition the default is 0. Otherwise it is whatever
							// DeviceImpl.getPhoneCount reports for that edition.
							if (previous != null) {
								return DeviceImpl.getPhoneCount(previous);
							}
							return 0;
						}
					})
					.require(requireCustomerType));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		// Any change reported for this model's templates triggers refresh(), whichever templates
		// the collection names.
		supermodel.register(this, getModel(), new ModelChangeAdapter<CustomerPriceSettingsTemplate>() {
			@Override
			public void changed(Collection<? extends CustomerPriceSettingsTemplate> modified) {
				refresh();
			}
		});
	}

}
