/*
 * Lays out the basic transaction-fee part of the price agreement. It has a checkbox bound to
 * includeTransactionFee, two read-only texts bound to registrationFee_readOnly and
 * otherFee_readOnly, and an optional hyperlink tied to CupStripeFeeSettingsHolder. Every binding
 * carries requireCustomerType. Each change in CustomerPriceSettingsModel calls refresh(), so the
 * read-only fee texts are redrawn.
 */
package renterio.settings.dialog.holders.price;

import static renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder.requireCustomerType;
import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.text;

import common.T;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.holders.cup.CupStripeFeeSettingsHolder;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;

@SettingsPath("Cup/Prisavtal [GUD]")
@SettingsTitle("Transaktionsavgift BASIC [GUD]")
public class CustomerTransactionFeePriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	public CustomerTransactionFeePriceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		{
			Button b = inputGrid.createInputControl("Transaktionsavgifter på bankbetalningar", Button.class, SWT.CHECK);
			register(button(b).bindTo("includeTransactionFee")
					.require(requireCustomerType));
		}
		inputGrid.createSeparator();
		{
			// SWT.READ_ONLY stops typing, so these two fields only display the values the bound
			// properties hold.
			Text t = inputGrid.createInputControl("Avgift anm.avgifter:", Text.class, SWT.READ_ONLY);
			register(text(t).bindTo("registrationFee_readOnly").require(requireCustomerType));
		}
		{
			Text t = inputGrid.createInputControl("Avgift övriga avgifter:", Text.class, SWT.READ_ONLY);
			register(text(t).bindTo("otherFee_readOnly").require(requireCustomerType));
		}
		{
			// The row grid gets an empty label and has its margins removed. It exists only to host
			// the optional link.
			RowGrid rg = inputGrid.createInputControl("", RowGrid.class, SWT.CHECK);
			rg.removeMargins();

			// Without a link listener the row grid stays empty. With one, the grid's GridData gets
			// a 2-pixel vertical indent, and clicks on the link go to the listener that
			// getLinkListener returns for CupStripeFeeSettingsHolder.
			if (hasLinkListener()) {
				Hyperlink link = rg.createControl(Hyperlink.class, SWT.NONE, false);
				((GridData) rg.getLayoutData()).verticalIndent = 2;
				GUI.makeLinky(link);
				link.setText(T.T("Ställ in transaktionsavgifter"));
				link.addHyperlinkListener(getLinkListener(CupStripeFeeSettingsHolder.class));
			}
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
