/*
 * Provides the app license fee page, which edits the same CustomerPriceSettingsModel template as
 * the license agreement page. The single integer field becomes editable only once a customer type
 * has been chosen, using the license holder's shared rule. The overridden register subscribes to
 * model changes and refreshes the page on every change. That way the field and its enabled state
 * follow edits made on other pages.
 */
package renterio.settings.dialog.holders.price;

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
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath("Cup/Prisavtal [GUD]")
@SettingsTitle("Turneringsapp [GUD]")
public class CustomerAppPriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	public CustomerAppPriceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		Text appPrice = inputGrid.createInputControl(T.T("Licensavgift Appar:"), Text.class, SWT.BORDER);
		// The verify listener filters keystrokes for a numeric field, and intText binds the field
		// as an integer property.
		appPrice.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(appPrice).bindTo("appPrice")
				.require(CustomerLicensePriceSettingsHolder.requireCustomerType));
	}

	@Override
	public void register(SuperModel supermodel) {
		final CustomerAppPriceSettingsHolder that = this;
		// Any change the model reports for its templates leads to a full refresh of this holder.
		// The specific changed objects are ignored.
		supermodel.register(that, this.getModel(), new ModelChangeAdapter<CustomerPriceSettingsTemplate>() {

			@Override
			public void changed(Collection<? extends CustomerPriceSettingsTemplate> objects) {
				that.refresh();
			}

		});
	}

}
