/*
 * Provides the main page for locations: a multi-select list with add and remove actions and a
 * single editable name. The table shows each location's name, its area and the roles it has.
 * Search matches names and area names. Three filters narrow the list to arenas, lodgings or
 * restaurants.
 */
package renterio.settings.dialog.holders.locations;

import com.google.common.base.Function;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.FilterPredicate;
import renterio.settings.dialog.SearchPredicate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.TagSearchPredicate;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.dialog.models.locations.LocationsModel.LocationModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny plats", "Ta bort plats"})
@SettingsHolder.SelectAll
@SettingsPath("Platser/Platser")
@SettingsTitle("Namn")
public class LocationSettingsHolder extends ViewerSettingsHolder<LocationModelTemplate>
{
    public LocationSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(LocationsModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<LocationModelTemplate> t)
    {
        t.addColumn(T.T("Namn")).reflection("name").width(200);
        t.addColumn(T.T("Område")).label(new Function<LocationModelTemplate, String>() {
            @Override
            public String apply(LocationModelTemplate input) {
                // Locations without an area show an empty cell.
                if (input.area == null)
                    return "";
                return input.area.name;
            }});
        t.addColumn(T.T("Typ")).width(200).label(new Function<LocationModelTemplate, String>() {
            @Override
            public String apply(LocationModelTemplate input) {
                // Each set flag adds one label in a fixed order; a location that is both arena and
                // restaurant shows "Spelplats, Matplats".
                List<String> strings = new ArrayList<String>();
                if (input.isArena)
                    strings.add(T.T("Spelplats"));
                if (input.isLodging)
                    strings.add(T.T("Boende"));
                if (input.isRestaurant)
                    strings.add(T.T("Matplats"));
                return Util.join(strings, ", ");
            }});
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
        Text areaName = inputGrid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        // The text field writes the name property of the selected location templates.
        register(ControlRegistrationBuilder.text(areaName).bindTo("name"));
    }

    @Override
    public SearchPredicate getSearchPredicate()
    {
        // Each location is searchable by its name and, when it has an area, by the area name too.
        // A search for an area's name therefore finds every location in that area.
        return new TagSearchPredicate(){
            @Override
            public void createTags(ITemplate t, List<String> tags)
            {
                LocationModelTemplate template = (LocationModelTemplate) t;
                tags.add(template.name);
                if (template.area != null)
                    tags.add(template.area.name);
            }};
    }
    
    @Override
    public List<FilterPredicate> getFilterPredicates() {
        // Each filter keeps only the locations whose matching role flag is true. Each one is
        // offered under its own translated name.
        List<FilterPredicate> filters = new ArrayList<FilterPredicate>();
        
        filters.add(new FilterPredicate(){
            @Override
            public String getName()
            {
                return T.T("Bara spelplatser");
            }

            @Override
            public boolean filter(ITemplate object)
            {
                return ((LocationModelTemplate)object).isArena;
            }});
        filters.add(new FilterPredicate(){
            @Override
            public String getName()
            {
                return T.T("Bara boenden");
            }

            @Override
            public boolean filter(ITemplate object) {
                return ((LocationModelTemplate)object).isLodging;
            }});
        filters.add(new FilterPredicate(){
            @Override
            public String getName()
            {
                return T.T("Bara matplatser");
            }

            @Override
            public boolean filter(ITemplate object) {
                return ((LocationModelTemplate)object).isRestaurant;
            }});
        
        return filters;
    }
}
