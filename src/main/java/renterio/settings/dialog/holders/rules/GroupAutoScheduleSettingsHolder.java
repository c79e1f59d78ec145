/*
 * Builds the settings page for automatic scheduling of group play, and it edits the rule templates
 * from the super model's rule template model. doBuildUI adds three checkboxes and one minutes
 * spinner. Each control is wired to a template property through register with a
 * ControlRegistrationBuilder. The class annotations supply the page's title, path, permissions,
 * module condition and help text.
 */
package renterio.settings.dialog.holders.rules;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi 
@SettingsHolder.SelectAll
@SettingsTitle("Gruppspel - Automatisk schemaläggning")
@SettingsPath("Schema/Automatiskt")
@SettingsPermission({Cup.Resources.planning,Cup.Resources.cupAdmin})
@SettingsRequireModule(not=Cup.Modules.simple)
@SettingsHelp(
    title = "Sammanhållna gruppspel",
    shortHelp = "Använd den här inställningen om du vill att alla matcher i den sista omgången i varje grupp skall spelas vid ungefär samma tid."
)
public class GroupAutoScheduleSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {
    
    // Hands the rule template model up, so every control built below edits RuleTemplateTemplate
    // values.
    public GroupAutoScheduleSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.ruleTemplateModel());
    }
    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // Each checkbox gets the placeholder label "NO LABEL" and takes its visible caption from
        // setText. Reusing the variable for the next checkbox is harmless, since register has
        // already received the earlier instance.
        Button button = createInputControl("NO LABEL", Button.class, SWT.CHECK)
        ;
        // Per its help text, checking maintainRoundOrder puts round 1 of every class being
        // scheduled before round 2 of any other such class.
        register(ControlRegistrationBuilder.button(button)
                .bindTo("maintainRoundOrder")
                .help("Är rutan iklickad kommer den automatiska schemaläggningen se till att rundorna i de klasserna du schemalägger kommer komma i rätt ordning.\nRunda 1 i alla klasser kommer schemaläggas före runda 2 i någon annan klass (Gäller bara klasserna du schemalägger för tillsfället)")
                );
        button.setText(T.T("Spela matcherna och rundorna i alla klasser i rätt ordning"));
        button = createInputControl("NO LABEL", Button.class, SWT.CHECK);
        // Per its help text, checking maintainRoundRank stops rounds from being re-sorted by team
        // arrival time, so they keep their named order.
        register(ControlRegistrationBuilder.button(button)
                .bindTo("maintainRoundRank")
                .help("I vanliga fall kommer Cup Manager sortera rundorna för att ta så stor hänsysn till lag emd sen ankomsttid.\nDet kan betyda att rundorna schemaläggs i en annan ordning en deras namn.\nVill du inte sortera om rundorna kan du klicka i den här rutan.")
                );
        button.setText(T.T("Bortse från ankomsttid när rundorna sorteras"));
        inputGrid.createSeparator();
        button = createInputControl("NO LABEL", Button.class, SWT.CHECK)
                ;
        register(ControlRegistrationBuilder
                .button(button)
                .bindTo("finalRoundJitterEnabled")
                );
        
        button.setText(T.T("Spela sista omgången i varje runda sammanhållet:"));
        
        Spinner finalRoundJitter = createInputControl(T.T("Antal minuter mellan matchstart:"), Spinner.class, 
                SWT.BORDER
        );
        // An SWT spinner defaults to a maximum of 100 and a step of 1, so these lines allow up to
        // 1000 minutes in steps of 5.
        finalRoundJitter.setMaximum(1000);
        finalRoundJitter.setIncrement(5);
        // requireThat ties this spinner to finalRoundJitterEnabled being true, so the minutes
        // value depends on the checkbox above.
        register(ControlRegistrationBuilder
                .spinner(finalRoundJitter)
                .bindTo("finalRoundJitter")
                .requireThat("finalRoundJitterEnabled",true)
        );
    }
}
