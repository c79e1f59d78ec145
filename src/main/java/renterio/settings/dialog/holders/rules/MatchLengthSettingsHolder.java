/*
 * Builds the match-length page for rule templates. It has a table showing each template's match
 * and pause lengths, and inputs with one match-length spinner per stage plus a pause spinner. The
 * stage spinners are kept in a field so that a listener on the stages model can refresh them with
 * the current stages when those change. doBuildUI calls setStages once itself, because the
 * listener only reacts to later changes and skips its update while the field is still null.
 */
package renterio.settings.dialog.holders.rules;

import com.google.common.base.Function;

import common.T;

import java.util.Collection;

import modules.cup.iface.Cup;
import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.StagesModel.StageModelTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi @SettingsHolder.SelectAll
@SettingsPath("Schema/Matchlängd")
@SettingsTags({"Längd"})
@SettingsTitle("Längd på matcher")
@SettingsPermission(Cup.Resources.cupAdmin)
public class MatchLengthSettingsHolder 
    extends ViewerSettingsHolder<RuleTemplateTemplate>
{
    // Null until doBuildUI runs; the stages-model listener reads it.
    private StageSpecificSpinners matchLengthSpinners;
    
    public MatchLengthSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RuleTemplateModel.class));
    }
    
    @Override
    public void addColumns(TableColumnManager<RuleTemplateTemplate> t) {
        // Inside apply, t is the row's RuleTemplateTemplate, which shadows the column manager
        // parameter.
        t.addColumn(T.T("Namn")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
            @ColumnAsync(defaultValue="") @Override public String apply(RuleTemplateTemplate t) {
                return t.parentTemplate.shortName;
            }
        }).width(100);
        
        t.addColumn(T.T("Game length")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
            @ColumnAsync(defaultValue="") @Override public String apply(RuleTemplateTemplate t) {
                StageSpecificValues<Integer> matchLength = t.matchLength;
                                
                String value = matchLength.serialize();
                
                // When every current stage has the same length, the value collapses to one number.
                // For example, 20 for all three stages with a pause of 5 shows "20 + 5". Otherwise
                // the serialized per-stage form is kept and the pause is appended.
                if (matchLength.sameForAll(supermodel.stagesModel().getCurrent().size()))
                    value = "" + matchLength.getForStage(1);
                
                return value + " + " + t.pauseLength;
            }
        });
    }
    
    @Override
    public void register(SuperModel supermodel) {
        supermodel.stagesModel().addListener(new ModelChangeAdapter<StageModelTemplate>() {
            @Override
            public void modelChanged() {
                // Before doBuildUI the spinners do not exist, so changes are ignored. After it,
                // the spinners are reset from getCurrent(true).
                if (matchLengthSpinners != null)
                    matchLengthSpinners.setStages(supermodel.stagesModel().getCurrent(true));
            }
            
            @Override
            public void changed(Collection<? extends StageModelTemplate> object) {
                // A change to any collection of stages is handled the same way as a whole-model
                // change.
                modelChanged();
            };
        });
    }
    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        
        matchLengthSpinners = inputGrid.createInputControl("NO LABEL", StageSpecificSpinners.class, SWT.NONE);
        // Labels each stage's spinner with the stage name and a colon. The cast relies on the
        // spinners receiving StageModelTemplate objects, which is what setStages passes here.
        matchLengthSpinners.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object template) {
                return ((StageModelTemplate)template).name + ":";
            }
        });
        matchLengthSpinners.setStages(supermodel.stagesModel().getCurrent(true));
        
        // The explicit Integer type argument matches matchLength, a StageSpecificValues of
        // Integer.
        register(ControlRegistrationBuilder.<Integer>stageSpecificSpinners(matchLengthSpinners).bindTo("matchLength"));
        
        Spinner pauseLength = createInputControl(T.T("Paus mellan matcher:"), Spinner.class, SWT.BORDER);
        register(
            ControlRegistrationBuilder.spinner(pauseLength)
                .bindTo("pauseLength")
        );
    }
}
