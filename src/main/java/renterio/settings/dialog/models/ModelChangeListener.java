/*
 * Callbacks for observers of a model: single additions or removals, a batch of changed objects,
 * whole-model changes, and prepare.
 */
package renterio.settings.dialog.models;

import java.util.Collection;

import renterio.settings.ITemplate;

public interface ModelChangeListener<T extends ITemplate> {
	
	public void added(T t);
	public void removed(T t);
	public void changed(Collection<? extends T> t);
	public void modelChanged();
	public void prepare(String string);
	
}
