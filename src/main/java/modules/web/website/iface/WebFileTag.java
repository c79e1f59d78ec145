/*
 * Declares a link from a web file to a context entity, with checks for a given entity or entity
 * class. Unlike the other types here, it does not extend Entity.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;

@SuppressWarnings("unused")
public interface WebFileTag {
	WebFile getImage();
	<T extends Entity> T getContext();
	int getContextId();
	boolean hasContext(Entity context);
	boolean hasContextClass(Class<? extends Entity> contextClass);
}
