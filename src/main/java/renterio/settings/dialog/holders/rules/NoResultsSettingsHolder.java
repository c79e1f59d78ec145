/*
 * Builds the results-visibility page for rule templates. It has a table listing each template's
 * category and whether group tables and match results are shown, plus four checkboxes that edit
 * flags on the templates. Each checkbox gets an empty label, takes its caption from setText, and
 * is bound to one boolean property by register. Only the two hide flags appear as table columns;
 * lotOnlyFirstStage and singleConference can be edited but are not listed.
 */
package renterio.settings.dialog.holders.rules;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi @SettingsHolder.SelectAll
@SettingsTags({"Göm","Visa inte"})
@SettingsTitle("Visa inte resultat?")
@SettingsPath("Resultat")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin, Cup.Resources.results})
public class NoResultsSettingsHolder 
    extends ViewerSettingsHolder<RuleTemplateTemplate> 
{
    public NoResultsSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.ruleTemplateModel());
    }
    
    @Override
    public void addColumns(TableColumnManager<RuleTemplateTemplate> t) {
        // In each apply, t is the row's RuleTemplateTemplate rather than the column manager.
        // ColumnAsync gives an empty string as the default value.
        t.addColumn(T.T("Category")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
            @ColumnAsync(defaultValue="") @Override public String apply(RuleTemplateTemplate t) {
                return t.parentTemplate.name;
            }
        }).width(200);
        t.addColumn(T.T("Show group tables?")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
            @ColumnAsync(defaultValue="") @Override public String apply(RuleTemplateTemplate t) {
                // The flag stores hiding, so true displays Hide and false displays Show, while the
                // column title asks whether to show.
                return t.hideTableResults ? T.T("Hide") : T.T("Show");
            }
        }).width(150);
        t.addColumn(T.T("Show match results?")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
            @ColumnAsync(defaultValue="") @Override public String apply(RuleTemplateTemplate t) {
                return t.hideMatchResults ? T.T("Hide") : T.T("Show");
            }
        }).width(150);
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // Checked means group tables are hidden, the reverse of the Show column's wording.
        Button hideTableResults = createInputControl("", Button.class, SWT.CHECK);
        hideTableResults.setText(T.T("Visa inga grupptabeller"));
        register(
            ControlRegistrationBuilder.button(hideTableResults)
                .bindTo("hideTableResults")
        );
        
        // Bound to hideMatchResults, which the third table column reads.
        Button hideMatchResults = createInputControl("", Button.class, SWT.CHECK);
        hideMatchResults.setText(T.T("Visa inga matchresultat"));
        register(
            ControlRegistrationBuilder.button(hideMatchResults)
                .bindTo("hideMatchResults")
        );
        
        // This checkbox is captioned as no playoffs in the class and writes lotOnlyFirstStage.
        Button lotOnlyFirstStage = createInputControl("", Button.class, SWT.CHECK);
        lotOnlyFirstStage.setText(T.T("Inga slutspel i klassen"));
        register(
            ControlRegistrationBuilder.button(lotOnlyFirstStage)
                .bindTo("lotOnlyFirstStage")
        );
        
        // This checkbox is captioned as no groups, or one big group, in the class and writes
        // singleConference.
        Button singleConference = createInputControl("", Button.class, SWT.CHECK);
        singleConference.setText(T.T("Inga grupper/En stor grupp i klassen"));
        register(
            ControlRegistrationBuilder.button(singleConference)
                .bindTo("singleConference")
        );
    }

}
