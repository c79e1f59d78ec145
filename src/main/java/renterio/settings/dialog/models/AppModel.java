/*
 * Holds the single mobile-app settings record of a cup: store names, certificate path and
 * password, camera flag, the iOS build version in review, install counts, per-language tab titles
 * and per-language RSS feed urls. build adds one template made from the cup, which also works when
 * the cup has no app yet. manifest looks the app up by cup, creates it from the four store fields
 * when missing or updates the changed ones, then writes the review version, tab titles, camera
 * flag and feeds. The feeds are stored apart from the app, keyed by cup and language.
 */
package renterio.settings.dialog.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.App;
import modules.common.iface.Language;
import modules.common.impl.AppImpl;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.web.RssFeed;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AppModel extends ObjectTemplateModel<AppModel.AppTemplate>{
    public static class AppTemplate extends ObjectTemplate {
        /**
         * Strings default to empty and maps to empty maps, which is what a cup without an app
         * shows.
         */
        public String androidName = "";
        public String appleName = "";
        public String appleCertFilePath = "";
        public String applePassword = "";
        public String iosBundleVersionInReview = "";
        public boolean camera;
        /**
         * Install counts are only read into the template; manifest never writes them back.
         */
        public int appleInstalls;
        public int androidInstalls;
        public Map<Language, String> rss = new HashMap<Language, String>();
        public Map<Language, String> sponsorTabTitle = new HashMap<Language, String>();
        public Map<Language, String> groupsTabTitle = new HashMap<Language, String>();
        public Map<Language, String> newsTabTitle = new HashMap<Language, String>();
        public Map<Language, String> offersTabTitle = new HashMap<Language, String>();
        public Map<Language, String> mapTabTitle = new HashMap<Language, String>();

        public AppTemplate() {
        }
        /**
         * Builds the template from an existing app, reading the feeds through the app's cup.
         */
        public AppTemplate(App app) {
            this.androidName = app.getAndroidName();
            this.appleName = app.getAppleName();
            this.appleCertFilePath = app.getAppleCertFilePath();
            this.applePassword = app.getApplePassword();
            this.camera = app.isCameraEnabled();
            this.iosBundleVersionInReview = app.getIosBundleVersionInReview();
            
            // Rss urls
            List<RssFeed> feeds = RssFeed.getRssFeeds(app.getCup());
            // A later feed with the same language replaces an earlier one in the map.
            for(RssFeed feed: feeds)
                rss.put(feed.getLanguage(), feed.getUrl());
            
            this.appleInstalls = app.getAppleInstalls();
            this.androidInstalls = app.getAndroidInstalls();

            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            this.sponsorTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppSponsorTabTitle);
            this.groupsTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppGroupsTabTitle);
            this.newsTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppNewsTabTitle);
            this.offersTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppOffersTabTitle);
            this.mapTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppMapTabTitle);   
        }

        /**
         * The constructor build uses; when the cup has no app every app field keeps its default,
         * but the RSS feeds are still loaded because they are read by cup.
         */
        public AppTemplate(Cup cup) {
            App app = AppImpl.byCup(cup);
            if(app != null) {
                this.androidName = app.getAndroidName();
                this.appleName = app.getAppleName();
                this.appleCertFilePath = app.getAppleCertFilePath();
                this.applePassword = app.getApplePassword();
                this.camera = app.isCameraEnabled();
                this.iosBundleVersionInReview = app.getIosBundleVersionInReview();

                this.appleInstalls = app.getAppleInstalls();
                this.androidInstalls = app.getAndroidInstalls();

                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
                this.sponsorTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppSponsorTabTitle);
                this.groupsTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppGroupsTabTitle);
                this.newsTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppNewsTabTitle);
                this.offersTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppOffersTabTitle);
                this.mapTabTitle = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppMapTabTitle);   
            }
            
            // Rss urls
            List<RssFeed> feeds = RssFeed.getRssFeeds(cup);
            for(RssFeed feed: feeds)
                rss.put(feed.getLanguage(), feed.getUrl());
        }
    }
    private Cup cup;
    
    public AppModel(SuperModel superModel) {
        super(superModel, AppTemplate.class, new AppTemplate[0]);
        this.cup = superModel.getCup();
    }

    @Override
    public void manifest(AppTemplate template, AppTemplate original, ObjectProgressListener pl) {
        // The app is looked up again on each manifest rather than kept on the template, so a
        // template built for a cup without an app still reaches the app created here.
        App app = AppImpl.byCup(cup);
        // A new app takes the four store fields in its constructor, so their isChanged checks
        // matter only on update; everything after this block is applied in both cases.
        if(app == null)
            app = EntityFactory.construct(AppImpl.class, cup, template.androidName, template.appleName, template.appleCertFilePath, template.applePassword);
        else {
            if(isChanged(template, "androidName"))
                app.setAndroidName(template.androidName);
            if(isChanged(template, "appleName"))
                app.setAppleName(template.appleName);
            if(isChanged(template, "appleCertFilePath"))
                app.setAppleCertFilePath(template.appleCertFilePath);
            if(isChanged(template, "applePassword"))
                app.setApplePassword(template.applePassword);
        }
        
        if(isChanged(template, "iosBundleVersionInReview"))
            app.setIosBundleVersionInReview(template.iosBundleVersionInReview);
        
        // Each tab title map is written through a fresh description wrapper under its own context,
        // and only when that map changed.
        if(isChanged(template, "sponsorTabTitle")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppSponsorTabTitle, template.sponsorTabTitle);
        }
        if(isChanged(template, "newsTabTitle")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppNewsTabTitle, template.newsTabTitle);
        }
        if(isChanged(template, "groupsTabTitle")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppGroupsTabTitle, template.groupsTabTitle);
        }
        if(isChanged(template, "offersTabTitle")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppOffersTabTitle, template.offersTabTitle);
        }
        if(isChanged(template, "mapTabTitle")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(app);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AppMapTabTitle, template.mapTabTitle);
        }

        if(isChanged(template, "camera"))
            app.setCameraEnabled(template.camera);
        
        // Rss urls
        if(isChanged(template, "rss")) {
            // Only languages present in the map are touched; with two entries, one empty and one
            // holding a url, the first language's feed is removed and the second's is set, null
            // counts as empty, and a language absent from the map keeps its stored feed.
            for(java.util.Map.Entry<Language, String> entry : template.rss.entrySet())
                if(StringUtils.isEmpty(entry.getValue()))
                    RssFeed.removeRssFeed(cup.getId(), entry.getKey().getId());
                else
                    RssFeed.setRssFeed(cup, entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // Exactly one template per cup, so manifest always has a single template to write.
        add(new AppTemplate(cup));
    }

    @Override
    public void register(SuperModel supermodel) {
    }

}
