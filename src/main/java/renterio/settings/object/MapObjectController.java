/*
 * Edits one entry of a map-valued field, shared across several objects, instead of the whole
 * field. Reading takes the map from the field by reflection and returns the entry under the fixed
 * key. Writing copies the map, puts the new entry and hands the copy to
 * ObjectTemplate.setSingleObjectValue. As with the plain field controller, writes happen only when
 * all objects agree on the entry's current value.
 */
package renterio.settings.object;

import common.FieldObject;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapObjectController <S, V> implements IObjectController<S, V> {
	/**
	 * The map key this controller reads and writes in every object's field.
	 */
	private Object key;
	
	public MapObjectController(Object key) {
		this.key = key;
	};
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends V> T getObjectValue(Collection<? extends S> object, String fieldName, T defaultValue) {
		// Reads only the first object; an empty collection gives null, and a map without the key
		// also gives null.
		Iterator<? extends Object> iterator = object.iterator();
		if (iterator.hasNext()) {
			return getSingleObjectValue(iterator.next(), fieldName, defaultValue);
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getSingleObjectValue(Object object, String fieldName, T defaultValue) {
		try {
			@SuppressWarnings("null")
			Field field = FieldObject.getFieldByName(object.getClass(), fieldName);
			field.setAccessible(true);
			// The field must hold a Map, or the cast failure is logged and rethrown unchecked.
			Map<?, ?> map = (Map<?,?>)field.get(object);
			return (T) map.get(key);
		} catch (Exception e) {
			System.err.println("Class is " + object.getClass() + " and field is " + fieldName);
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends V, P extends S> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value,
			T defaultValue) {
		Map<P, T> result = new HashMap<>();
		if (allowEdit(object, fieldName, defaultValue)) {
			for (P o : object) {
				boolean changed = setSingleObjectValue(o, fieldName, value, defaultValue);
				if (changed) {
					result.put(o, value);
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private boolean setSingleObjectValue(Object object, String fieldName, Object value, Object defaultValue) {
		if (object instanceof ObjectTemplate) {
			try {
				@SuppressWarnings("null")
				Field field = FieldObject.getFieldByName(object.getClass(), fieldName);
				field.setAccessible(true);
				// The field must actually be a HashMap. The copy keeps the template's own map
				// unchanged until its setter decides. For example, {A=1} with key B and value 2
				// passes {A=1, B=2}, while the field still holds {A=1}.
				HashMap<Object, Object> map = (HashMap<Object, Object>)field.get(object);
				//do not change original map
				map = (HashMap<Object, Object>) map.clone();
				map.put(key, value);
				return ((ObjectTemplate)object).setSingleObjectValue(fieldName, map, defaultValue);
			} catch (Exception e) {
				System.err.println("Class is " + object.getClass() + " and field is " + fieldName);
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("Object is not a ObjectTemplate");
	}
	
	@Override
	public <T extends V> boolean allowEdit(Collection<? extends S> object, String fieldName, T defaultValue) {
		// Compares only the entries under key. An empty collection returns false, and objects all
		// missing the key share the value null and return true.
		Set<T> values = new HashSet<>();
		for (Object o : object) {
			// trying to find a different value. otherwise don't allow
			// editing
			T value = getSingleObjectValue(o, fieldName, defaultValue);
			values.add(value);
			if (values.size() > 1) {
				return false;
			}
		}
		return values.size() == 1;
	}
	
}
