/*
 * Builds one settings table for booking-group room types, where each row edits a dorm template
 * through a language-aware name field and three number spinners. The constructor hands the
 * inherited table holder the BookingGroupDormsModel looked up from the supermodel.
 * buildTableHeader lays out the column captions, and buildTemplateRow creates the controls for one
 * template and registers each with the property it edits. Header labels and row controls are
 * created in the same order, four of each, so each caption lines up over its control in the grid.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

import renterio.LangTextField;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupDormsModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Anmälningar/Boende & mat/Boendebokningar")
@AddRemove(value = { "Add room type", "Remove room type" })
@SettingsTitle("Roomtypes/sizes")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(BookingGroupDormsModel.BookingGroupDormsTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupDormsSettingsHolder extends TableSettingsHolder<BookingGroupDormsModel.BookingGroupDormsTemplate> {
	public BookingGroupDormsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(BookingGroupDormsModel.class));
	}

	@Override
	protected void buildTableHeader(Composite parent) {
		// Only the name column gets a fixed 120 width hint, equal to the name field in each row;
		// the other captions size to their text.
		GridData data = new GridData();
		data.widthHint = 120;
		CLabel label = new CLabel(parent, SWT.NONE);
		GUI.setGray(label, true);
		GUI.setSmall(label);
		label.setText(T.T("Name:"));
		label.setLayoutData(data);
		// A fresh GridData for each label, since SWT layout data must not be shared between
		// controls.
		data = new GridData();
		label = new CLabel(parent, SWT.NONE);
		GUI.setGray(label, true);
		GUI.setSmall(label);
		// The line break keeps this caption about as narrow as the 60-wide spinners below it.
		label.setText(T.T("Size/persons\nper booking:"));
		label.setLayoutData(data);
		data = new GridData();
		label = new CLabel(parent, SWT.WRAP);
		GUI.setGray(label, true);
		GUI.setSmall(label);
		label.setText(T.T("Bokas i\nsteg om:"));
		label.setLayoutData(data);
		data = new GridData();
		label = new CLabel(parent, SWT.WRAP);
		GUI.setGray(label, true);
		GUI.setSmall(label);
		label.setText(T.T("Min. bookings\nper team:"));
		label.setLayoutData(data);
	}

	@Override
	protected void buildTemplateRow(Composite parent, BookingGroupDormsModel.BookingGroupDormsTemplate template) {
		GridData data = new GridData();
		data.widthHint = 120;
		data.grabExcessHorizontalSpace = true;
		// Filling and grabbing extra space lets the name field grow beyond 120 when the table is
		// wider, while the spinners keep their 60 width.
		data.horizontalAlignment = SWT.FILL;
		LangTextField name = new LangTextField(parent, SWT.BORDER | SWT.WRAP);
		register(ControlRegistrationBuilder.langText(name).bindTo("name"));
		name.setLayoutData(data);
		data = new GridData();
		data.widthHint = 60;
		// No minimum or maximum is set, so unless the binding changes them SWT's default spinner
		// range of 0 to 100 applies to this spinner and the two after it.
		Spinner persons = new Spinner(parent, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(persons).bindTo("persons"));
		persons.setLayoutData(data);
		data = new GridData();
		data.widthHint = 60;
		Spinner roomSize = new Spinner(parent, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(roomSize).bindTo("roomSize"));
		roomSize.setLayoutData(data);
		data = new GridData();
		data.widthHint = 60;
		Spinner minBookings = new Spinner(parent, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(minBookings).bindTo("minBookings"));
		minBookings.setLayoutData(data);
	}
}
