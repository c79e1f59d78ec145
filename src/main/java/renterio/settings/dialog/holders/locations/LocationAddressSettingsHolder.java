/*
 * Edits the address and area of one or more locations, with a map that shows their coordinates.
 * When the street, city or nation of a new location changes and all three are filled in, a
 * background task looks up coordinates and a postal code. It then writes them into the template
 * and refreshes the view. A button does the same lookup on the GUI thread for one selected
 * location. City and nation default to the cup's own address.
 */
package renterio.settings.dialog.holders.locations;

import com.google.common.base.Supplier;

import common.T;
import common.Tuple;
import common.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityAddressWrapper.GeocodeResult;
import modules.common.impl.NationImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.gmaps.GoogleMap;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.AreasModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.dialog.models.locations.LocationsModel.LocationModelTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Platser/Platser")
@SettingsTitle("Adress och område")
public class LocationAddressSettingsHolder extends ViewerSettingsHolder<LocationModelTemplate>
{
    /** Looks up the coordinates of a template's address in the background. */
    private class GeocodeTask extends AsyncTask
    {
        /**
         * The location whose latlng and postal fields this task fills in.
         */
        private LocationModelTemplate template;

        public GeocodeTask(LocationModelTemplate template)
        {
            super(1000);
            this.template = template;
        }

        @Override
        protected void runTask()
        {
            // Runs off the GUI thread. It writes the lookup result straight into the template's
            // latlng and postal fields and does not notify the model here.
            GeocodeResult result = EntityAddressWrapper.generateCoordinates(template.nation, template.street, template.city);
            template.latlng = Tuple.create(result.latitude, result.longitude);
            template.postal = result.postal;

            try
            {
                // Waits one second after each lookup before the task finishes.
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {

            }
        }

        @Override
        protected void updateGUI()
        {
            // Runs after runTask. It reports the changed template to the model first and then
            // redraws only that template's row and controls.
            getModel().handleSingleChange(template);
            internalRefresh(Collections.singleton(template));
        }

        @Override
        public int hashCode()
        {
            // Uses the template id, in line with equals, so two tasks for the same location have
            // equal hash codes.
            return template.id * 17;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two tasks are equal when they work on the same template id, whatever other state
            // they hold.
            if (obj instanceof GeocodeTask)
                return ((GeocodeTask) obj).template.id == template.id;
            return false;
        }
    }

    /**
     * Placeholder text shown as the first entry of the area combo; choosing it stores null as the
     * area.
     */
    private String NONE = "(Inget område)";

    public LocationAddressSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(LocationsModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid)
    {
        ComboViewer areaCombo = inputGrid.createInputViewer(T.T("Område:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        // ExtraItemProvider puts the NONE entry before the areas supplied by the template content
        // provider.
        areaCombo.setContentProvider(new ExtraItemProvider(new TemplateContentProvider()){
            @Override
            public Object[] getFirst()
            {
                return new Object[]{NONE};
            }});
        areaCombo.setInput(supermodel.model(AreasModel.class));
        register(ControlRegistrationBuilder.combo(areaCombo).bindTo("area").valueMeansNull(NONE));
        ((GridData)areaCombo.getCombo().getParent().getLayoutData()).horizontalSpan = 1;

        GoogleMap map = new GoogleMap(inputGrid, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        // The map spans six rows, so it sits beside the area, street, city, nation and button
        // rows.
        data.verticalSpan = 6;
        data.widthHint = 300;
        data.grabExcessVerticalSpace = true;
        map.setLayoutData(data);
        
        register(ControlRegistrationBuilder.map(map).bindTo("latlng"));

        Text street = inputGrid.createInputControl(T.T("Gatuadress:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(street).bindTo("street"));
        ((GridData)street.getParent().getLayoutData()).horizontalSpan = 1;

        Text city = inputGrid.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
        ((GridData)city.getParent().getLayoutData()).horizontalSpan = 1;
        // New locations default to the city of the cup's own address.
        register(ControlRegistrationBuilder.text(city).bindTo("city").defaultSupplier(new Supplier<String>(){
            @Override
            public String get()
            {
                EntityAddressWrapper eaw = new EntityAddressWrapper(supermodel.getCup());
                return eaw.getCity();
            }}));

        ComboViewer nationsCombo = inputGrid.createInputViewer(T.T("Land:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        nationsCombo.setContentProvider(new CollectionContentProvider());
        nationsCombo.setInput(NationImpl.getAll.getEntities(Nation.class));
        nationsCombo.setLabelProvider(new NameableLabelProvider("<'name'>", nationsCombo));
        ((GridData)nationsCombo.getCombo().getParent().getLayoutData()).horizontalSpan = 1;
        // New locations default to the nation of the cup's own address.
        register(ControlRegistrationBuilder.combo(nationsCombo).bindTo("nation")
                .defaultSupplier(new Supplier<Nation>() {
                    @Override
                    public Nation get() {
                        EntityAddressWrapper eaw = new EntityAddressWrapper(supermodel.getCup());
                        return eaw.getNation();
                    }}));

        // The input row is labelled with a single space, so the button lines up with the other
        // fields but has no visible label.
        final Button b = inputGrid.createInputControl(" ", Button.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        ((GridData)b.getParent().getLayoutData()).horizontalSpan = 1;
        b.setText(T.T("Leta upp på kartan"));
        b.setImage(GUI.loadImage("images/silk/map_magnify.png", false));
        registerStateListener(new IObjectStateListener<LocationModelTemplate>(){
            @Override
            public void stateChanged(String key, Map<? extends LocationModelTemplate, ? extends Object> value)
            {
                // Only changes to address fields start a lookup; area or coordinate changes do
                // not.
                if (key.equals("street") || key.equals("nation") || key.equals("city"))
                {
                    for (LocationModelTemplate template : value.keySet())
                    {
                        // A lookup starts only for templates marked isNew that have a street, a
                        // city and a nation. Existing locations are looked up only through the
                        // button.
                        if (!Util.isNullOrEmpty(template.city) && !Util.isNullOrEmpty(template.street) && template.nation != null)
                        {
                            if (template.isNew)
                                new GeocodeTask(template).start();
                        }
                    }
                }
            }

            @Override
            public void selectionChanged(Collection<? extends LocationModelTemplate> objects)
            {
                // The button is enabled only when exactly one location is selected; it is disabled
                // for zero or several.
                b.setEnabled(objects.size() <= 1 && !objects.isEmpty());
            }});
        b.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // The button is enabled only for a single selection, so the first selected
                // template is the one to look up. The lookup runs on the GUI thread, unlike
                // GeocodeTask.
                LocationModelTemplate template = getSelectedTemplates().iterator().next();
                GeocodeResult result = EntityAddressWrapper.generateCoordinates(template.nation, template.street, template.city);
                template.latlng = Tuple.create(result.latitude, result.longitude);
                template.postal = result.postal;
                getModel().handleSingleChange(template);
                internalRefresh(Collections.singleton(template));
            }
        });
    }
}
