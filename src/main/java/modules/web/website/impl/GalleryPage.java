/*
 * Holds one slice of a gallery's image keys. It gathers the union of their tags through
 * `Gallery.getTags`, which uses the gallery's loaded tags when present, otherwise each image's
 * own.
 */
package modules.web.website.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.web.website.iface.WebFileTag;

public class GalleryPage {
	private Gallery gallery;
	private List<WebImageImpl> images;
	
	public GalleryPage(Gallery gallery, List<WebImageImpl> images) {
		this.images = images;
		this.gallery = gallery;
	}
	
	public List<WebImageImpl> getImages() {
		return images;
	}
	
	public Set<WebFileTag> getAllTags() {
		Set<WebFileTag> tags = new HashSet<WebFileTag>();
		for(WebImageImpl image : images) {
			tags.addAll(gallery.getTags(image));
		}
		return tags;
	}

}
