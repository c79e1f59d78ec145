/*
 * Expands a viewer input into flat lists of query values or entities. An Object array is expanded
 * element by element, and a LocalCategory becomes itself, its stage, its edition and its sub-cup.
 * Example: the input [category, team] gives [category, stage, edition, subCup, team].
 */
package renterio.providers.content;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.LocalCategory;

public class InputManager {
	private Object object;
	public InputManager(Object object) {
		this.object = object;
	}
	public Object[] getValues() {
		// A null object is not an array, so it yields a single null value.
		if (object instanceof Object[]) {
			Object os[] = (Object[]) object;
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < os.length; i++) {
				values.addAll(getValue(os[i]));
			}
			return values.toArray();
		} else {
			return getValue(object).toArray();
		}
	}
	private List<Object> getValue(Object object) {
		List<Object> values = new ArrayList<Object>();
		if (object instanceof LocalCategory) {
			LocalCategory c = (LocalCategory) object;
			values.add(c);
			values.add(c.getStage());
			values.add(c.getEdition());
			values.add(c.getSubCup());
		} else {
			values.add(object);
		}
		return values;
		
	}
	public List<Entity> getEntities() {
		if (object instanceof Object[]) {
			Object os[] = (Object[]) object;
			List<Entity> values = new ArrayList<Entity>();
			for (int i = 0; i < os.length; i++) {
				values.addAll(getEntity(os[i]));
			}
			return values;
		} else {
			return getEntity(object);
		}		
	}
	private List<Entity> getEntity(Object object) {
		List<Entity> values = new ArrayList<Entity>();
		if (object instanceof LocalCategory) {
			LocalCategory c = (LocalCategory) object;
			values.add(c);
			values.add(c.getStage());
			values.add(c.getEdition());
			values.add(c.getSubCup());
		} else if (object instanceof Entity) {
			values.add((Entity) object);
		} else {
			// Non-entities, including null, become a null entry, so the list stays as long as
			// getValues for the same input.
			values.add(null);
		}
		return values;		
	}
	public Object getFirstValue() {
		Object[] values = getValues();
		// Yields the first expanded value, or null when the expansion is empty, which only an
		// empty array input produces.
		if (values.length > 0) {
			return getValues()[0];
		} else {
			return null;
		}
	}
	public Object getObject() {
		return object;
	}
}
