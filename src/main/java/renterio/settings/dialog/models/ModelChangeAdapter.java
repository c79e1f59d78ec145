/*
 * No-op implementation of every ModelChangeListener callback, so a listener can extend it and
 * override only the events it handles.
 */
package renterio.settings.dialog.models;

import java.util.Collection;

import renterio.settings.ITemplate;

public class ModelChangeAdapter<T extends ITemplate> implements ModelChangeListener<T> {

	@Override
	public void added(T object) { }

	@Override
	public void removed(T object) { }

	@Override
	public void changed(Collection<? extends T> objects) { }

	@Override
	public void modelChanged() { }

	@Override
	public void prepare(String string) { }

}
