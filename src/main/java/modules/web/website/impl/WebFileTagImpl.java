/*
 * Links a stored file to one context entity by id, optionally with that entity's class, and
 * resolves both through lookup factories on demand. Tags are read from a data set row or built
 * directly. Equality and hashing use only the context id, so in a hash set two tags for the same
 * context but different files count as one.
 */
package modules.web.website.impl;

import db.DataSet;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebFileTag;

public class WebFileTagImpl implements WebFileTag {
	private int contextId;
	private Class< ? extends EntityImpl> contextClass;
	private int imageId;

	public WebFileTagImpl(DataSet ds) {
		contextId = ds.getInt("contextId");
		imageId = ds.getInt("imageId");
		contextClass = EntityFactory.fetchClass(ds.getInt("contextClass"));
	}

	/**
	 * The first argument is the file id and is stored as imageId.
	 */
	public WebFileTagImpl(int fileId, int contextId, Class< ? extends EntityImpl> contextClass) {
		this.contextId = contextId;
		this.imageId = fileId;
		this.contextClass = contextClass;
	}

	@Override
	public <T extends Entity> T getContext() {
		// Without a stored class, the entity is looked up by its id alone.
		if (contextClass == null) {
			return (T) EntityFactory.get(contextId);
		}
		return (T) EntityFactory.get(contextId, contextClass);
	}

	@Override
	public int getContextId() {
		return contextId;
	}

	@Override
	public WebFile getImage() {
		return WebImageImpl.getImageById(imageId);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WebFileTagImpl) {
			return ((WebFileTagImpl) obj).contextId == this.contextId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.contextId;
	}

	@Override
	public boolean hasContext(Entity context) {
		// Only ids are compared, so an entity of another class with the same id also matches.
		return context.getId() == contextId;
	}

	@Override
	public boolean hasContextClass(Class< ? extends Entity> tagClass) {
		if (contextClass != null) {
			return tagClass.isAssignableFrom(contextClass);
		}
		// With no stored class, the context entity is loaded on each call to test its runtime
		// type.
		return tagClass.isInstance(getContext());
	}

}
