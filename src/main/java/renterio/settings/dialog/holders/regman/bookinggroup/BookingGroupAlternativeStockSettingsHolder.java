/*
 * Shows a stock grid for booking-group alternatives, with date intervals as rows and dorms as
 * columns. Each cell is either a closed marker or an open stock limit bound to maxResidents. Every
 * cell consists of two controls, a toggle button plus a label or a text field, which is why the
 * dorm headers span two grid columns. Toggling writes isFull on the template and rebuilds the
 * table at once, and registration adds a listener that rebuilds it on every alternative-model
 * change. addColumns also defines a table with name, price and a booking summary.
 */
package renterio.settings.dialog.holders.regman.bookinggroup;

import com.google.common.base.Function;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.ImageButton;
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
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath(value="Anmälningar/Boende & mat/Boendebokningar")
@SettingsTitle("Stock matrix - Availiable bookings (0 = infinite stock)")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
@RequireTemplateType(BookingGroupAlternativeModel.BookingGroupAlternativeTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.DISABLE)
@SettingsHelp(shortHelp = "Hjälp")
@SettingsRequireModule(Cup.Modules.bookingGroups)
public class BookingGroupAlternativeStockSettingsHolder extends MatrixSettingsHolder<BookingGroupAlternativeTemplate> {

    public BookingGroupAlternativeStockSettingsHolder(final SuperModel supermodel){
        super(supermodel, supermodel.model(BookingGroupAlternativeModel.class));
    }

    @Override
    public void addColumns(final TableColumnManager<BookingGroupAlternativeTemplate> t){
        // The name column gets no label function here. Price is read by reflection from the price
        // property, with an empty string as its default.
        t.addColumn(common.T.T("Namn"));
        t.addColumn(common.T.T("Pris")).reflection("price", "");
        // The booking summary starts with the booking count, adds the maximum only when
        // maxResidents is above zero, and then always adds the number of distinct teams. For
        // example, 12 bookings, maxResidents 20 and 5 teams pass 20 and 5 to the two translated
        // fragments. With maxResidents 0 the maximum is left out, which matches the title's 0 =
        // infinite stock.
        t.addColumn(common.T.T("Bokningar")).label(new Function<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate, String>() {
            // ColumnAsync marks this label as asynchronous, with an empty string as its default
            // value.
            @ColumnAsync(defaultValue="")
            @Override
            public String apply(BookingGroupAlternativeTemplate input) {
                // Templates without a lodgingAlternative get an empty summary, since both counts
                // come from that object.
                if (input.lodgingAlternative != null){
                    String string = input.lodgingAlternative.getBookings()+"";
                    if (input.maxResidents > 0)
                        string += common.T.T(" (av max. X)", input.maxResidents);
                    string += common.T.T(" från X olika lag", input.lodgingAlternative.getDistinctTeamsBooked());
                    return string;
                }
                return "";
            }
        });
    }

    @Override
    protected void buildColumnHeader(final Composite parent, final MatrixKey key){
        GridData data = new GridData();
        data.widthHint = 80;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        // Spanning two columns places each dorm header over the button and the field or label that
        // every cell below it creates.
        data.horizontalSpan=2;

        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        BookingGroupDormsTemplate template = (BookingGroupDormsTemplate) key.get("dorms");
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
        data.widthHint = 80;

        // Row header shows the interval as day/month - day/month
        CLabel typeLabel = new CLabel(parent, SWT.NONE);
        GUI.setGray(typeLabel, true);
        GUI.setSmall(typeLabel);

        BookingGroupIntervalTemplate templ = (BookingGroupIntervalTemplate) key.get("interval");
        listenForChanges(BookingGroupIntervalModel.class, templ, typeLabel, new Function<BookingGroupIntervalModel.BookingGroupIntervalTemplate, String>() {

            @Override
            public String apply(BookingGroupIntervalModel.BookingGroupIntervalTemplate input) {
                return String.format("%d/%d - %d/%d",
                        input.startDay.day, input.startDay.month,
                        input.endDay.day, input.endDay.month);
            }
        });

        typeLabel.setLayoutData(data);
    }

    @Override
    protected void buildTemplateControl(final Composite parent, final BookingGroupAlternativeTemplate template) {
        // Closed cells get a reopen button, open cells a close button and a stock field
        if (template == null || template.isFull){
            ImageButton button = new ImageButton(parent, SWT.NONE);
            button.setImageSync("images/silk/add.png");
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // isFull is written straight to the template, and rebuildTable then redraws
                    // the grid so this cell switches to the open layout with its stock field.
                    template.isFull=false;
                    rebuildTable();
                }
            });
            // With no template the button is disabled, so the handler that writes template.isFull
            // can only be triggered for a real template.
            button.setEnabled(template != null);

            CLabel label = new CLabel(parent, SWT.NONE);
            GUI.setGray(label);
            GridData data = new GridData();
            // The closed label fills the rest of the cell's width, taking the place that the stock
            // field has in an open cell.
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            label.setLayoutData(data);
            label.setText(common.T.T("Closed"));

        } else {
            ImageButton button = new ImageButton(parent, SWT.NONE);
            button.setImageSync("images/silk/delete.png");
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Closing marks the template full and rebuilds the table, which replaces the
                    // field with the add button and the closed label.
                    template.isFull=true;
                    rebuildTable();
                }
            });

            GridData data = new GridData();
            data.widthHint = 80;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;

            Text maxResidents = new Text(parent, SWT.BORDER);
            // Only numeric input passes the verifier. The intText binding stores it as
            // maxResidents, where 0 means unlimited stock according to the title.
            maxResidents.addVerifyListener(new VerifyNumberListener());
            register(ControlRegistrationBuilder.intText(maxResidents).bindTo("maxResidents"));

            maxResidents.setLayoutData(data);
        }
    }

    @Override
    public void register(final SuperModel supermodel){
        // The base registration comes first. The listener then rebuilds the grid on any
        // alternative-model change, so each cell's layout follows the template's current isFull
        // and maxResidents.
        super.register(supermodel);

        getModel().addListener(new ModelChangeAdapter<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate>() {

            @Override
            public void modelChanged() {
                rebuildTable();
            }

        });
    }

}
