/*
 * Keeps editable copies of advertiser banners for the current edition and writes them back to the
 * stored banner entities. build creates one template per banner and links it to the advertiser's
 * template from AdvertisersModel, which register declares as this model's dependency. manifest
 * applies each template: it either removes the entity, or creates it under the advertiser and
 * copies only the fields that isChanged reports. After manifestation the persistent cache for the
 * cup is cleared.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.log.Logga;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.AdvertiserBanner;
import modules.web.advertisers.impl.AdvertiserBannerImpl;
import modules.web.website.impl.WebImageImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AdvertiserBannersModel extends ObjectTemplateModel<AdvertiserBannersModel.AdvertiserBannersModelTemplate> {

    private Cup cup;
    private Edition edition;

    public static class AdvertiserBannersModelTemplate extends ObjectTemplate {
        @ParentTemplate
        public AdvertisersModel.AdvertisersModelTemplate advertiser;
        public AdvertiserBanner banner;
        public String imageUrl;
        public String url;
        public boolean hidden;
        public List<AdvertiserBannerImpl.BannerPlacement> placements;

        /**
         * imageUrl is left null when the banner has no web image.
         */
        public AdvertiserBannersModelTemplate(AdvertiserBanner banner, SuperModel supermodel) {
            this.banner = banner;
            this.advertiser = supermodel.model(AdvertisersModel.class).getTemplate(banner.getAdvertiser());
            this.url = banner.getUrl();
            this.hidden = banner.getHidden();
            this.placements = banner.getPlacements();
            if (banner.getWebImage() != null) {
                this.imageUrl = banner.getWebImage().getFilename();
            }
        }

        /**
         * Used for banners created in the dialog: banner stays null until manifest constructs it,
         * and placements start empty rather than null.
         */
        public AdvertiserBannersModelTemplate() {
            this.placements = new ArrayList<>();
        }

        @Override
        public String toString() {
            return this.url;
        }
    }

    public AdvertiserBannersModel(SuperModel superModel) {
        super(superModel, AdvertiserBannersModelTemplate.class, new AdvertiserBannersModelTemplate[0]);

        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    /**
     * A removed template that was never saved has no entity, so nothing is done for it. The field
     * names passed to isChanged must match the template's field names.
     */
    @Override
    protected void manifest(AdvertiserBannersModelTemplate template, AdvertiserBannersModelTemplate original, ObjectProgressListener pl) {
        if (template.removed) {
            if (template.banner != null) {
                template.banner.remove();
            }
        } else {
            if (template.banner != null) {
                // Already exists.
            } else {
                // The new banner is built under the advertiser entity held by the parent template,
                // so that advertiser must exist by then.
                template.banner = EntityFactory.construct(AdvertiserBannerImpl.class, template.advertiser.advertiser);
            }
            AdvertiserBanner b = template.banner;
            if (isChanged(template, "url")) {
                b.setUrl(template.url);
            }
            if (isChanged(template, "placements")) {
                b.setPlacements(template.placements);
            }
            if (isChanged(template, "hidden")) {
                b.setHidden(template.hidden);
            }
            if (isChanged(template, "imageUrl")) {
                // The local file is uploaded under its own file name and also read with ImageIO to
                // take the banner height. ImageIO.read returns null for an unreadable format, in
                // which case the height is left as it was.
                File imageFile = new File(template.imageUrl);
                try {
                    WebImageImpl image = WebImageImpl.upload(imageFile.getName(), new FileInputStream(imageFile), edition);
                    BufferedImage local = ImageIO.read(imageFile);
                    if (local != null) {
                        b.setHeight(local.getHeight());
                    }
                    b.setWebImage(image);
                } catch (IOException e) {
                    Logga.Crash(e);
                }
            }
        }
    }

    /**
     * Runs after templates are manifested and clears cached data keyed by the cup id with the
     * persistent taint.
     */
    @Override
    protected void doHandleManifestationChange(ProgressListener pl, Set<AdvertiserBannersModelTemplate> manifestedTemplates) {
        CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.persistant));
    }

    @Override
    public void build(SuperModel supermodel) {
        List<AdvertiserBanner> banners = AdvertiserBannerImpl.getBanners(edition);
        for (AdvertiserBanner banner : banners) {
            this.add(new AdvertiserBannersModelTemplate(banner, supermodel));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.model(AdvertisersModel.class));
    }
}
