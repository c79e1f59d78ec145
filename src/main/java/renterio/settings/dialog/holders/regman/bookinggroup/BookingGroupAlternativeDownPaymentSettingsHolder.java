/*
 * Lays out an editable down-payment grid for booking-group alternatives: rows are date intervals,
 * columns are dorms, and each cell edits the downPayment of the alternative at that crossing.
 * MatrixSettingsHolder calls buildColumnHeader and buildRowHeader with a MatrixKey, and calls
 * buildTemplateControl once per cell, where the template may be null. Each header reads its
 * template from the key under "dorms" or "interval" and gets its text through listenForChanges.
 * Once register has run, every change to the alternative model rebuilds the whole table.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import com.google.common.base.Function;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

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
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath(value="Anmälningar/Boende & mat/Boendebokningar")
@SettingsTitle("Down payment matrix")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
@RequireTemplateType(BookingGroupAlternativeModel.BookingGroupAlternativeTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.DISABLE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupAlternativeDownPaymentSettingsHolder extends MatrixSettingsHolder<BookingGroupAlternativeTemplate> {

    public BookingGroupAlternativeDownPaymentSettingsHolder(final SuperModel supermodel){
        super(supermodel, supermodel.model(BookingGroupAlternativeModel.class));
    }

    @Override
    protected void buildColumnHeader(final Composite parent, final MatrixKey key){
        GridData data = new GridData();
        // Column headers get an 80-pixel width hint and both grab and fill spare horizontal space,
        // so the dorm columns widen with the dialog.
        data.widthHint = 80;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;

        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        // The key must hold a BookingGroupDormsTemplate under "dorms"; any other type stored there
        // makes this cast throw a ClassCastException.
        BookingGroupDormsTemplate template = (BookingGroupDormsTemplate) key.get("dorms");
        // The function turns the dorm template into the header text. An empty name map gives an
        // empty label; otherwise the first value in the map's iteration order is shown, so with
        // several names the map decides which one appears.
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
        // Row headers get only a width hint and no grab or fill, so the interval column stays
        // narrow while the dorm columns take the rest.
        data.widthHint = 80;

        // Row header shows the interval as day/month - day/month
        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        BookingGroupIntervalTemplate templ = (BookingGroupIntervalTemplate) key.get("interval");
        listenForChanges(BookingGroupIntervalModel.class, templ, typeLabel, new Function<BookingGroupIntervalModel.BookingGroupIntervalTemplate, String>() {

            @Override
            public String apply(BookingGroupIntervalModel.BookingGroupIntervalTemplate input) {
                // Fields are printed without padding, day before month, so an interval from day 3
                // of month 7 to day 10 of month 7 shows as 3/7 - 10/7.
                return String.format("%d/%d - %d/%d",
                        input.startDay.day, input.startDay.month,
                        input.endDay.day, input.endDay.month);
            }
        });

        typeLabel.setLayoutData(data);
    }

    @Override
    protected void buildTemplateControl(final Composite parent, final BookingGroupAlternativeTemplate template) {
        // A crossing with no alternative still gets an empty label. It fills its grid slot, so the
        // following cells keep their columns.
        if (template == null){
            new CLabel(parent, SWT.NONE);
        } else {
            GridData data = new GridData();
            data.widthHint = 80;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;

            Text downPayment = new Text(parent, SWT.BORDER);
            // VerifyNumberListener checks each edit of the text before the intText binding maps it
            // onto the template's downPayment.
            downPayment.addVerifyListener(new VerifyNumberListener());
            register(ControlRegistrationBuilder.intText(downPayment).bindTo("downPayment"));

            downPayment.setLayoutData(data);
        }
    }

    @Override
    public void register(final SuperModel supermodel){
        // The base registration runs first. The listener added after it calls rebuildTable on any
        // change to the alternative model, so the grid is laid out again from the model's current
        // contents.
        super.register(supermodel);
        
        getModel().addListener(new ModelChangeAdapter<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate>(){

            @Override
            public void modelChanged() {
                rebuildTable();
            }
            
        });
    }
}
