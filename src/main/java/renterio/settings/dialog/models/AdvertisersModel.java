/*
 * Edits the advertisers of an edition: build wraps each stored advertiser in a template holding
 * its name, contact email and hidden flag, and manifest creates, updates or removes the advertiser
 * entity to match. getTemplate lets other models, such as the push model, map an advertiser entity
 * to the template held here. After manifestation the cup's persistent cache entries are cleared.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.Advertiser;
import modules.web.advertisers.impl.AdvertiserImpl;

import org.eclipse.jface.util.Util;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AdvertisersModel extends ObjectTemplateModel<AdvertisersModel.AdvertisersModelTemplate>{
    public static class AdvertisersModelTemplate extends ObjectTemplate {
        public Advertiser advertiser;
        public String name;
        public String email;
        public boolean hidden;

        public AdvertisersModelTemplate(Advertiser advertiser) {
            this.advertiser = advertiser;
            this.name = advertiser.getNameString();
            // An advertiser without a linked user gets an empty email rather than null.
            if(advertiser.getUser() != null)
                this.email = advertiser.getUser().getEmail();
            else
                this.email = "";
            this.hidden = advertiser.getHidden();
        }
        public AdvertisersModelTemplate() {
        }
        public String toString() {
            return name;
        }
    }
    private Cup cup;
    private Edition edition;
    
    public AdvertisersModel(SuperModel superModel) {
        super(superModel, AdvertisersModelTemplate.class, new AdvertisersModelTemplate[0]);
        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    protected void manifest(AdvertisersModelTemplate template, AdvertisersModelTemplate original, ObjectProgressListener pl) {
        if(template.removed) {
            if(template.advertiser != null)
                template.advertiser.remove();
        }
        else {
            // A new advertiser is created in this model's edition and kept on the template so
            // later manifests update it rather than creating another.
            if(template.advertiser == null)
                template.advertiser = EntityFactory.construct(AdvertiserImpl.class, edition);
            Advertiser advertiser = template.advertiser;
            
            if(isChanged(template, "name")) {
                advertiser.setName(template.name);
            }
            // The email comes from the advertiser's linked user, so an edited email is not written
            // anywhere.
            if(isChanged(template, "email")) {
                // Read-only
            }
            if(isChanged(template, "hidden")) {
                advertiser.setHidden(template.hidden);
            }
        }
    }

    @Override
    protected void doHandleManifestationChange(ProgressListener pl, Set<AdvertisersModel.AdvertisersModelTemplate> manifestedTemplates) {
        // Clear cache
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }

    @Override
    public void build(SuperModel supermodel) {
        List<Advertiser> advertisers = AdvertiserImpl.getAdvertisers(edition);
        for (Advertiser advertiser : advertisers) {
            add(new AdvertisersModelTemplate(advertiser));
        }
    }

    /**
     * No registrations, since these templates reference no other model's templates.
     */
    @Override
    public void register(SuperModel supermodel) {
    }

    /**
     * Linear search of the current templates; Util.equals accepts nulls, so a null advertiser
     * matches the first template whose advertiser is still null, and null is returned when nothing
     * matches.
     */
    public AdvertisersModelTemplate getTemplate(Advertiser advertiser) {
        for (AdvertisersModelTemplate model : getCurrent()) {
            if(Util.equals(advertiser, model.advertiser))
                return model;
        }
        return null;
    }

}
