/*
 * Builds the settings page where lodging alternatives (participant fees) are listed in a table and
 * edited in a form below it. Each selected LodgingAlternativeTemplate is shown through the columns
 * set up in addColumns. Its fields are edited through controls created and bound by name in
 * doBuildUI. The start and end night combos take both their items and their defaults from the
 * edition-day model. For that reason the constructor registers that model alongside the holder's
 * own lodging-alternative model. register adds the lodging form settings and cup models on top.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup;
import modules.cup.iface.Cup.Modules;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.BookkeepingAccountText;
import renterio.InputGrid;
import renterio.LangTextField;
import renterio.RowGrid;
import renterio.VatText;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.ControlRegistrationBuilder.TransactionFee;

/**
 * Settings holder for configuring lodging alternatives (participant fees)
 */
@AddRemove(value = {"Nytt alternativ", "Ta bort alternativ"})
@SettingsTitle(value = "Deltagaravgifter")
@SettingsHolder.Multi(onlySelectSingle = false)  // Can select and edit several alternatives at once
@SettingsTags(value = {"Boendepriser", "Priser", "Deltagarkort", "Deltagare", "Hotell"})
@SettingsPath(value = "Anmälningar/Boende & mat/Deltagaravgifter")
@SettingsPermission(value = {Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.lodging)
@SettingsHolder.Orderable
public class LodgingAlternativesSettingsHolder extends ViewerSettingsHolder<LodgingAlternativeTemplate> {
    public LodgingAlternativesSettingsHolder(final SuperModel supermodel) {
        // The table's rows come from the lodging-alternative model. The edition-day model is
        // registered as well because the startDay and endDay combos built in doBuildUI list its
        // templates and default to its first and last entries.
        super(supermodel, supermodel.lodgingAlternativeModel());
        
        supermodel.register(this, supermodel.editionDayModel());
    }
    
    @Override
    public void addColumns(TableColumnManager<LodgingAlternativeTemplate> t) {
        t.addColumn(T.T("Namn"));
        // Reads the template's "price" field by reflection, the same field name the price control
        // is bound to in doBuildUI.
        t.addColumn(T.T("Pris")).reflection("price");
        
        // Shows the linked LodgingType through the "<'name'>" pattern, the same pattern the type
        // combo's label provider uses.
        t.addColumn(T.T("Typ")).width(50).nameable("type", "<'name'>");
        
        // Each end of the range is written as day/month of the chosen edition day, or as a
        // translated prompt when that end is null. For example, start day 5 of month 7 with no end
        // gives "5/7", then the translated " t.o.m. " separator, then the end prompt.
        t.addColumn(T.T("Datum")).width(140).label(new Function<LodgingAlternativeTemplate, String>() {
            @Override
            public String apply(LodgingAlternativeTemplate template) {
                String label = "";
                if (template.startDay == null) label += T.T(" (Välj start)");
                else label += template.startDay.day + "/" + template.startDay.month;

                label += T.T(" t.o.m. ");
                if (template.endDay == null) label += T.T(" (Välj slut)");
                else label += template.endDay.day + "/" + template.endDay.month;
                
                return label;
            }
        });
                
        t.addColumn(T.T("Bokningar")).label(new Function<LodgingAlternativeTemplate, String>() {            
            @Override
            @ColumnAsync(defaultValue = "")
            public String apply(LodgingAlternativeTemplate template) {
                // Without a linked lodgingAlternative the cell stays blank. Otherwise it shows the
                // booking count, then the maximum only when maxResidents is above zero, then the
                // number of distinct teams. For example, 12 bookings with maxResidents 0 shows 12
                // and the team count but no maximum part.
                if (template.lodgingAlternative != null) {
                    String booked = template.lodgingAlternative.getBookings() + "";
                    if (template.maxResidents > 0)
                        booked += T.T(" (av max. X)", template.maxResidents);
                    
                    booked += T.T(" från X olika lag", template.lodgingAlternative.getDistinctTeamsBooked());
                    
                    return booked;
                }

                return "";
            }
        });
    }
    
    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name)
                .bindTo("name")
                .help(T.T("Om ni kopplar denna avgift till ett boende kommer presentationen också innehålla boendets namn och datumintervallen")));
        
        // Bind type to lodging type
        ComboViewer combo = inputGrid.createInputViewer(T.T("Typ:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        // The default LodgingType is looked up by name once, while the UI is being built, and that
        // object is handed to the builder.
        register(ControlRegistrationBuilder.combo(combo)
                .bindTo("type")
                .defaultValue(LodgingTypeImpl.getByName("Skola")));        
        combo.getCombo().setVisibleItemCount(100);
        // Items come from EntityProvider, which loads LodgingType entities with
        // LodgingTypeImpl.SQLAll. In JFace it is setInput that makes a viewer ask its content
        // provider for elements, so the empty array still has to be set.
        combo.setContentProvider(new EntityProvider<>(LodgingType.class, LodgingTypeImpl.SQLAll));
        combo.setLabelProvider(new NameableLabelProvider("<'name'>", combo));
        combo.setInput(new Object[0]);
        
        RowGrid nights_rg = inputGrid.createInputControl(T.T("Nätterna mellan:"), RowGrid.class, SWT.NONE);
        nights_rg.removeMargins();
        nights_rg.removeSpacing();
        
        ComboViewer startDay = nights_rg.createViewer(ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN, true);
        startDay.setContentProvider(new TemplateContentProvider());
        startDay.setInput(supermodel.editionDayModel());
        // A new alternative defaults its first night to the first edition day and its last night
        // to the last one. The supplier is called when a default is needed, so it reads the
        // edition-day model as it stands at that time rather than at build time.
        register(ControlRegistrationBuilder.combo(startDay)
                .bindTo("startDay")
                .defaultSupplier(new Supplier<EditionDayTemplate>() {
                    @Override
                    public EditionDayTemplate get() {
                        return supermodel.editionDayModel().first();
                    }
                }));
        
        nights_rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T(" och "));
        
        ComboViewer endDay = nights_rg.createViewer(ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN, true);
        endDay.setContentProvider(new TemplateContentProvider());
        endDay.setInput(supermodel.editionDayModel());
        register(ControlRegistrationBuilder.combo(endDay)
                .bindTo("endDay")
                .defaultSupplier(new Supplier<EditionDayTemplate>() {
                    @Override
                    public EditionDayTemplate get() {
                        return supermodel.editionDayModel().last();
                    }
                }));
        
        VatText price = inputGrid.createInputControl(T.T("Pris per bokning"), VatText.class, SWT.BORDER);
        // Price is entered through VatText. The builder is given the supermodel and
        // TransactionFee.other together with the bound field.
        register(ControlRegistrationBuilder.vatText(price, supermodel, TransactionFee.other)
                .bindTo("price"));
        
        // The account control is created and bound to "bookkeepingAccount" only when the current
        // cup uses the bookkeeping module. Otherwise that field has no control on this page.
        if (Context.getContext().getCup().uses(Modules.bookkeeping)) {
            BookkeepingAccountText account = inputGrid.createInputControl(T.T("Bokföringskonto"), 
                    BookkeepingAccountText.class, SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindTo("bookkeepingAccount"));
        }
        
        Spinner maxResidents = inputGrid.createInputControl(T.T("Max. antal bokningar i cupen (0 = ∞)"), 
                Spinner.class, SWT.BORDER);
        // Zero stands for no limit, which matches the Bookings column: it only prints a maximum
        // when maxResidents is above zero.
        register(ControlRegistrationBuilder.spinner(maxResidents)
                .bindTo("maxResidents")
                .help(T.T("0 betyder att det inte finns någon gräns")));
        
        Button isFull = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        isFull.setText(T.T("Fullbokat?"));
        register(ControlRegistrationBuilder.button(isFull).bindTo("isFull"));
    }
    
    @Override
    public void register(SuperModel supermodel) {
        // Ties this holder to the lodging form settings model and the cup model, in addition to
        // the lodging-alternative model passed to super. LodgingFormSettingsHolder in turn reads
        // this holder's model in its require rule.
        supermodel.register(this, supermodel.lodgingFormSettingsModel());
        supermodel.register(this, supermodel.cupModel());
    } 
}
