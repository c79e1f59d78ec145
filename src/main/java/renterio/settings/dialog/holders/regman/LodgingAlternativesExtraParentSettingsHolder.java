/*
 * Parent section over the lodging-alternative model for the "Tillägg" path. Its table has a name
 * column and a price column, and its form holds only a tip text with no bound controls. Both
 * column functions accept either a LodgingAlternativeTemplate or a
 * LodgingAlternativeExtraTemplate, so rows of both kinds can be labelled. Alternatives show an
 * empty price. EmptySelectionStrategies.HIDE is declared for the case where nothing is selected.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder.Multi;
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
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.wizard.TipControl;

@Multi
@SettingsTitle("Tillägg")
@SettingsTags({"Boendetillägg"})
@SettingsPath("Anmälningar/Boende & mat/Deltagaravgifter/Tillägg")
@SettingsPermission({Resources.regman, Resources.cupAdmin})

@EmptySelectionStrategy(EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Modules.lodging)
public class LodgingAlternativesExtraParentSettingsHolder extends ViewerSettingsHolder<LodgingAlternativeTemplate> {

    public LodgingAlternativesExtraParentSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.lodgingAlternativeModel());
    }

    @Override
    public void addColumns(TableColumnManager<LodgingAlternativeTemplate> t) {
        // The raw Function receives any row object. Both template kinds are labelled by their
        // toString, and any other object gets an empty string.
        t.addColumn(T.T("Namn")).label(new Function() {
            @Override public String apply(Object t) {

                if (t instanceof LodgingAlternativeExtraTemplate) {
                    return ((LodgingAlternativeExtraTemplate)t).toString();
                } else if (t instanceof LodgingAlternativeTemplate) {
                    return ((LodgingAlternativeTemplate)t).toString();
                }
                return "";
            }
        });
        // Only extras have a price; it is turned into text by string concatenation, so a price of
        // 150 shows as "150". Alternatives and other rows get an empty cell.
        t.addColumn(T.T("Pris")).label(new Function() {
            @Override public String apply(Object t) {
                if (t instanceof LodgingAlternativeExtraTemplate) {
                    return ((LodgingAlternativeExtraTemplate)t).price + "";
                }

                return "";
            }
        });
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        // The tip tells the user to use the "Nytt tillägg" button, which matches the add label
        // declared on LodgingAlternativesExtraSettingsHolder.
        TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
        tip.setText(T.T("Du har valt en deltagaravgift. För att låta lagen boka tillägg, lägg till ett genom att trycka på 'Nytt tillägg' eller markera ett i listan"));
    }
}
