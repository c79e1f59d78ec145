/*
 * Declares an entity that pairs a Facebook album identifier with a cup edition.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;

@SuppressWarnings("unused")
public interface FacebookAlbum extends Entity {
	String getUid();
	
	String getFacebookAlbumId();
	
	Edition getEdition();
}
