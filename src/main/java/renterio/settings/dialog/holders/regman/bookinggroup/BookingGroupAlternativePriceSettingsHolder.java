/*
 * Presents a price grid for booking-group alternatives, with date intervals down the side and
 * dorms across the top. Each cell that holds an alternative gets a VatText bound to its price.
 * MatrixSettingsHolder drives the build: it asks for column and row headers with a MatrixKey and
 * for one control per cell, where the template may be null. Header labels follow their dorm or
 * interval template through listenForChanges, and once register has run every change to the
 * alternative model rebuilds the table.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import com.google.common.base.Function;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import renterio.VatText;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.MatrixSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupAlternativeModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupAlternativeModel.BookingGroupAlternativeTemplate;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupDormsModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupDormsModel.BookingGroupDormsTemplate;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupIntervalModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupIntervalModel.BookingGroupIntervalTemplate;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.ControlRegistrationBuilder.TransactionFee;
import renterio.util.GUI;

@SettingsPath(value="Anmälningar/Boende & mat/Boendebokningar")
@SettingsTitle("Price matrix - Cost per dorm and date")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
@RequireTemplateType(BookingGroupAlternativeModel.BookingGroupAlternativeTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.DISABLE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupAlternativePriceSettingsHolder extends MatrixSettingsHolder<BookingGroupAlternativeTemplate> {

    public BookingGroupAlternativePriceSettingsHolder(final SuperModel supermodel){
        super(supermodel, supermodel.model(BookingGroupAlternativeModel.class));
    }

    @Override
    protected void buildColumnHeader(final Composite parent, final MatrixKey key){
        GridData data = new GridData();
        // Dorm headers take an 80-pixel width hint and fill any extra horizontal space the grid
        // hands out.
        data.widthHint = 80;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;

        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        // The "dorms" entry of the key must be a BookingGroupDormsTemplate, or this cast throws.
        BookingGroupDormsTemplate template = (BookingGroupDormsTemplate) key.get("dorms");
        // An empty name map yields an empty header. Otherwise only the first value the map
        // iterates to is shown; a map with a single entry, for example, shows that entry's text.
        listenForChanges(BookingGroupDormsModel.class, template, typeLabel, new Function<BookingGroupDormsModel.BookingGroupDormsTemplate, String>() {
            @Override
            public String apply(BookingGroupDormsTemplate input) {
                if (input.name.isEmpty()){
                    return "";
                }
                return input.name.values().iterator().next();
            }
        });

        typeLabel.setLayoutData(data);
    }

    @Override
    protected void buildRowHeader(final Composite parent, final MatrixKey key){
        GridData data = new GridData();
        // Interval headers have no grab or fill setting and keep to the 80-pixel hint.
        data.widthHint = 80;

        // Row header shows the interval as day/month - day/month
        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        BookingGroupIntervalTemplate templ = (BookingGroupIntervalTemplate) key.get("interval");
        listenForChanges(BookingGroupIntervalModel.class, templ, typeLabel, new Function<BookingGroupIntervalModel.BookingGroupIntervalTemplate, String>() {

            @Override
            public String apply(BookingGroupIntervalModel.BookingGroupIntervalTemplate input) {
                // The day comes before the month with no zero padding, so start day 1 of month 6
                // and end day 15 of month 6 give 1/6 - 15/6.
                return String.format("%d/%d - %d/%d",
                        input.startDay.day, input.startDay.month,
                        input.endDay.day, input.endDay.month);
            }
        });

        typeLabel.setLayoutData(data);
    }

    @Override
    protected void buildTemplateControl(final Composite parent, final BookingGroupAlternativeTemplate template) {
        // With no alternative at this crossing a blank label takes the slot, which keeps later
        // cells in their columns.
        if (template == null){
            new CLabel(parent, SWT.NONE);
        } else {
            GridData data = new GridData();
            data.widthHint = 80;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;

            VatText price = new VatText(parent, SWT.BORDER);
            // The VatText binding receives the supermodel and TransactionFee.other along with the
            // control, and writes its value to the template's price property.
            register(ControlRegistrationBuilder.vatText(price, supermodel, TransactionFee.other).bindTo("price"));

            price.setLayoutData(data);
        }
    }

    @Override
    public void register(final SuperModel supermodel){
        // super.register runs before the listener is attached. From then on each modelChanged call
        // on the alternative model triggers a full rebuild of headers and cells.
        super.register(supermodel);

        getModel().addListener(new ModelChangeAdapter<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate>(){

            @Override
            public void modelChanged() {
                rebuildTable();
            }

        });
    }

}
