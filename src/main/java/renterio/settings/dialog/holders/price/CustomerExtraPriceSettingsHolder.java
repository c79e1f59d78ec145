/*
 * Manages a list of extra development price items, where each item has a name, an integer price
 * and a description. With the Multi and AddRemove annotations, the holder works on several
 * templates of CustomerPriceSettingsExtraModel and lets the user add and remove them. addColumns
 * defines the table that lists those templates. doBuildUI builds the form that edits whichever
 * item is selected.
 */
package renterio.settings.dialog.holders.price;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CustomerPriceSettingsExtraModel;
import renterio.settings.dialog.models.CustomerPriceSettingsExtraModel.CustomerPriceSettingsExtraTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath("Cup/Prisavtal [GUD]/Utveckling [GUD]")
@SettingsTitle("Extra utveckling [GUD]")
@SettingsHolder.Multi
@AddRemove
public class CustomerExtraPriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsExtraTemplate> {

	public CustomerExtraPriceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsExtraModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<CustomerPriceSettingsExtraTemplate> t) {
		// Each column reads its template property by reflection using the given name, so the names
		// must match the fields the form binds to.
		t.addColumn("Namn").reflection("name");
		t.addColumn("Pris").reflection("price");
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T.T("Name:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(name).bindTo("name"));

		Text price = inputGrid.createInputControl(T.T("Pris:"), Text.class, SWT.BORDER);
		// Price accepts only numeric input and is bound as an integer, matching the Pris column.
		price.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(price).bindTo("price"));

		// The description is a wrapping text box with a 200-pixel height hint, which gives room
		// for longer text.
		Text description = inputGrid.createInputControl(T.T("Beskrivning:"), Text.class, SWT.BORDER | SWT.WRAP);
		((GridData) description.getLayoutData()).heightHint = 200;
		this.register(ControlRegistrationBuilder.text(description).bindTo("description"));
	}

}
