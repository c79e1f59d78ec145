/*
 * Form for the selected lodging-alternative extras, bound to the extra model. It has a
 * multilingual name, a VAT-aware price registered with TransactionFee.other, and a bookkeeping
 * account field shown only when the context's cup uses bookkeeping. A limitation combo over
 * LodgingAlternativeExtraLimitation completes the form. It shares its title and settings path with
 * LodgingAlternativesExtraParentSettingsHolder, and AddRemove supplies the add and remove labels.
 * The register override ties the holder to the cup model.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.regman.iface.LodgingAlternativeExtra.LodgingAlternativeExtraLimitation;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.BookkeepingAccountText;
import renterio.InputGrid;
import renterio.LangTextField;
import renterio.VatText;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.EmptySelectionStrategy.EmptySelectionStrategies;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativeExtraModel.LodgingAlternativeExtraTemplate;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.ControlRegistrationBuilder.TransactionFee;

@Multi
@AddRemove({"Nytt tillägg", "Ta bort"})
@SettingsTitle("Tillägg")
@SettingsTags({"Boendetillägg"})
@SettingsPath("Anmälningar/Boende & mat/Deltagaravgifter/Tillägg")
@SettingsPermission({Resources.regman, Resources.cupAdmin})

@EmptySelectionStrategy(EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Modules.lodging)
public class LodgingAlternativesExtraSettingsHolder extends ViewerSettingsHolder<LodgingAlternativeExtraTemplate> {

    public LodgingAlternativesExtraSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.lodgingAlternativeExtraModel());
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        VatText price = createInputControl(T.T("Pris:"), VatText.class, SWT.BORDER);
        register(ControlRegistrationBuilder.vatText(price, supermodel, TransactionFee.other).bindTo("price"));

        // The module check reads the cup from Context.getContext(), not from supermodel, and runs
        // once at build time, so the account field's presence is fixed when the form is built.
        if(Context.getContext().getCup().uses(Modules.bookkeeping)){
            BookkeepingAccountText account = inputGrid.createInputControl(T.T("Bokföringskonto"), BookkeepingAccountText.class, SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindTo("bookkeepingAccount"));
        }
        
        ComboViewer limitation = inputGrid.createInputViewer(T.T("Begränsning i antal:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Bookings is the default limitation when a template has no value of its own.
        register(ControlRegistrationBuilder.combo(limitation).bindTo("limitation").defaultValue(LodgingAlternativeExtraLimitation.Bookings));
        // A visible item count of 100 shows every enum value without a scrollbar in the drop-down.
        limitation.getCombo().setVisibleItemCount(100);
        limitation.setContentProvider(new ArrayContentProvider());
        // Three texts for the limitation values: at most one per team, at most as many as the
        // booked lodgings, and unlimited.
        limitation.setLabelProvider(new EnumLabelProvider(T.T("Högst en per lag"), T.T("Högst lika många som antalet bokade boenden"), T.T("Obegränsat")));
        limitation.setInput(LodgingAlternativeExtraLimitation.values());
    }

    // Registers this holder with the cup model, called with the supermodel from outside the
    // constructor.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.cupModel());
    }
}
