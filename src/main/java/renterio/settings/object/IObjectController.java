/*
 * Reads and writes a named field across a collection of objects for the settings controls. The
 * FIELD implementation reads the field reflectively and writes through
 * ObjectTemplate.setSingleObjectValue. It writes only when every object holds the same value, and
 * it reports which objects actually changed.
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

public interface IObjectController <S, V> {
	
	public static IObjectController<Object, Object> FIELD = new IObjectController<Object, Object>() {

		@Override
		public <T> T getObjectValue(Collection<? extends Object> object, String fieldName, T defaultValue) {
			// Only the first element is read, and an empty collection yields null without using
			// the default.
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
				// setAccessible lets private fields be read, and any failure is printed to
				// standard error with the class and field name, then rethrown unchecked.
				@SuppressWarnings("null")
				Field field = FieldObject.getFieldByName(object.getClass(), fieldName);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (Exception e) {
				System.err.println("Class is " + object.getClass() + " and field is " + fieldName);
				throw new RuntimeException(e);
			}
		}

		@Override
		public <T, P> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value,
				T defaultValue) {
			Map<P, T> result = new HashMap<>();
			// Returns an empty map unless allowEdit agrees; otherwise it maps each object whose
			// setter reported a change to the new value.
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
		
		private boolean setSingleObjectValue(Object object, String fieldName, Object value, Object defaultValue) {
			// Only ObjectTemplate instances can be written; any other object throws.
			if (object instanceof ObjectTemplate) {
				return ((ObjectTemplate)object).setSingleObjectValue(fieldName, value, defaultValue);
			}
			throw new RuntimeException("Object is not a ObjectTemplate");
		}
		
		@Override
		public <T> boolean allowEdit(Collection<? extends Object> object, String fieldName, T defaultValue) {
			// Needs exactly one distinct value by equals, null included. Values true, true, false
			// reach size two at the third object and return false at once. An empty collection
			// ends at size zero and also returns false.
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
		
	};
		
	<T extends V> T getObjectValue(Collection<? extends S> object, String fieldName, T defaultValue);
	
	<T extends V, P extends S> Map<P, T> setObjectValue(Collection<? extends P> object, String fieldName, T value, T defaultValue);
	
	<T extends V> boolean allowEdit(Collection<? extends S> object, String fieldName, T defaultValue);
}
