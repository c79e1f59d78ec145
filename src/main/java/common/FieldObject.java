/*
 * Gives objects reflection-based equality, hashing, copying, diffing and printing over every field
 * declared on their class and its superclasses, as gathered by getAllFields. equals and hashCode
 * skip fields marked TransientField and compare arrays by content, so the two agree; copyTo,
 * getDiffFields and toString do not skip those fields.
 */
package common;

import common.log.Logga;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * An object that activates reflection for its class members.
 *
 */
public class FieldObject {



	/**
	 *
	 * @param fieldName
	 * @return the value of the field with a specified name in the current object
	 */
	public Object getValueOfField(String fieldName) {
		// Looks only at fields declared on the runtime class itself, so an inherited field name
		// returns null, just like an unknown one.
		try {
			Field field = this.getClass().getDeclaredField(fieldName);
			if (field == null) {
				return null;
			}
			field.setAccessible(true);
			return field.get(this);
		} catch (NoSuchFieldException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		List<Field> fields = getAllFields(getClass());
		int code = 0;
		// Sums per-field terms, so field order does not matter: each non-null field adds its
		// name's hash XOR its value's hash, with arrays hashed by content.
		for(Field f : fields) {
			f.setAccessible(true);
			if(f.getAnnotation(TransientField.class) != null) continue;
			Object object = null;
			try {
				object = f.get(this);
			} catch (IllegalArgumentException e) {
				Logga.Crash(e);
			} catch (IllegalAccessException e) {
				Logga.Crash(e);
			}
			if(object != null) {
				int hash = object.hashCode();
				if(object.getClass().isArray()) hash = ArrayUtils.hashCode(object);
				code += f.getName().hashCode() ^ hash;
			}
		}
		return code;
	}

	public boolean fieldEquals(FieldObject other, String fieldName) {
		try {
			Field field = getFieldByName(other.getClass(), fieldName);
			return fieldEquals(other, field);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean fieldEquals(FieldObject other, Field field) {
		try {
			// With no field to compare, equality falls back to both objects having the same class.
			if (field == null) {
				if (getClass().equals(other.getClass())) {
					return true;
				} else
					return false;
			}
			field.setAccessible(true);
			// Any failure, such as this object lacking a field of other's class, is rethrown
			// wrapped in RuntimeException.
			return ObjectUtils.equals(field.get(this), field.get(other));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T copyTo(T target) {
		// Only an exact class match is accepted; a subclass or superclass target throws
		// IllegalArgumentException.
		if (target.getClass().equals(this.getClass())) {
			try {
				List<Field> fields = getAllFields(this.getClass());
				for (Field f : fields) {
					f.setAccessible(true);
					Object value = f.get(this);
					// Lists, Maps, Sets and StageSpecificValues get fresh top-level containers,
					// becoming ArrayList, HashMap or HashSet, but share their elements; other
					// values, arrays included, are assigned by reference.
					if(value != null) {
						if(value instanceof List) {
							value = new ArrayList<Object>((List<Object>) value);
						}
						if(value instanceof Map) {
							value = new HashMap<Object, Object>((Map<Object, Object>) value);
						}
						if(value instanceof Set) {
							value = new HashSet<Object>((Set<Object>) value);
						}
						if(value instanceof StageSpecificValues) {
							value = new StageSpecificValues<Object>((StageSpecificValues<Object>) value);
						}
					}
					f.set(target, value);
				}
				return target;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else
			throw new IllegalArgumentException();
	}

	/**
	 *
	 * @param c
	 * @param fieldName
	 * @return the field with a specified name in the specified class c and his superclasses
	 */
	public static Field getFieldByName(Class<?> c, String fieldName) {
		// Returns the first match, searching the object's own class before its superclasses.
		List<Field> fields = getAllFields(c);
		for(Field f : fields) {
			if(f.getName().equals(fieldName)) {
				f.setAccessible(true);
				return f;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if(other != null && getClass().equals(other.getClass())) {
			List<Field> fields = getAllFields(other.getClass());
			for(Field f : fields) {
				if(f.getAnnotation(TransientField.class) != null) continue;
				f.setAccessible(true);
				try {
					Object adam = f.get(other);
					Object eve = f.get(this);
					// Arrays are compared element by element; other values go through
					// ObjectUtils.equals, where two nulls are equal.
					if(adam != null && eve != null && adam.getClass().isArray() && eve.getClass().isArray()) {
						if(ArrayUtils.isEquals(adam, eve) == false) {
							return false;
						} else {
							continue;
						}
					}
					if(ObjectUtils.equals(adam, eve) == false) {
						return false;
					} else {
						continue;
					}
				} catch (IllegalArgumentException e) {
					Logga.Crash(e);
				} catch (IllegalAccessException e) {
					Logga.Crash(e);
				}
				// Reached only when reading the field failed, which makes the objects unequal.
				return false;
			}
			return true;
		}
		return false;
	}

	private static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>(Arrays.asList(type.getDeclaredFields()));
		Class<?> c = type;
		while((c = c.getSuperclass()) != null) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	public Collection<Field> getDiffFields(FieldObject other) {
		Collection<Field> diffs = new HashSet<Field>();
		try {
			for(Field f : getAllFields(getClass())) {
				f.setAccessible(true);
				// A null other marks every field as different; TransientField is ignored here and
				// arrays compare by reference.
				if(other == null || ObjectUtils.equals(f.get(this), f.get(other)) == false) {
					diffs.add(f);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return diffs;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass());
		sb.append('\n');
		// Values come from getValueOfField, which sees only the runtime class's own fields, so
		// inherited fields print as null.
		for(Field f : getAllFields(getClass())){
			sb.append(f.getName());
			sb.append(": ");
			sb.append(getValueOfField(f.getName()));
			sb.append('\n');
		}
		return sb.toString();
	}
}
