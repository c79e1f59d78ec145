/*
 * Builds the page where rule templates choose how many rounds group play is split into and how
 * many times each pair of teams meets. Two read-only combo viewers take their numbers from
 * NumberContentProvider and are registered against roundCount and vscount.
 */
package renterio.settings.dialog.holders.rules;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.NumberContentProvider;
import renterio.settings.RoundCountLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi @SettingsHolder.SelectAll
@SettingsPath("Schema/Spelordning")
@SettingsTags({})
@SettingsTitle(value="Antal möten och rundor i gruppspelet")
@SettingsPermission(Cup.Resources.cupAdmin)
public class MatchesSettingsHolder  
    extends ViewerSettingsHolder<RuleTemplateTemplate>
{
    private ComboViewer roundCountViewer;
    private ComboViewer vsCountViewer;

    public MatchesSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RuleTemplateModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // SWT.READ_ONLY limits the combo to its listed values, so no free text can be typed.
        roundCountViewer = inputGrid.createInputViewer(T.T("Antal rundor/omgångar matcherna skall delas upp i:"), ComboViewer.class, SWT.READ_ONLY);
        
        roundCountViewer.setContentProvider(new NumberContentProvider());
        // Only this combo gets RoundCountLabelProvider. The meetings combo keeps JFace's default
        // label, which shows each element's string form.
        roundCountViewer.setLabelProvider(new RoundCountLabelProvider());
        // The pair handed to the content provider starts at 0 here but at 1 for the meetings combo
        // below.
        roundCountViewer.setInput(new Object[]{0,20});
        
        register(
            ControlRegistrationBuilder.combo(roundCountViewer)
                .bindTo("roundCount")
        );
        
        vsCountViewer = inputGrid.createInputViewer(T.T("Antal möten mellan varje lag:"), ComboViewer.class, SWT.READ_ONLY);
        vsCountViewer.setContentProvider(new NumberContentProvider());
        vsCountViewer.setInput(new Object[]{1,20});
        
        // Supplies 1 as the default for vscount, the lowest number in the pair given to this
        // combo.
        register(ControlRegistrationBuilder.combo(vsCountViewer)
            .bindTo("vscount")
            .defaultValue(1)
        );
    }
}
