/*
 * Contract for controls bound to a post template and manager, refreshed on demand and reporting
 * their disposal.
 */
package renterio.providers.content.posts;

import org.eclipse.swt.events.DisposeListener;

public interface PostValueControl {
	void setPost(PostValueManager.PostTemplate post);
	void setManager(PostValueManager manager);
	void refresh();
	void refresh(boolean force);
	void addControlDisposeListener(DisposeListener listener);
}
