/*
 * Manages the sponsors attached to a cup's entities as templates. build gets an entity-to-sponsors
 * map from SponsorImpl.getSponsors(cup) and keeps only entities that getTemplate maps to a
 * template, which is only an App. It makes one template per sponsor. manifest maps the entity
 * template back through getEntity, detaches removed sponsors or creates and attaches new ones
 * through SponsoredEntityWrapper, then writes the changed fields. Any manifestation afterwards
 * clears the cup's persistent cache key. register ties this model to the app model.
 */
package renterio.settings.dialog.models;

import common.HashListMap;
import common.ProgressListener;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.App;
import modules.common.iface.Entity;
import modules.common.iface.Sponsor;
import modules.common.impl.AppImpl;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.website.impl.WebImageImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class SponsorsModel extends ObjectTemplateModel<SponsorsModel.SponsorModelTemplate>
{
    public static class SponsorModelTemplate extends ObjectTemplate
    {
        /**
         * Template of the entity that owns the sponsor; getEntity turns it back into the entity,
         * yielding null for anything but an AppModel.AppTemplate.
         */
        public ObjectTemplate entity;
        public Sponsor sponsor;
        public String name;
        public String url;
        /**
         * Holds the web image's file name when loaded. When it has changed, manifest treats it as
         * a local path, opens it as a File and uploads it.
         */
        public String imageUrl;
        public SponsorImpl.SponsorType type;
        public String customSponsorType;
        public SponsorImpl.SponsorPlacement sponsorPlacement;

        public SponsorModelTemplate(ObjectTemplate entity, Sponsor sponsor)
        {
            this.sponsor = sponsor;
            this.entity = entity;
            this.name = sponsor.getName().get("name");
            this.url = sponsor.getLink();
            if (sponsor.getWebImage() != null)
                this.imageUrl = sponsor.getWebImage().getFilename();

            this.type = sponsor.getType();
            this.customSponsorType = sponsor.getCustomSponsorType();
            this.sponsorPlacement = sponsor.getPlacement();
        }

        public SponsorModelTemplate()
        {
            // New sponsors start with the plain Sponsor type.
            this.type = SponsorImpl.SponsorType.Sponsor;
        }

        public String toString()
        {
            return "" + this.name;
        }
    }

    private Cup cup;
    private Edition edition;
    private SubCup subCup;
    
    public SponsorsModel(SuperModel superModel)
    {
        super(superModel, SponsorModelTemplate.class);
        cup = superModel.getCup();
        edition = superModel.getEdition();
        this.subCup = superModel.getSubCup();       
    }

    @Override
    protected void manifest(SponsorModelTemplate template, SponsorModelTemplate original, ObjectProgressListener pl)
    {
        if (template.removed)
        {
            // Only a sponsor that already exists is detached; a template added and removed before
            // manifest has nothing to undo.
            if (template.sponsor != null)
            {
                Entity e = this.getEntity(template.entity);
                SponsoredEntityWrapper esw = new SponsoredEntityWrapper(e);
                esw.removeSponsor(template.sponsor);
            }
        }
        else
        {
            // A new sponsor is constructed for the cup and attached to the owning entity before
            // any field is written, so the setters below work on it as on a loaded sponsor.
            if (template.sponsor == null)
            {
                Entity e = getEntity(template.entity);
                template.sponsor = EntityFactory.construct(SponsorImpl.class, cup);
                SponsoredEntityWrapper esw = new SponsoredEntityWrapper(e);
                esw.addSponsor(template.sponsor);
            }

            Sponsor s = template.sponsor;
            if (isChanged(template, "name")) s.setName(template.name);
            if (isChanged(template, "url")) s.setLink(template.url);
            if (isChanged(template, "type")) s.setType(template.type);
            if (isChanged(template, "customSponsorType")) s.setCustomSponsorType(template.customSponsorType);
            if (isChanged(template, "sponsorPlacement")) s.setPlacement(template.sponsorPlacement);
            
            if (isChanged(template, "imageUrl"))
            {
                // The file's base name becomes the uploaded image's name under the edition. An
                // IOException, such as a missing file, is logged through Logga.Crash. The sponsor
                // then keeps its previous image while the other changed fields stay applied.
                File imageFile = new File(template.imageUrl);
                try
                {
                    WebImageImpl image = WebImageImpl.upload(imageFile.getName(), new FileInputStream(imageFile), edition);
                    s.setWebImage(image);
                } catch (IOException e)
                {
                    Logga.Crash(e);
                }
            }
        }
    }
    
    protected void doHandleManifestationChange(ProgressListener pl, Set<SponsorModelTemplate> manifestedTemplates)
    {
        // Clears the cup's persistent cache entry however many templates were manifested.
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }
    
    private ObjectTemplate getTemplate(SuperModel supermodel, Entity entity)
    {
        // Only an App maps to a template, namely the first current template of the app model. Any
        // other entity yields null, and build skips its sponsors.
        if (entity instanceof App)
            return supermodel.appModel().getCurrent().get(0);
        else
            return null;
    }

    private Entity getEntity(ObjectTemplate template)
    {
        // Inverse of getTemplate: an app template maps to the cup's App and anything else yields
        // null.
        if (template instanceof AppModel.AppTemplate)
            return AppImpl.byCup(cup);

        return null;
    }

    public void build(SuperModel supermodel)
    {
        HashListMap<Entity, Sponsor> sponsors = SponsorImpl.getSponsors(cup);
        for (Entity e : sponsors.keySet())
        {
            ObjectTemplate entity = getTemplate(supermodel, e);
            if (entity != null)
                for (Sponsor sponsor : sponsors.get(e))
                    this.add(new SponsorModelTemplate(entity, sponsor));
        }
    }

    public void register(SuperModel supermodel)
    {
        // Declares the app model as a dependency, since sponsor templates point at app templates.
        supermodel.register(this, supermodel.appModel());
    }
}
