/*
 * Groups filters into ordered sets under string keys, with the null key holding ungrouped filters
 * and other keys naming groups. It also keeps a display name for each filter. Both maps are
 * LinkedHashMaps, so iteration follows insertion order, and both are transient, so serialization
 * does not write them. convertElement is an unchecked cast that subclasses can override to adapt
 * elements before filtering.
 */
package renterio.regman.manager.filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renterio.filter.MultiFilter;

public class FilterCollection<T, F extends MultiFilter<? extends T>> implements Serializable {
	private static final long serialVersionUID = 6881766618223915485L;

	private transient Map<String, Set<F>> filters = new LinkedHashMap<>();
	private transient Map<F, String> names = new LinkedHashMap<>();
	
	@SuppressWarnings("unchecked")
	public T convertElement(Object element) {
		return (T) element;
	}
	
	/**
	 * Creates and stores an empty set on first access, so even a read registers the key, and
	 * containsKey and getCompositeKeys report it afterwards.
	 */
	public Set<F> getFilters(String key) {
		if (!filters.containsKey(key))
			filters.put(key, new LinkedHashSet<F>());
		return filters.get(key);
		
	}

	public void add(F filter) {
		add(filter, null, filter.toString());
	}

	public void add(F filter, String key) {
		add(filter, key, filter.toString());
	}

	public void add(F filter, String key, String name) {
		filter.toString();
		Set<F> set = getFilters(key);
		set.add(filter);
		names.put(filter, name);
	}

	public List<F> getSimpleFilters() {
		return new ArrayList<F>(getFilters(null));
	}

	public List<String> getCompositeKeys() {
		List<String> keys = new ArrayList<String>();
		keys.addAll(filters.keySet());
		// Drops the null key so that only named group keys are returned.
		keys.remove(null);
		return keys;
	}

	/**
	 * Returns the first key, in insertion order, whose set holds the filter, which is null both
	 * for ungrouped filters and for unknown ones.
	 */
	public String getKey(F filter) {
		for (String key : filters.keySet())
			if (filters.get(key).contains(filter))
				return key;
		return null;
	}

	public String getName(F filter) {
		return names.get(filter);
	}

	public boolean containsKey(Object key) {
		return filters.containsKey(key);
	}

	/**
	 * Copies the other collection's filters under their original keys, skipping any whose display
	 * name already exists here. If both collections have a filter named Betalda, only this
	 * collection's filter is kept.
	 */
	public void addAll(FilterCollection<T, F> filters) {
		for (String key : filters.filters.keySet())
			for (F filter : filters.filters.get(key))
				if (!names.values().contains(filters.names.get(filter)))
					add(filter, key, filters.names.get(filter));
	}
}
