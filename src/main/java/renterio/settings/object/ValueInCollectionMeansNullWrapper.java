/*
 * Wraps an IObjectController whose values are collections, translating between a null element in
 * the stored collection and a sentinel element seen by callers. Reads replace a null element with
 * the sentinel and writes replace the sentinel with null; edit checks pass through unchanged. For
 * example, with sentinel X a stored list [a, null, b] reads as [a, X, b], and writing [a, X]
 * stores [a, null].
 */
package renterio.settings.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueInCollectionMeansNullWrapper<S, V extends Collection> implements IObjectController<S, V>
{
	private IObjectController<? super S, ? super V> controller;
	private Object nullValue;
	
	public ValueInCollectionMeansNullWrapper(IObjectController<? super S, ? super V> controller, Object nullValue)
	{
		this.controller = controller;
		this.nullValue = nullValue;
	}

	@Override
	public <T extends V> T getObjectValue(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		T value = controller.getObjectValue(object, fieldName, defaultValue);
		// Only collection values are translated; null or other values are returned untouched.
		if(value!=null && value instanceof Collection)
		{
			return (T)replace((Collection)value, null, nullValue);
		}
		return value;
	}

	@Override
	public <T extends V, P extends S> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value, T defaultValue)
	{
		if(value != null && value instanceof Collection)
		{
			// The sentinel is turned back into null before the inner controller stores the
			// collection.
			return controller.setObjectValue(object, fieldName, (T)replace((Collection)value, nullValue, null), defaultValue);
		}
		return controller.setObjectValue(object, fieldName, value, defaultValue);
	}
	
	/**
	 * Lists and sets are copied before the change, so the caller's collection is never modified;
	 * any other collection type is returned as the same instance unchanged.
	 */
	private static Collection replace(Collection collection, Object source, Object target)
	{
		if(collection instanceof List)
		{
			collection = new ArrayList(((List<?>)collection));
			// Only the first occurrence in a list is replaced.
			int ix = ((List<?>)collection).indexOf(source);
			if(ix>=0)
				((List<Object>)collection).set(ix, target);
		}
		if(collection instanceof Set)
		{
			// Copying into a HashSet drops any ordering the original set kept.
			collection = new HashSet(((Set<?>)collection));
			if(((Set<Object>)collection).remove(source))
				((Set<Object>)collection).add(target);
		}
		return collection;
	}

	@Override
	public <T extends V> boolean allowEdit(Collection<? extends S> object, String fieldName, T defaultValue)
	{
		return controller.allowEdit(object, fieldName, defaultValue);
	}
}
