/*
 * Builds the REST view of a website's carousel images, one object per image. The list helper
 * numbers them 0 to n-1 in source order, and that index fills the path template; the index-only
 * constructor leaves both URLs null.
 */
package modules.web.core.rest.model.website;

import java.util.ArrayList;
import java.util.List;

import modules.web.core.rest.providers.ExternalPath;
import modules.web.website.iface.WebSite;

@ExternalPath("website/carousel/{index}")
public class ExternalCarouselImage {
    public int index;
    public String imageUrl;
    public String linkUrl;
    @ExternalPath
    public String url;
    @ExternalPath("imageUpload")
    public String imageUploadUrl;


    public static List<ExternalCarouselImage> list(List<WebSite.CarouselImage> list) {
        List<ExternalCarouselImage> l = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            l.add(new ExternalCarouselImage(i, list.get(i)));
        return l;
    }

    public ExternalCarouselImage(int i, WebSite.CarouselImage c) {
        index = i;
        // An image with no file gets a fixed placeholder image URL instead of null.
        imageUrl = c.image == null ? "http://placehold.it/100x70&text=..." : c.image.getWebPath().getUrl();
        linkUrl = c.linkUrl;
    }

    public ExternalCarouselImage(int i) {
        index = i;
        imageUrl = null;
        linkUrl = null;
    }
}
