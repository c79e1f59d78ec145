/*
 * Builds the cup contact and address page: email, phone, street, postal code, city and country
 * fields bound to the cup template, plus a map bound to its coordinates. The street, postal, city,
 * country and button rows are narrowed to one column so that the map can sit beside them. The map
 * is laid out right after the street row and spans six rows. The map-search button geocodes the
 * first selected template's country, street and city. It writes the coordinates and postal code
 * back into that template, reports the change to the model and refreshes the controls.
 */
package renterio.settings.dialog.holders.cup;

import static common.T.T;

import common.Tuple;

import java.util.Collections;

import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.gmaps.GoogleMap;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Cup")
@SettingsTags("Adress")
@SettingsTitle("Adress till cupen")
@SettingsPermission(Cup.Resources.cupAdmin)
public class CupAddressSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

	public CupAddressSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		// The help text is attached only to the email registration; the other fields on this page
		// register without one.
		Text email = inputGrid.createInputControl(T("E-postadress:"), Text.class,
				SWT.BORDER);
		register(
				ControlRegistrationBuilder.text(email).bindTo("email").help(T("Används för att hålla kontakt med er. Det är väldigt viktigt att denna epostadress fungerar!")));

		Text phone = inputGrid.createInputControl(T("Telefonnr:"), Text.class,
				SWT.BORDER);
		register(ControlRegistrationBuilder.text(phone).bindTo("phone"));

		// After registration, this row's layout span is cut to 1, which leaves the next grid
		// column free for the map created below.
		Text street = inputGrid.createInputControl(T("Gata:"), Text.class,
				SWT.BORDER);
		register(ControlRegistrationBuilder.text(street).bindTo("street"));

		((GridData) street.getParent().getLayoutData()).horizontalSpan = 1;

		// The map is created right after the street row, so it takes the column beside it.
		// FILL_BOTH with grabExcessVerticalSpace and verticalSpan 6 lets it stretch down over the
		// following rows, and widthHint 250 sets its preferred width.
		GoogleMap map = new GoogleMap(inputGrid, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.verticalSpan = 6;
		data.widthHint = 250;
		data.grabExcessVerticalSpace = true;
		map.setLayoutData(data);

		// Bound to 'latlng', the same template field that the search button below overwrites.
		register(ControlRegistrationBuilder.map(map).bindTo("latlng"));

		// Like street, this row and the city, country and button rows are narrowed to span 1, so
		// they stay in the column left of the map.
		Text postal = inputGrid.createInputControl(T("Postkod (utan stad):"),
				Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(postal).bindTo("postal"));

		((GridData) postal.getParent().getLayoutData()).horizontalSpan = 1;

		Text city = inputGrid.createInputControl(T("Stad:"), Text.class,
				SWT.BORDER);
		register(ControlRegistrationBuilder.text(city).bindTo("city"));

		((GridData) city.getParent().getLayoutData()).horizontalSpan = 1;

		// The entries come from the EntityProvider over NationImpl.getAll, while the input set is
		// only an empty array. The registration supplies Sweden as the default value.
		ComboViewer nation = inputGrid.createInputViewer(T("Land:"),
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		nation.getCombo().setVisibleItemCount(25);
		nation.setContentProvider(new EntityProvider<Nation>(Nation.class,
				NationImpl.getAll));
		nation.setLabelProvider(new NameableLabelProvider(
				"<'name'>", nation));
		nation.setInput(new Object[0]);

		register(
				ControlRegistrationBuilder.combo(nation)
					.bindTo("nation")
					.defaultValue(NationImpl.getSweden()));

		((GridData) nation.getCombo().getParent().getLayoutData()).horizontalSpan = 1;

		// The label is a single space, so the button takes an input row with no visible caption.
		Button b = inputGrid.createInputControl(" ", Button.class, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		((GridData) b.getParent().getLayoutData()).horizontalSpan = 1;
		b.setText(T("Leta upp på kartan"));
		b.setImage(GUI.loadImage("images/silk/map_magnify.png", false));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This assumes at least one template is selected. With an empty selection, next()
				// throws NoSuchElementException; with several, only the first is geocoded.
				CupModel.CupTemplate template = getSelectedTemplates().iterator().next();
				EntityAddressWrapper.GeocodeResult result = EntityAddressWrapper.generateCoordinates(
						template.nation, template.street, template.city);
				// Geocoding overwrites both latlng and postal, replacing any postal code typed by
				// hand.
				template.latlng = Tuple.create(result.latitude, result.longitude);
				template.postal = result.postal;
				// The template fields were written directly, so the model is told of the change
				// first. Then the controls for that template are refreshed to show the new map
				// position and postal code.
				getModel().handleSingleChange(template);
				internalRefresh(Collections.singleton(template));
			}
		});

	}

}
