/*
 * Shows one tall multi-line text box bound to the comments property of the
 * CustomerPriceSettingsTemplate, and refreshes it whenever CustomerPriceSettingsModel reports a
 * change.
 */
package renterio.settings.dialog.holders.price;

import static renterio.settings.object.ControlRegistrationBuilder.text;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;

@SettingsPath("Cup/Prisavtal [GUD]")
@SettingsTitle("Extra kommentar [GUD]")
public class CustomerPriceCommentSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	public CustomerPriceCommentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// SWT.MULTI and SWT.WRAP make this a wrapping multi-line editor. The created control's
		// layout data is cast to GridData, and its heightHint of 350 gives room for many lines.
		Text t = inputGrid.createInputControl("NO LABEL", Text.class, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		((GridData) t.getLayoutData()).heightHint = 350;
		// Unlike the numeric price fields, this binding has no requireCustomerType condition.
		register(text(t).bindTo("comments"));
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
