/*
 * Edits an edition's advertiser push messages in the settings dialog through templates: build
 * wraps every push of the edition in one template, the dialog edits the template fields, and
 * manifest writes changed fields back to the push entity. Each template points at templates of the
 * sibling advertiser, offer and location models, looked up through the supermodel, which is why
 * register ties this model to those three. The link target is held twice: as the offer, location,
 * news item, page and url fields, and as linkTo, which picks the one of them that manifest keeps
 * on the push. After manifestation the cup's persistent cache entries are cleared.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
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
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.AdvertiserPush;
import modules.web.advertisers.impl.AdvertiserPushImpl;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.holders.app.LinkToChoice;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AdvertiserPushesModel extends ObjectTemplateModel<AdvertiserPushesModel.AdvertiserPushesModelTemplate>{
    /**
     * Editable copy of one push; a null push marks a template not yet stored, which manifest turns
     * into a new push entity.
     */
    public static class AdvertiserPushesModelTemplate extends ObjectTemplate {
        @ParentTemplate
        public AdvertisersModel.AdvertisersModelTemplate advertiser;
        public AdvertiserPush push;
        public String url;
        public NewsItem newsItem;
        public MenuItem page;
        public boolean hidden;
        /**
         * Per-language texts; the constructor from a push replaces these empty maps with the maps
         * read from the push's stored descriptions.
         */
        public Map<Language, String> message = new HashMap<Language, String>();
        public Map<Language, String> description = new HashMap<Language, String>();
        public AdvertiserOffersModel.AdvertiserOffersModelTemplate offer;
        public AdvertiserLocationsModel.AdvertiserLocationsModelTemplate location;
        /**
         * Selects which link target manifest keeps; the other targets are cleared on the push
         * whenever they are rewritten.
         */
        public LinkToChoice linkTo;

        public AdvertiserPushesModelTemplate(AdvertiserPush push, SuperModel supermodel) {
            this.push = push;
            // Resolves linked entities to the sibling models' templates so the dialog works with
            // the same template objects; AdvertisersModel.getTemplate returns null when no
            // template matches.
            this.advertiser = supermodel.model(AdvertisersModel.class).getTemplate(push.getAdvertiser());
            this.url = push.getUrl();
            this.hidden = push.isHidden();
            this.offer = supermodel.model(AdvertiserOffersModel.class).getTemplate(push.getOffer());
            this.location = supermodel.model(AdvertiserLocationsModel.class).getTemplate(push.getLocation());
            this.newsItem = push.getNewsItem();
            this.page = push.getPage();

            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(push);
            message = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserPushMessage);
            description = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserPushDescription);
            
            // Derives linkTo from the first target that is set, in the order offer, location, news
            // item, page; a push with both an offer and a news item gets offer, and a push with
            // none of them falls back to url.
            if(this.offer != null)
                linkTo = LinkToChoice.offer;
            else if(location != null)
                linkTo = LinkToChoice.location;
            else if(newsItem != null)
                linkTo = LinkToChoice.news;
            else if(page != null)
                linkTo = LinkToChoice.page;
            else
                linkTo = LinkToChoice.url;
        }
        public AdvertiserPushesModelTemplate() {
        }
        /**
         * Labels the push by its message in the default language of the cup taken from the current
         * context.
         */
        public String toString() {
            return message.get(Context.getContext().getCup().getDefaultLanguage());
        }
    }
    private Cup cup;
    private Edition edition;
    
    public AdvertiserPushesModel(SuperModel superModel) {
        super(superModel, AdvertiserPushesModelTemplate.class, new AdvertiserPushesModelTemplate[0]);
        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    protected void manifest(AdvertiserPushesModelTemplate template, AdvertiserPushesModelTemplate original, ObjectProgressListener pl) {
        // A removed template deletes its push; one that was never stored has nothing to delete.
        if(template.removed) {
            if(template.push != null)
                template.push.remove();
        }
        else {
            // The new entity is stored back on the template so a later manifest of the same
            // template updates it instead of creating another push.
            if(template.push == null)
                template.push = EntityFactory.construct(AdvertiserPushImpl.class, template.advertiser.advertiser);
            AdvertiserPush push = template.push;
            
            if(isChanged(template, "message")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(push);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserPushMessage, template.message);
            }
            
            if(isChanged(template, "description")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(push);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserPushDescription, template.description);
            }
            
            // Each link target is rewritten when it or linkTo changed, and kept only if linkTo
            // selects it; switching linkTo from offer to page sets the push's offer to null and
            // its page to the template's page.
            if(isChanged("offer") || isChanged("linkTo")) {
                if(template.offer != null && template.linkTo == LinkToChoice.offer)
                    push.setAdvertiserOffer(template.offer.offer);
                else
                    push.setAdvertiserOffer(null);
            }

            if(isChanged("location") || isChanged("linkTo")) {
                if(template.location != null && template.linkTo == LinkToChoice.location)
                    push.setLocation(template.location.location);
                else
                    push.setLocation(null);
            }
            
            if(isChanged("newsItem") || isChanged("linkTo")) {
                if(template.newsItem != null && template.linkTo == LinkToChoice.news)
                    push.setNewsItem(template.newsItem);
                else
                    push.setNewsItem(null);
            }
            
            if(isChanged("page") || isChanged("linkTo")) {
                if(template.page != null && template.linkTo == LinkToChoice.page)
                    push.setPage(template.page);
                else
                    push.setPage(null);
            }
            
            // Unlike the other targets, the url is cleared to an empty string rather than null
            // when linkTo selects something else.
            if(isChanged(template, "url") || isChanged("linkTo")) {
                if(template.linkTo == LinkToChoice.url)
                    push.setUrl(template.url);
                else
                    push.setUrl("");
            }

            if(isChanged(template, "hidden")) {
                push.setHidden(template.hidden);
            }
        }
    }

    /**
     * Clears, by broadcast, the cache entries keyed by the cup's id with the persistent taint; the
     * set of manifested templates is not consulted.
     */
    @Override
    protected void doHandleManifestationChange(ProgressListener pl, Set<AdvertiserPushesModel.AdvertiserPushesModelTemplate> manifestedTemplates) {
        // Clear cache
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }

    @Override
    public void build(SuperModel supermodel) {
        // If AdvertisersModel holds no templates yet, its getTemplate finds nothing and each new
        // template's advertiser stays null.
        List<AdvertiserPush> pushes = AdvertiserPushImpl.getPushes(edition);
        for (AdvertiserPush push : pushes) {
            add(new AdvertiserPushesModelTemplate(push, supermodel));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registers this model with each of the three models whose templates its own templates
        // reference.
        supermodel.register(this, supermodel.model(AdvertisersModel.class));
        supermodel.register(this, supermodel.model(AdvertiserOffersModel.class));
        supermodel.register(this, supermodel.model(AdvertiserLocationsModel.class));
    }

}
