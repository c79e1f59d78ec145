/*
 * Settings section for cup admin users that sets how a user may reach arenas and which arenas are
 * chosen. The strategy combo is bound to userArenaStrategy; a state listener rewrites the arenas
 * value whenever that key changes, and the checkbox combo bound to arenas shows the result. Any
 * change reported by the primary model triggers refresh.
 */
package renterio.settings.dialog.holders;

import common.T;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.User;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.Advanced;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.CupAdminModel.CupAdminTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;

@SettingsPath("Användare")
@SettingsTags("Resultat")
@SettingsTitle("Behörigheter för resultatinmatning")
@SettingsPermission(Cup.Resources.userAdmin)
@Advanced
public class UsersArenaSettingsHolder extends ViewerSettingsHolder<CupAdminTemplate>
{
    private CheckboxCombo arenasCombo;
    /**
     * Cup from the super model; arena locations are loaded for it.
     */
    private Cup cup;

    public UsersArenaSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.usersModel());
        cup = supermodel.getCup();
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
        // Redraws the section whenever the users model reports changed templates.
        primaryModel.addListener(new ModelChangeAdapter<CupAdminTemplate>()
        {
            @Override
            public void changed(Collection<? extends CupAdminTemplate> objects)
            {
                refresh();
            }
        });

        // /////////////////////////////////////
        // Arena strategy
        // /////////////////////////////////////

        ComboViewer arenaStrategyCombo = createInputViewer(T.T("Tillgång till hallar:"), ComboViewer.class,
                SWT.DROP_DOWN | SWT.READ_ONLY);
        // Templates without a value show the All strategy.
        register(ControlRegistrationBuilder.combo(arenaStrategyCombo).bindTo("userArenaStrategy")
                .defaultValue(User.UserArenaStrategy.All));

        // Lets the drop-down show up to 100 entries before it scrolls.
        arenaStrategyCombo.getCombo().setVisibleItemCount(100);

        arenaStrategyCombo.setContentProvider(new ArrayContentProvider());
        arenaStrategyCombo.setInput(User.UserArenaStrategy.values());

        // Keeps the arenas value in line with the chosen strategy; selection changes need no work
        // here.
        registerStateListener(new IObjectStateListener<CupAdminTemplate>()
        {
            @Override
            public void stateChanged(String key, Map<? extends CupAdminTemplate, ? extends Object> values)
            {
                if (key.equals("userArenaStrategy"))
                {
                    // Only the first template in the change map is updated.
                    CupAdminTemplate object = values.keySet().iterator().next();
                    // Limited starts with every arena of the cup selected; any other strategy sets
                    // an empty list. Either way templateChanged pushes the new list to the arenas
                    // control.
                    if (object.userArenaStrategy == User.UserArenaStrategy.Limited)
                    {
                        object.arenas = LocationImpl.getLocationsByCupAndFeature.getEntities(Location.class, cup,
                                Capability.Feature.Arena);
                        templateChanged("arenas", object, object.arenas);
                    }
                    else
                    {
                        object.arenas = Collections.emptyList();
                        templateChanged("arenas", object, object.arenas);
                    }
                }
            }

            @Override
            public void selectionChanged(Collection<? extends CupAdminTemplate> objects)
            {
                // Do nothing
            }
        });

        // The ArrayContentProvider set here is replaced below by an EntityProvider, which loads
        // the locations from the input.
        arenasCombo = createInputViewer(T.T("Arenas:"), CheckboxCombo.class, SWT.BORDER);
        arenasCombo.setContentProvider(new ArrayContentProvider());
        register(ControlRegistrationBuilder.checkboxCombo(arenasCombo).bindTo("arenas"));

        List<Location> allLocations = LocationImpl.getLocationsByCupAndFeature.getEntities(
                Location.class, cup, Capability.Feature.Arena);
        // The label provider is given the full list of the cup's arenas together with a text for
        // all arenas.
        arenasCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(
                "<'name'>", arenasCombo), allLocations, T.T("Alla arenor")));
        arenasCombo.setContentProvider(new EntityProvider<Location>(Location.class,
                LocationImpl.getLocationsByCupAndFeature));
        // The input pairs the cup with the Arena feature, the same arguments used to load
        // allLocations above.
        arenasCombo.setInput(new Object[] { cup, Capability.Feature.Arena });
        arenasCombo.setDisabledText("");
    }
}
