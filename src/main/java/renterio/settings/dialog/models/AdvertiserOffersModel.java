/*
 * Keeps editable copies of advertiser offers for the current edition and writes changes back to
 * the offer entities. build makes one template per stored offer, holding its URL, hidden flag,
 * image file name and three language-keyed texts (title, link text, body). Each template is linked
 * to its advertiser's template in AdvertisersModel, on which register makes this model depend.
 * manifest removes the offer, or creates it under the advertiser and then writes back only the
 * fields that isChanged reports. Saving clears the cup's persistent cache, and getTemplate maps an
 * offer back to its template.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.AdvertiserOffer;
import modules.web.advertisers.impl.AdvertiserOfferImpl;
import modules.web.website.impl.WebImageImpl;

import org.eclipse.jface.util.Util;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AdvertiserOffersModel extends ObjectTemplateModel<AdvertiserOffersModel.AdvertiserOffersModelTemplate> {

    private Cup cup;
    private Edition edition;

    public static class AdvertiserOffersModelTemplate extends ObjectTemplate {
        @ParentTemplate
        public AdvertisersModel.AdvertisersModelTemplate advertiser;
        public AdvertiserOffer offer;
        public String url;
        public String imageUrl;
        public boolean hidden;
        /**
         * Each map starts empty so a template made in the dialog has no texts rather than null;
         * the entity constructor replaces all three with the stored descriptions.
         */
        public Map<Language, String> linkText = new HashMap<>();
        public Map<Language, String> title = new HashMap<>();
        public Map<Language, String> text = new HashMap<>();

        public AdvertiserOffersModelTemplate(AdvertiserOffer offer, SuperModel supermodel) {
            this.offer = offer;
            this.advertiser = supermodel.model(AdvertisersModel.class).getTemplate(offer.getAdvertiser());
            this.url = offer.getUrl();
            this.hidden = offer.isHidden();
            // imageUrl stays null when the offer has no web image.
            if (offer.getWebImage() != null) {
                this.imageUrl = offer.getWebImage().getFilename();
            }
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(offer);
            this.title = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferTitle);
            this.linkText = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferLinkText);
            this.text = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferText);
        }

        /**
         * For offers added in the dialog: offer stays null until manifest constructs it, and
         * hidden defaults to false.
         */
        public AdvertiserOffersModelTemplate() {
        }

        /**
         * Shows the title in the current cup's default language; null when no title exists in that
         * language.
         */
        @Override
        public String toString() {
            return this.title.get(Context.getContext().getCup().getDefaultLanguage());
        }
    }

    public AdvertiserOffersModel(SuperModel superModel) {
        super(superModel, AdvertiserOffersModelTemplate.class, new AdvertiserOffersModelTemplate[0]);

        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    /**
     * A removed template with no offer was never saved, so nothing is done for it.
     */
    @Override
    protected void manifest(AdvertiserOffersModelTemplate template, AdvertiserOffersModelTemplate original, ObjectProgressListener pl) {
        if (template.removed) {
            if (template.offer != null) {
                template.offer.remove();
            }
        } else {
            if (template.offer != null) {
                // Already exists.
            } else {
                // The offer is created under the advertiser entity of the parent template.
                template.offer = EntityFactory.construct(AdvertiserOfferImpl.class, template.advertiser.advertiser);
            }
            AdvertiserOffer o = template.offer;
            // Each text map gets its own wrapper and is written only when that map changed, so
            // untouched texts keep their stored values.
            if (isChanged(template, "linkText")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(o);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferLinkText, template.linkText);
            }
            if (isChanged(template, "text")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(o);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferText, template.text);
            }
            if (isChanged(template, "title")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(o);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserOfferTitle, template.title);
            }
            if (isChanged(template, "url")) {
                o.setUrl(template.url);
            }
            if (isChanged(template, "hidden")) {
                o.setHidden(template.hidden);
            }
            if (isChanged(template, "imageUrl")) {
                // Unlike banners, only the uploaded image is stored and no size is read from the
                // file. An I/O failure is logged and leaves the current web image in place.
                File imageFile = new File(template.imageUrl);
                try {
                    WebImageImpl image = WebImageImpl.upload(imageFile.getName(), new FileInputStream(imageFile), edition);
                    o.setWebImage(image);
                } catch (IOException e) {
                    Logga.Crash(e);
                }
            }
        }
    }

    /**
     * Clears cached data keyed by the cup id with the persistent taint once templates are
     * manifested.
     */
    @Override
    protected void doHandleManifestationChange(ProgressListener pl, Set<AdvertiserOffersModelTemplate> manifestedTemplates) {
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }

    @Override
    public void build(SuperModel supermodel) {
        List<AdvertiserOffer> offers = AdvertiserOfferImpl.getOffers(edition);
        for (AdvertiserOffer offer : offers) {
            this.add(new AdvertiserOffersModelTemplate(offer, supermodel));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.model(AdvertisersModel.class));
    }

    /**
     * Linear search using Util.equals, which treats two nulls as equal, so a null offer matches
     * the first template whose offer is still unset; returns null when nothing matches.
     */
    public AdvertiserOffersModelTemplate getTemplate(AdvertiserOffer offer) {
        for (AdvertiserOffersModelTemplate template : this.getCurrent()) {
            if (Util.equals(offer, template.offer)) {
                return template;
            }
        }
        return null;
    }
}
