/*
 * Shows three check boxes in one row that let the user mark a location as a playing place, a
 * lodging and an eating place. Each box is bound to the field named isArena, isLodging or
 * isRestaurant on the templates of the locations model.
 */
package renterio.settings.dialog.holders.locations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTitle("Platsen används som")
@SettingsPath("Platser/Platser")
@SettingsHolder.Multi
@SettingsHolder.SelectAll
public class LocationTypeSettingsHolder
		extends ViewerSettingsHolder<LocationsModel.LocationModelTemplate> {

	public LocationTypeSettingsHolder(SuperModel supermodel)
	{
		// The holder edits the locations model that the supermodel supplies, so the bound fields
		// belong to that model's templates.
		super(supermodel, supermodel.model(LocationsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{
		// A single row grid with an empty label holds all three check boxes side by side, with no
		// caption of its own.
		RowGrid rg = inputGrid.createInputControl("", RowGrid.class, 0);

		Button arena = rg.createControl(Button.class, SWT.CHECK, false);
		arena.setText(common.T.T("Spelplats"));
		// Registration binds the check box to the template field with this name.
		register(ControlRegistrationBuilder.button(arena).bindTo("isArena"));

		Button lodging = rg.createControl(Button.class, SWT.CHECK, false);
		lodging.setText(common.T.T("Boende"));
		register(ControlRegistrationBuilder.button(lodging).bindTo("isLodging"));

		Button restaurant = rg.createControl(Button.class, SWT.CHECK, false);
		restaurant.setText(common.T.T("Matplats"));
		register(ControlRegistrationBuilder.button(restaurant).bindTo("isRestaurant"));

	}

}
