/*
 * Tree content provider over a FilterCollection supplied as the viewer input. The roots are the
 * ungrouped filters followed by the group keys, a key's children are its filters, and labels come
 * from the collection's names. inputChanged stores the collection, so every other method depends
 * on the input being set first.
 */
package renterio.regman.manager.filters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.filter.MultiFilter;
import renterio.providers.label.StandardLabelProvider;

public class FilterProvider implements ITreeContentProvider {
	private FilterCollection filters;

	@Override
	public Object[] getChildren(Object object) {
		// Only keys have children, so the element is cast to String, and the call adds an empty
		// group for an unknown key.
		return filters.getFilters((String)object).toArray();
	}

	@Override
	public Object getParent(Object object) {
		if (object instanceof String)
			return filters;
		
		// Ungrouped filters give a null key here and so report the collection itself as their
		// parent, like group keys do.
		String key = filters.getKey((MultiFilter<?>)object);
		if (key == null)
			return filters;
		return key;
	}

	@Override
	public boolean hasChildren(Object object) {
		if (object instanceof PostWrapperFilter<?>)
			return false;
		// Uses containsKey rather than getFilters, so this check never creates a group.
		return filters.containsKey(object);
	}

	@Override
	public Object[] getElements(Object object) {
		List<Object> elements = new ArrayList<Object>();
		elements.addAll(filters.getSimpleFilters());
		elements.addAll(filters.getCompositeKeys());
		return elements.toArray();
	}

	@Override
	public void dispose() {}

	@Override
    public void inputChanged(Viewer viewer, Object arg1, Object input) {
		this.filters = (FilterCollection)input;
	}
	
	public IBaseLabelProvider getLabelProvider() {
		return new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				// A null element shows as "...", and keys show as their own text.
				if (object == null)
					return "...";
				if (object instanceof String)
					return (String)object;
				return filters.getName((MultiFilter<?>)object);
			}
		};
	}
}
