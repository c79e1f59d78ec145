/*
 * Builds the sales bookkeeping accounts page, which is shown only with the bookkeeping module. It
 * places account fields in one input grid, and each field is bound to a BookkeepingSettingsModel
 * property. The invoice receivables and card fee fields are added only when the cup uses those
 * modules. Some bindings carry a preset BookkeepingAccount default. The page ends with hyperlinks
 * whose listeners, from getLinkListener, open the related fee and product settings holders.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup;
import modules.regman.impl.economy.BookkeepingAccount;

import org.eclipse.swt.SWT;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.BookkeepingAccountText;
import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.BookkeepingSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Anmälningar/Ekonomi/Bokföring")
@SettingsTags("Bokföringskonton")
@SettingsTitle("Bokföringskonton - Försäljning")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class EconomyBookkeepingAccountSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {

    public EconomyBookkeepingAccountSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        // The first three account fields are registered without a defaultValue, unlike the later
        // fields.
        BookkeepingAccountText account = inputGrid.createInputControl(T.T("Anmälningsavgifter:"), BookkeepingAccountText.class, SWT.BORDER);
        register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindTo("bookkeepingAccountRegistrationFee"));

        BookkeepingAccountText depositionFee = inputGrid.createInputControl(T.T("Urdragningsavgifter:"), BookkeepingAccountText.class, SWT.BORDER);
        register(ControlRegistrationBuilder.bookkeepingAccountText(depositionFee).bindTo("bookkeepingAccountWithdrawalFee"));

        BookkeepingAccountText teamCostFee = inputGrid.createInputControl(T.T("Manuella avgifter:"), BookkeepingAccountText.class, SWT.BORDER);
        register(ControlRegistrationBuilder.bookkeepingAccountText(teamCostFee).bindTo("bookkeepingAccountTeamCostFee"));

        inputGrid.createSeparator();
        
        BookkeepingAccountText lodgingDeposit = inputGrid.createInputControl(T.T("Depositionsavgifter boende:"), BookkeepingAccountText.class, SWT.BORDER);
        // defaultValue attaches a preset BookkeepingAccount constant to this binding.
        register(ControlRegistrationBuilder.bookkeepingAccountText(lodgingDeposit).bindTo("bookkeepingAccountLodgingDeposit").defaultValue(BookkeepingAccount._2897));
        
        // The cup is read from the global Context here, whereas
        // EconomyBookkeepingInfoSettingsHolder asks the supermodel for it.
        if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
            inputGrid.createSeparator();
            
            BookkeepingAccountText reskontraAccount = inputGrid.createInputControl(T.T("Kundreskontra fakturor:"), BookkeepingAccountText.class, SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(reskontraAccount).bindTo("bookkeepingAccountReskontra").defaultValue(BookkeepingAccount._1511));
        }

        // The card fee account field is created and bound only when the cup uses online payments.
        if (Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
            inputGrid.createSeparator();
            
            BookkeepingAccountText cardFeeAccount = inputGrid.createInputControl(T.T("Kortavgifter:"), BookkeepingAccountText.class, SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(cardFeeAccount).bindTo("bookkeepingAccountCardFee").defaultValue(BookkeepingAccount._6570));
        }
        
        inputGrid.createSeparator();
        
        // Each link's left-hand label names the target page, and getLinkListener is given the
        // holder class to open. The "Deltagaravgifter" link leads to
        // LodgingAlternativesSettingsHolder.
        Hyperlink link = inputGrid.createInputControl(T.T("Deltagaravgifter"), Hyperlink.class, SWT.NONE);
        GUI.makeLinky(link);
        link.setText(T.T("Gå till deltagaravgifter"));
        link.addHyperlinkListener(getLinkListener(LodgingAlternativesSettingsHolder.class));

        // The same link variable is reused. Each control keeps its own listener once added.
        link = inputGrid.createInputControl(T.T("Deltagaravgifter - Tillägg"), Hyperlink.class, SWT.NONE);
        GUI.makeLinky(link);
        link.setText(T.T("Gå till tillägg"));
        link.addHyperlinkListener(getLinkListener(LodgingAlternativesExtraSettingsHolder.class));
        
        link = inputGrid.createInputControl(T.T("Produkter"), Hyperlink.class, SWT.NONE);
        GUI.makeLinky(link);
        link.setText(T.T("Gå till produkter"));
        link.addHyperlinkListener(getLinkListener(ProductsSettingsHolder.class));
        
        if (Context.getContext().getCup().uses(Cup.Modules.transport)) {
        }
    }
    
}
