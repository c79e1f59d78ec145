/*
 * Base class for editable templates whose identity is a random integer id: equals, hashCode and
 * sameAs compare only ids, so a template and its snapshot with the same id count as the same
 * object. equalByValue is the value comparison instead. It combines FieldObject's equality with a
 * recursive comparison of fields annotated with CompareToOriginal. cloneForOriginal makes such a
 * snapshot and re-points each annotated sub-template to the matching original held by the model
 * the annotation names. setSingleObjectValue writes one field by name through reflection and
 * reports whether anything changed. Sorting uses the Weight built from toString.
 */
package renterio.settings.object;

import common.FieldObject;
import common.TransientField;
import common.Util;
import common.sort.Weight;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.CompareToOriginal;
import renterio.settings.dialog.models.SuperModel;

public abstract class ObjectTemplate extends FieldObject implements ITemplate,
		Comparable<ObjectTemplate> {
	/**
	 * Random value from 0 up to Integer.MAX_VALUE - 1; two templates can get the same id, and then
	 * equals treats them as one.
	 */
	@TransientField
	public int id = (int) (Math.random() * Integer.MAX_VALUE);

	/**
	 * Soft-delete flag: the model marks originals removed instead of dropping them from its list.
	 */
	public boolean removed;

	@Override
	public boolean isRemoved() {
		return removed;
	}

	@Override
	public Weight getWeight() {
		return new Weight(toString());
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ObjectTemplate) {
			return id == ((ObjectTemplate) other).id;
		}

		return false;
	}

	public boolean equalByValue(ObjectTemplate other) {
		// Calls FieldObject's equals, not the id-based equals below.
		if (!super.equals(other)) {
			return false;
		}

		if (!equalBySubTemplate(other)) {
			return false;
		}
		return true;
	}

	private boolean equalBySubTemplate(ObjectTemplate other) {
		// The annotated fields are read from other's class, so this must be of a class that
		// declares them.
		List<Field> fields = other.getSubTemplateFields();
		try {
			for (Field f : fields) {
				// A null sub-template on this side throws NullPointerException here.
				ObjectTemplate thisTemplate = (ObjectTemplate) f.get(this);
				ObjectTemplate otherTemplate = (ObjectTemplate) f.get(other);
				if (!thisTemplate.equalByValue(otherTemplate)) {
					return false;
				}
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		return true;
	}

	private List<Field> getSubTemplateFields() {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields only covers the runtime class itself, so annotated fields declared in
		// a superclass are ignored.
		for (Field f : getClass().getDeclaredFields()) {
			if (f.getAnnotation(CompareToOriginal.class) != null) {
				fields.add(f);
			}
		}
		return fields;
	}

	@Override
	public Object clone() {
		try {
			// The runtime class needs an accessible no-argument constructor; any failure is
			// rethrown unchecked.
			return copyTo(getClass().newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ObjectTemplate cloneForOriginal(SuperModel supermodel) {
		try {
			ObjectTemplate template = copyTo(getClass().newInstance());

			for (Field f : getSubTemplateFields()) {
				CompareToOriginal annotation = f
						.getAnnotation(CompareToOriginal.class);
				ObjectTemplate subTemplate = (ObjectTemplate) f.get(template);
				// The annotation's value selects the model in the SuperModel, and the sub-template
				// is replaced by that model's original with the same id, or null if none matches.
				subTemplate = supermodel.model(annotation.value())
						.findOriginalTemplate(subTemplate);
				f.set(template, subTemplate);
			}
			return template;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int compareTo(ObjectTemplate o) {
		return getWeight().compareTo(o.getWeight());
	}

	@Override
	public boolean sameAs(ITemplate template) {
		if (template instanceof ObjectTemplate) {
			ObjectTemplate ot = (ObjectTemplate) template;

			return ot.id == id;
		}

		return false;
	}

	/**
	 * Sets a field to the given value. Checks if the value is actually changed
	 * by using equals-semantics.
	 * 
	 * Collections and maps fields will be cleared and added rather than set.
	 * 
	 * @param fieldName
	 * @param value
	 * @return true if the value changed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean setSingleObjectValue(String fieldName, Object value,
			Object defaultValue) {
		try {
			Field field = getFieldByName(getClass(), fieldName);
			field.setAccessible(true);
			// The branch follows the runtime type of the new value, not the declared type of the
			// field.
			if (value instanceof Collection<?>) {
				Collection v = (Collection<?>) field.get(this);
				if (!Util.equals(v, value)) {
					// A null field takes the given collection itself; otherwise the existing
					// collection is cleared and refilled, so other holders of it see the new
					// contents.
					if (v == null) {
						field.set(this, value);
					} else {
						v.clear();
						v.addAll((Collection<?>) value);
					}
					return true;
				}
			} else if (value instanceof Map<?, ?>) {
				Map v = (Map<?, ?>) field.get(this);
				if (!Util.equals(v, value)) {
					if (v == null) {
						field.set(this, value);
					} else {
						v.clear();
						v.putAll((Map<?, ?>) value);
					}
					return true;
				}
			} else {
				Object currentValue = field.get(this);
				// ObjectUtils.equals treats two nulls as equal, so setting null over null reports
				// no change.
				if (!ObjectUtils.equals(currentValue, value)) {
					field.set(this, value);
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Object> Set<T> getValues(
			Collection<? extends ObjectTemplate> templates, String fieldName) {
		// Duplicates collapse: templates holding 1, 1 and 2 give the set {1, 2}, so the size shows
		// how many distinct values exist.
		Set<T> values = new HashSet<T>();
		for (ObjectTemplate template : templates) {
			values.add((T) template.getValueOfField(fieldName));
		}
		return values;
	}
}
