/*
 * A template that extends an ObjectTemplate: it keeps its parent, matches parents by id, and
 * clones itself by rebuilding through its constructor that takes the parent.
 */
package renterio.settings.object;

import renterio.settings.dialog.models.SuperModel;

public abstract class ExtendedObjectTemplate<P extends ObjectTemplate> extends ObjectTemplate {
	
	public final P parentTemplate;
	
	public ExtendedObjectTemplate(P parentTemplate) {
		this.parentTemplate = parentTemplate;
	}
	
	public boolean isExtensionOf(P parentTemplate) {
		return this.parentTemplate.id == parentTemplate.id;
	}
	
	public abstract void init(P parent, SuperModel model);
	
	@Override
	public Object clone() {
		try {
			// Reflection needs a public constructor that takes the parent's exact class; any
			// failure is rethrown as RuntimeException.
			return copyTo(getClass().getConstructor(parentTemplate.getClass()).newInstance(parentTemplate));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
