/*
 * Labels post-tree nodes. A wrapper shows its class name, post id, rank and a manifest marker, for
 * example TeamSubPostWrapper(42) : 3 - Manifest. A revision shows its creation day, anything else
 * shows its toString, and no node gets an image.
 */
package renterio.providers.content.posts;

import java.text.SimpleDateFormat;

import modules.regman.iface.PostRevision;
import modules.regman.wrap.PostWrapper;

import org.eclipse.swt.graphics.Image;

import renterio.providers.label.StandardLabelProvider;

public class PostLabelProvider extends StandardLabelProvider {
	@Override
	public String getText(Object object) {
		if (object instanceof PostWrapper) {
			PostWrapper post = (PostWrapper)object;
			return ""+post.getClass().getSimpleName()+"("+post.getPost().getId()+")"+
					" : "+post.getRank()+
					((post.isManifested())?" - Manifest":"");
		} else if (object instanceof PostRevision) {
			PostRevision rev = (PostRevision)object;
			// The three-letter year pattern still prints the whole year.
			return "Revision "+new SimpleDateFormat("yyy-MM-dd").format(rev.getCreationDate());
		}
		return object.toString();
	}
	@Override
	public Image getImage(Object object) {
		return null;
	}
}
