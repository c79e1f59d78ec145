/*
 * Provides a multi-select page for areas with add and remove actions. A one-column table lists
 * each area's name, and a single text field edits the name. Both come from templates of the
 * supermodel's AreasModel.
 */
package renterio.settings.dialog.holders.locations;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.AreasModel;
import renterio.settings.dialog.models.locations.AreasModel.AreaModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Nytt område", "Ta bort område"})
@SettingsPath("Platser/Områden")
@SettingsTitle("Områden")
public class AreaSettingsHolder extends ViewerSettingsHolder<AreaModelTemplate>
{
    public AreaSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(AreasModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<AreaModelTemplate> t)
    {
        // The table column reads the template's name property by reflection and is 200 pixels
        // wide.
        t.addColumn(T.T("Namn")).reflection("name").width(200);
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
        Text areaName = inputGrid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        // Typing in the field writes the name property of the selected area templates.
        register(ControlRegistrationBuilder.text(areaName).bindTo("name"));
    }
}
