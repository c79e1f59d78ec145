/*
 * Builds the settings page where the cup chooses which player details teams must supply, how
 * over-age players are treated and how a player's age is counted. The constructor ties the holder
 * to the PlayerFormSettingsModel. doBuildUI creates each control on the supplied InputGrid and
 * registers it through ControlRegistrationBuilder, bound by name to a property of the
 * PlayerFormSettingsTemplate. Each combo gets a content provider, a label provider and an input
 * array, and the enum combos also get a default value. register(SuperModel) attaches the holder to
 * the cup model.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.VatText;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.PlayerFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The annotations give the page its settings path, search tags, title and help text, and declare
 * regman as its permission resource and players as its required module.
 */
@SettingsPath("Anmälningar/Spelare")
@SettingsTags({"Spelare", "Dispenser"})
@SettingsTitle("Spelare")
@SettingsHelp(
        shortHelp = "Ni kan konfigurera vilken information lagen måste ange om sina spelare. Ni kan välja ifall lagen måste ansöka om dispens för överåriga spelare.",
        url = "http://help.example/hantera-anmalningar/dispenser-for-overariga-spelare"
)
@SettingsPermission(Cup.Resources.regman)
@SettingsRequireModule(Cup.Modules.players)
public class PlayerFormSettingsHolder extends ViewerSettingsHolder<PlayerFormSettingsModel.PlayerFormSettingsTemplate> {

    public PlayerFormSettingsHolder(SuperModel supermodel) {
        // Fetches the PlayerFormSettingsModel from the super model and passes it to the base
        // viewer holder together with the super model.
        super(supermodel, supermodel.model(PlayerFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        // Multi-select checkbox combo bound to playerFields, where each checked entry is a player
        // field teams must fill in. When nothing is checked, the combo shows the none text set
        // below.
        CheckboxCombo playerFieldsCombo = inputGrid.createInputViewer(T.T("Lagen ska ange:"), CheckboxCombo.class, SWT.BORDER);
        register(ControlRegistrationBuilder.checkboxCombo(playerFieldsCombo).bindTo("playerFields"));
        playerFieldsCombo.setContentProvider(new ArrayContentProvider());
        // The inner provider casts every element to TeamPlayerFields, so the input array must hold
        // only that enum's values or getText throws ClassCastException. It shows each field's
        // human() text.
        playerFieldsCombo.setLabelProvider(new CheckboxComboLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((TeamPlayerSubPostWrapper.TeamPlayerFields) element).human();
            }
        }));
        playerFieldsCombo.setNoneText(T.T("Inga fält"));
        // Only these seven fields are offered, in this order. A TeamPlayerFields constant not
        // listed here cannot be chosen on this page.
        playerFieldsCombo.setInput(
                new TeamPlayerSubPostWrapper.TeamPlayerFields[]{
                        TeamPlayerSubPostWrapper.TeamPlayerFields.Name,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.ShirtNr,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.Height,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.Email,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.PassportNr,
                        TeamPlayerSubPostWrapper.TeamPlayerFields.OtherClub,
                });

        // Read-only drop-down, so the user can only pick one of the offered strategies and cannot
        // type free text.
        ComboViewer overageStrategyCombo = inputGrid.createInputViewer(T.T("Hantera överåriga spelare:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // If nothing else is chosen, over-age players are handled with Allow.
        register(ControlRegistrationBuilder.combo(overageStrategyCombo).bindTo("overageStrategy").defaultValue(TeamPlayerSubFormImpl.OverageStrategy.Allow));
        overageStrategyCombo.setContentProvider(new ArrayContentProvider());
        // These labels reuse each strategy's own description field and are listed in the order
        // Allow, Deny, Request.
        overageStrategyCombo.setLabelProvider(new EnumLabelProvider(
                TeamPlayerSubFormImpl.OverageStrategy.Allow.description,
                TeamPlayerSubFormImpl.OverageStrategy.Deny.description,
                TeamPlayerSubFormImpl.OverageStrategy.Request.description
        ));
        // values() supplies every OverageStrategy constant in declaration order.
        overageStrategyCombo.setInput(TeamPlayerSubFormImpl.OverageStrategy.values());

        ComboViewer playerAgeStrategyCombo = inputGrid.createInputViewer(T.T("Hur räknar man ut åldern?"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Age is counted by CalendarYear unless another strategy is picked.
        register(ControlRegistrationBuilder.combo(playerAgeStrategyCombo).bindTo("playerAgeStrategy").defaultValue(TeamPlayerSubFormImpl.PlayerAgeStrategy.CalendarYear));
        playerAgeStrategyCombo.setContentProvider(new ArrayContentProvider());
        // There are five label texts, listed in the same order as the five strategies in the input
        // array below. They read: first match day, start of the year, August before the cup, start
        // of the previous year, end of the year.
        playerAgeStrategyCombo.setLabelProvider(new EnumLabelProvider(
                T.T("Spelarens ålder första speldagen"),
                T.T("Spelarens ålder vid årets början"),
                T.T("Spelarens ålder i augusti innan cupen"),
                T.T("Spelarens ålder vid förra årets början"),
                T.T("Spelarens ålder i slutet av året")
        ));
        // This is an explicit array rather than values(), so it fixes which age strategies are
        // shown and in which order.
        playerAgeStrategyCombo.setInput(new TeamPlayerSubFormImpl.PlayerAgeStrategy[]{
                TeamPlayerSubFormImpl.PlayerAgeStrategy.EditionStart,
                TeamPlayerSubFormImpl.PlayerAgeStrategy.CalendarYear,
                TeamPlayerSubFormImpl.PlayerAgeStrategy.SchoolYear,
                TeamPlayerSubFormImpl.PlayerAgeStrategy.PreviousCalendarYear,
                TeamPlayerSubFormImpl.PlayerAgeStrategy.EndOfCalendarYear
        });

        // Two spacing rows set the fee and refund settings apart from the strategy combos above.
        inputGrid.createSpacing();
        inputGrid.createSpacing();

        VatText overageRequestCost = inputGrid.createInputControl(T.T("Kostnad för dispensansökan?"), VatText.class, SWT.BORDER);
        // The request cost is a VAT-aware amount field built with the super model and the "other"
        // transaction fee type, and it is bound to overageRequestCost.
        register(ControlRegistrationBuilder.vatText(overageRequestCost, supermodel, ControlRegistrationBuilder.TransactionFee.other).bindTo("overageRequestCost"));

        ComboViewer overageRequestRepayStrategy = inputGrid.createInputViewer(T.T("Får man tillbaks pengarna?"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Decides whether a paid over-age request fee is refunded, and defaults to Never.
        register(ControlRegistrationBuilder.combo(overageRequestRepayStrategy).bindTo("overageRequestRepayStrategy").defaultValue(TeamPlayerSubFormImpl.OverageRequestRepayStrategy.Never));
        overageRequestRepayStrategy.setContentProvider(new ArrayContentProvider());
        // The two labels are listed in the same order as the input below: "no, never" for Never
        // and "yes, if the request is denied" for OnRejection.
        overageRequestRepayStrategy.setLabelProvider(new EnumLabelProvider(
                T.T("Nej, aldrig"),
                T.T("Ja, om dispensen nekas")
        ));

        overageRequestRepayStrategy.setInput(new TeamPlayerSubFormImpl.OverageRequestRepayStrategy[]{
                TeamPlayerSubFormImpl.OverageRequestRepayStrategy.Never,
                TeamPlayerSubFormImpl.OverageRequestRepayStrategy.OnRejection,
        });

        // The match-number checkbox and the player info text sit in an indented sub-grid below the
        // main grid.
        InputGrid ig = inputGrid.createIndentedInputGrid();

        // The grid row label is only a placeholder, because the checkbox carries its own text.
        Button button = ig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        button.setText(T.T("Visa fält för matchnummer i deltagarförteckningen?"));
        register(ControlRegistrationBuilder.button(button).bindTo("showMatchnumberFieldInParticipantsList"));

        // The cast below assumes the grid gave this control GridData layout data, or it throws
        // ClassCastException. heightHint then sets its preferred height to 200 pixels.
        LangTextArea playerTaskText = ig.createVerticalInputControl(
                T.T("Information som visas vid spelarinmatning:"),
                LangTextArea.class,
                0,
                false);
        ((GridData) playerTaskText.getLayoutData()).heightHint = 200;
        // Bound to playerTaskText, with help explaining that the text appears in the team account
        // where teams enter their players.
        register(ControlRegistrationBuilder.langText(playerTaskText).bindTo("playerTaskText").help(T.T("Texten du fyller i kommer att synas i lagkontot där lagen matar in spelare")));
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registers this holder against the cup model, which it obtains from the same super model.
        supermodel.register(this, supermodel.cupModel());
    }

}
