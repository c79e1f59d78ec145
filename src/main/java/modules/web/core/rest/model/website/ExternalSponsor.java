/*
 * Maps specific sponsors into REST objects, one per sponsor, through Util.convertList with a
 * converter that has no state. The constructor copies the id, link, image, type, placement, custom
 * type and rank straight across.
 */
package modules.web.core.rest.model.website;

import common.Util;

import java.util.List;

import modules.common.impl.SpecificSponsor;
import modules.common.impl.SponsorImpl;
import modules.web.core.rest.providers.ExternalPath;

@ExternalPath("website/sponsors/{id}")
public class ExternalSponsor {
    public int id;
    public String name;
    public String link;
    public String imageUrl;
    public SponsorImpl.SponsorType type;
    public SponsorImpl.SponsorPlacement placement;
    public String customSponsorType;
    public int rank;
    @ExternalPath
    public String url;
    @ExternalPath("imageUpload")
    public String imageUploadUrl;

    /**
     * Has no state, so each list call can use a fresh instance.
     */
    public static class ExternalSponsorConverter implements Util.Converter<SpecificSponsor, ExternalSponsor> {
        @Override
        public ExternalSponsor convert(SpecificSponsor specificSponsor) {
            return new ExternalSponsor(specificSponsor);
        }
    }

    public static List<ExternalSponsor> list(List<SpecificSponsor> list) {
        return Util.convertList(list, new ExternalSponsorConverter());
    }

    public ExternalSponsor(SpecificSponsor s) {
        id = s.getId();
        // The display name is the "name" entry of the sponsor's name object.
        name = s.getName().get("name");
        link = s.getLink();
        imageUrl = s.getImageURL();
        type = s.getType();
        placement = s.getPlacement();
        customSponsorType = s.getCustomSponsorType();
        rank = s.getRank();
    }

}
