/*
 * Keeps editable copies of advertisers' commercial locations for the current edition and writes
 * changes back to the entities. build makes one template per stored location, reading its address
 * through EntityAddressWrapper and its localized name and description through
 * EntityDescriptionWrapper, and links it to its advertiser's template. manifest removes a
 * location, or creates it under the advertiser, then writes back only the fields that isChanged
 * reports. Saving clears the cup's persistent cache, and getTemplate maps an entity back to its
 * template.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Tuple;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.CommercialLocation;
import modules.web.advertisers.impl.CommercialLocationImpl;

import org.eclipse.jface.util.Util;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AdvertiserLocationsModel extends ObjectTemplateModel<AdvertiserLocationsModel.AdvertiserLocationsModelTemplate> {

    private Cup cup;
    private Edition edition;

    public static class AdvertiserLocationsModelTemplate extends ObjectTemplate {
        @ParentTemplate
        public AdvertisersModel.AdvertisersModelTemplate advertiser;
        public CommercialLocation location;
        public String street;
        public String city;
        public String postal;
        public Nation nation;
        /**
         * Holds latitude first and longitude second.
         */
        public Tuple<Double, Double> latlng;
        /**
         * Language-keyed texts. The field initializers give an empty map to templates made in the
         * dialog, and the entity constructor replaces them with the stored descriptions.
         */
        public Map<Language, String> name = new HashMap<>();
        public Map<Language, String> description = new HashMap<>();
        /**
         * Set only by the no-argument constructor, which marks templates created in the dialog;
         * location stays null for them until manifest constructs it.
         */
        public boolean isNew;

        public AdvertiserLocationsModelTemplate(CommercialLocation location, SuperModel supermodel) {
            this.location = location;
            this.advertiser = supermodel.model(AdvertisersModel.class).getTemplate(location.getAdvertiser());
            EntityAddressWrapper eaw = new EntityAddressWrapper(location);
            this.street = eaw.getStreet();
            this.city = eaw.getCity();
            this.postal = eaw.getPostal();
            this.nation = eaw.getNation();
            this.latlng = Tuple.create(eaw.getLatitude(), eaw.getLongitude());
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(location);
            this.name = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.CommercialLocationName);
            this.description = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.CommercialLocationDescription);
        }

        public AdvertiserLocationsModelTemplate() {
            this.isNew = true;
        }

        /**
         * Looks up the name in the current cup's default language, so it is null when no name
         * exists for that language.
         */
        @Override
        public String toString() {
            return this.name.get(Context.getContext().getCup().getDefaultLanguage());
        }
    }

    public AdvertiserLocationsModel(SuperModel superModel) {
        super(superModel, AdvertiserLocationsModelTemplate.class, new AdvertiserLocationsModelTemplate[0]);

        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    protected void manifest(AdvertiserLocationsModelTemplate template, AdvertiserLocationsModelTemplate original, ObjectProgressListener pl) {
        if (template.removed) {
            if (template.location != null) {
                template.location.remove();
            }
        } else {
            if (template.location != null) {
                // Already exists.
            } else {
                // The new location is created under the advertiser entity held by the parent
                // template.
                template.location = EntityFactory.construct(CommercialLocationImpl.class, template.advertiser.advertiser);
            }
            CommercialLocation l = template.location;
            // One address wrapper serves all address fields. Each field is written only when it
            // changed, so an untouched field keeps the stored value.
            EntityAddressWrapper eaw = new EntityAddressWrapper(l);
            if (isChanged(template, "street")) {
                eaw.setStreet(template.street);
            }
            if (isChanged(template, "postal")) {
                eaw.setPostal(template.postal);
            }
            if (isChanged(template, "nation")) {
                eaw.setNation(template.nation);
            }
            if (isChanged(template, "city")) {
                eaw.setCity(template.city);
            }
            if (isChanged(template, "latlng")) {
                // The tuple's second element is written as longitude and its first as latitude,
                // matching how the constructor filled it.
                eaw.setLongitude(template.latlng.getSecond());
                eaw.setLatitude(template.latlng.getFirst());
            }
            if (isChanged(template, "name")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(l);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.CommercialLocationName, template.name);
            }
            if (isChanged(template, "description")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(l);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.CommercialLocationDescription, template.description);
            }
        }
    }

    /**
     * Clears cached data keyed by the cup id with the persistent taint once templates are
     * manifested.
     */
    @Override
    protected void doHandleManifestationChange(ProgressListener pl, Set<AdvertiserLocationsModelTemplate> manifestedTemplates) {
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }

    @Override
    public void build(SuperModel supermodel) {
        List<CommercialLocation> locations = CommercialLocationImpl.getLocations(edition);
        for (CommercialLocation location : locations) {
            this.add(new AdvertiserLocationsModelTemplate(location, supermodel));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.model(AdvertisersModel.class));
    }

    /**
     * Linear search through the current templates. Util.equals treats two nulls as equal, so a
     * null location matches the first template whose location is still unset; no match returns
     * null.
     */
    public AdvertiserLocationsModelTemplate getTemplate(CommercialLocation location) {
        for (AdvertiserLocationsModelTemplate template : this.getCurrent()) {
            if (Util.equals(location, template.location)) {
                return template;
            }
        }
        return null;
    }
}
