/*
 * Lists booking-group templates that each tie to one lodging of the current edition, picked from a
 * read-only combo and bound to forLodging. The holder is built on the supermodel's
 * BookingGroupModel and registers in its constructor with the edition-day model as well.
 * register(SuperModel) adds the lodging form settings model and the cup model to the models this
 * holder is registered with.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import common.T;

import modules.cup.iface.Cup;
import modules.lodging.impl.LodgingImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi(onlySelectSingle = false)
@AddRemove(value = { "Add lodging", "Remove lodging" })
@SettingsTitle("Book lodging alternatives")
@SettingsPath("Anmälningar/Boende & mat/Boendebokningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsHolder.Orderable
@RequireTemplateType(BookingGroupModel.BookingGroupTemplate.class)
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupSettingsHolder extends ViewerSettingsHolder<BookingGroupModel.BookingGroupTemplate> {
	public BookingGroupSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(BookingGroupModel.class));
		supermodel.register(this,  supermodel.editionDayModel());
	}

	// Kept as a field; it is only set once doBuildUI has run.
	private ComboViewer forLodging;
	
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		forLodging = inputGrid.createInputViewer(T.T("Choose lodging:"), ComboViewer.class, SWT.READ_ONLY);
		forLodging.setContentProvider(new ListContentProvider());
		forLodging.setLabelProvider(new NameableLabelProvider("<'name'>", forLodging));
		// The choices are the lodgings returned for the supermodel's edition when the form is
		// built, and the label provider shows each one through the given name pattern.
		forLodging.setInput(LodgingImpl.getAllByEdition(supermodel.getEdition()));
		register(ControlRegistrationBuilder.combo(forLodging).bindTo("forLodging"));
	}

	@Override
	public void register(SuperModel supermodel) {
		// These registrations come on top of the edition-day registration made in the constructor.
		supermodel.register(this, supermodel.lodgingFormSettingsModel());
		supermodel.register(this, supermodel.cupModel());
	}
}
