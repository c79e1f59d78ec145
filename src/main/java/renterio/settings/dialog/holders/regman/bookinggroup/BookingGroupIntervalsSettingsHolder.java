/*
 * Builds the settings table of date intervals for booking groups, where each row lets the user
 * pick a start day and an end day from the edition's days. buildTableHeader puts two 120-wide
 * captions over the two combos. buildTemplateRow creates, for each template, two read-only
 * ComboViewers fed from the supermodel's edition-day model and bound to startDay and endDay. Both
 * methods end with an empty CLabel, so header and rows fill the same three grid cells.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import com.google.common.base.Supplier;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.TableSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupIntervalModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Anmälningar/Boende & mat/Boendebokningar")
@AddRemove(value = { "Add a date interval", "Remove interval" })
@SettingsTitle("Date intervals")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(BookingGroupIntervalModel.BookingGroupIntervalTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupIntervalsSettingsHolder extends TableSettingsHolder<BookingGroupIntervalModel.BookingGroupIntervalTemplate> {
	public BookingGroupIntervalsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(BookingGroupIntervalModel.class));
	}

	@Override
	protected void buildTableHeader(Composite parent) {
		GridData data = new GridData();
		data.widthHint = 120;
		CLabel fromLabel = new CLabel(parent, SWT.NONE);
		GUI.setGray(fromLabel, true);
		GUI.setSmall(fromLabel);
		fromLabel.setText(T.T("From date"));
		fromLabel.setLayoutData(data);
		CLabel toLabel = new CLabel(parent, SWT.NONE);
		GUI.setGray(toLabel, true);
		GUI.setSmall(toLabel);
		data = new GridData();
		data.widthHint = 120;
		toLabel.setText(T.T("To date"));
		toLabel.setLayoutData(data);
		// Empty third cell, matching the empty label that ends every row.
		new CLabel(parent, SWT.NONE);
	}

	@Override
	protected void buildTemplateRow(Composite parent, BookingGroupIntervalModel.BookingGroupIntervalTemplate template) {
		GridData data = new GridData();
		data.widthHint = 120;
		// Read-only, so the value can only be one of the edition days the content provider lists,
		// never typed text.
		ComboViewer startDay = new ComboViewer(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		startDay.setContentProvider(new TemplateContentProvider());
		startDay.setInput(supermodel.editionDayModel());
		// The supplier runs when a default is needed, so it returns the edition model's first day
		// as it is at that moment, not as it was when the row was built.
		register(ControlRegistrationBuilder.combo(startDay).bindTo("startDay").defaultSupplier(new Supplier<EditionDaysModel.EditionDayTemplate>() {
			@Override
			public EditionDaysModel.EditionDayTemplate get() {
				return supermodel.editionDayModel().first();
			}
		}));
		startDay.getControl().setLayoutData(data);

		ComboViewer endDay = new ComboViewer(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		endDay.setContentProvider(new TemplateContentProvider());
		endDay.setInput(supermodel.editionDayModel());
		register(ControlRegistrationBuilder.combo(endDay).bindTo("endDay").defaultSupplier(new Supplier<EditionDaysModel.EditionDayTemplate>() {
			@Override
			public EditionDaysModel.EditionDayTemplate get() {
				// Defaulting to the last day makes a new interval span the whole edition; with
				// four edition days it runs from the first day to the fourth.
				return supermodel.editionDayModel().last();
			}
		}));
		endDay.getControl().setLayoutData(data);
		// Fills the third cell so the row has as many cells as the header.
		new CLabel(parent, SWT.NONE);
	}
}
