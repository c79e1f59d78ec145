/*
 * Declares what a settings model over templates of type S offers. That covers creating, adding,
 * removing and reordering templates, and checks on whether edit, add or remove is allowed. It also
 * covers change tracking per template and per field, listeners, building and registering against a
 * SuperModel, and manifesting changes with progress reporting.
 */
package renterio.settings.object;

import common.ProgressListener;

import java.util.Collection;
import java.util.List;

import renterio.settings.ITemplate;
import renterio.settings.dialog.models.ModelChangeListener;
import renterio.settings.dialog.models.SuperModel;

public interface IModel<S extends ITemplate> {
	
	S create();
	
	<T extends ITemplate> T create(Class<T> tclass);
	
	
	void removeObject(S template);
	
	boolean allowEdit(S template);
	
	boolean allowRemove(S template);
	
	boolean allowAdd(ITemplate template);

	boolean isEnabled(S template, String fieldName);
	
	boolean add(S template);
	
	boolean addAll(Collection<? extends S> templates);
	
	void addNew(S template);
	
	void moveUp(S object);
	
	void moveDown(S object);
	
	void reRank(ITemplate temp);
	
	boolean isChanged();
	
	boolean hasAdded();
	
	boolean hasRemoved();
	
	void manifest(ProgressListener progressListener);
	
	public void manifestInDialog(S singleTemplate);
	
	boolean canManifest();
	
	/**
	 * In the extended template model, register subscribes to a parent model's events and build
	 * fills this model from the parent's current templates.
	 */
	void build(SuperModel superModel);

	void register(SuperModel superModel);
	
	List<S> getCurrent();
	
	List<S> getCurrent(boolean included);
	
	S getOnlyTemplate();

	void handleSingleChange(S template);

	void handleChange(Collection<? extends S> objects);
	
	void handleModelChange();

	void addListener(ModelChangeListener<? super S> l);
	
	void removeListener(ModelChangeListener<? super S> l);
	
	boolean isChanged(S template, String fieldName);
	
	boolean isChanged(String fieldName);
	
	boolean isChanged (S template);
	
	boolean isValidTemplateType(ITemplate foundation);
	
	Class<? extends ITemplate> getTemplateClass();
	
	boolean allTemplatesEquals(String fieldName);
	
	boolean hasField(String fieldName);
	
	String getTemplateDescription();
	
	void setRedraw(boolean redraw);

	boolean getRedraw();
}
