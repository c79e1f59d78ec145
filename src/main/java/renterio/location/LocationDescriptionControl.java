/*
 * Edits a location's search tags and its description in several languages, and attaches a preview
 * that opens the location's popup page in a chosen language. Tags are written back when the tag
 * field loses focus, while setLocation loads tags, description and preview. setSelectionHandler
 * should be called before setLocation, because the child checks and the preview address read the
 * edition from the handler.
 */
package renterio.location;

import com.google.common.base.Function;

import common.StringCommaSet;
import common.T;
import common.Util;
import common.search.SearchTagWrapper;

import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.RowGrid;
import renterio.SelectionHandler;

public class LocationDescriptionControl extends RowGrid implements LocationHolder {

    private Location location;
    private SelectionHandler sh;
    private LocationSettings settings;
    private Text tagText;
    private SearchTagWrapper searchTagWrapper;
    private LangTextArea description;

    public LocationDescriptionControl(Composite parent, int style) {
        super(parent, style);

        ColumnGrid c = createControl(ColumnGrid.class, SWT.NONE, true);
        c.removeMargins();
        c.removeSpacing();

        ColumnGrid g = c.createControl(ColumnGrid.class, SWT.NONE, true);
        InputGrid ig = g.createControl(InputGrid.class, SWT.NONE, false);
        ig.removeMargins();

        tagText = ig.createInputControl(T.T("Sökord:"), Text.class, SWT.BORDER);
        // On leaving the field, the comma-separated text is read into a set, so repeated tags
        // collapse. The wrapper's tags are then replaced as a whole and indexed for the current
        // edition; for example, "a,b,a" stores the tags a and b.
        tagText.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent arg0) {
                String tags = tagText.getText();
                Set<String> set = new StringCommaSet(tags);
                searchTagWrapper.clear();

                for (String tag : set) {
                    searchTagWrapper.addTag(tag);
                }

                searchTagWrapper.index(sh.getEdition());
            }
        });

        description = ig.createVerticalInputControl(T.T("Beskrivning (OBS! Visas på hemsidan)"),
                LangTextArea.class,
                SWT.NONE,
                false);

        ((GridData) description.getLayoutData()).heightHint = 250;

    }

    @Override
    public void setLocation(Location loc) {
        // A null location is ignored, so the previous location and field contents stay in place.
        if (loc == null) {
            return;
        }
        this.location = loc;

        // A new tag wrapper is made for each location, and the focus listener writes through it,
        // so tags edited afterwards go to this location.
        searchTagWrapper = new SearchTagWrapper(loc);

        // Tags are shown joined with ", ", so the tags a and b display as "a, b". With no tags,
        // the field is cleared.
        if (!searchTagWrapper.getTags().isEmpty()) {
            tagText.setText(Util.join(searchTagWrapper.getTags(), ", "));
        } else {
            tagText.setText("");
        }

        // The description shown is the location's text for the LocationInfo context.
        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(loc);
        description.setText(edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo));

        // The description is this location's in every case. The feature checks run in order, and
        // a later match overwrites the preview type of an earlier one. Arena, Lodging and
        // Restaurant apply only when the location has such a child in this edition, while
        // Miscellaneous and TravelCenter always apply. TravelCenter previews as type
        // Miscellaneous. With no match, the preview type from the previous location remains.
        if (loc.supportsFeature(Capability.Feature.Arena) && !loc.getChildren(ArenaImpl.class, sh.getEdition()).isEmpty()) {
            description.setPreviewAction(T.T("Förhandsgranska"),
                    T.T("Förhandsgranska"),
                    T.T("Förhandsgranska beskrivningen"),
                    makeUrlFunction("Arena"));
        }

        if (loc.supportsFeature(Capability.Feature.Lodging) && !loc.getChildren(LodgingImpl.class, sh.getEdition()).isEmpty()) {
            description.setPreviewAction(T.T("Förhandsgranska"),
                    T.T("Förhandsgranska"),
                    T.T("Förhandsgranska beskrivningen"),
                    makeUrlFunction("Lodging"));
        }

        if (loc.supportsFeature(Capability.Feature.Restaurant) && !loc.getChildren(RestaurantImpl.class, sh.getEdition()).isEmpty()) {
            description.setPreviewAction(T.T("Förhandsgranska"),
                    T.T("Förhandsgranska"),
                    T.T("Förhandsgranska beskrivningen"),
                    makeUrlFunction("Restaurant"));
        }

        if (loc.supportsFeature(Capability.Feature.Miscellaneous)) {
            description.setPreviewAction(T.T("Förhandsgranska"),
                    T.T("Förhandsgranska"),
                    T.T("Förhandsgranska beskrivningen"),
                    makeUrlFunction("Miscellaneous"));
        }

        if (loc.supportsFeature(Capability.Feature.TravelCenter)) {
            description.setPreviewAction(T.T("Förhandsgranska"),
                    T.T("Förhandsgranska"),
                    T.T("Förhandsgranska beskrivningen"),
                    makeUrlFunction("Miscellaneous"));
        }

        // The help entry is set on every call, after the preview.
        description.setHelp("http://help.example/client-guide/locations/writing-location-descriptions",
                T.T("Se hjälp om hur man skriver beskrivningar för platser"));
    }

    /**
     * The address is built when the preview runs, so it uses the edition and location current at
     * that moment. For edition 12, language code "sv", type "Arena" and location 34, the path
     * holds "12,sv" and the query is "type=Arena&id=34&preview=true".
     */
    private Function<Language, String> makeUrlFunction(final String type) {
        return new Function<Language, String>() {

            @Override
            public String apply(Language lang) {
                String url = String.format("http://results." + Cup.Environment.getCurrent().baseDomain()
                        + "/%d,%s,parts/mapPopupContent?type=%s&id=%d&preview=true",
                        sh.getEdition().getId(),
                        lang.getCode(),
                        type,
                        location.getId());
                return url;
            }
        };
    }

    /**
     * Only stores references, because the widgets already exist from the constructor.
     */
    public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
        this.sh = sh;
        this.settings = settings;
    }

}
