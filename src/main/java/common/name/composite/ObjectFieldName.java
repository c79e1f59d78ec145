package common.name.composite;

import common.FieldObject;
import common.name.Name;

import java.util.Iterator;

/**
 * A Name that takes a Field-Annotated object and uses its fields as a source for
 * the get(key)-method of the Name.
 */
public class ObjectFieldName extends Name {

	private FieldObject object;
	
	public ObjectFieldName(FieldObject object) {
		this.object = object;
	}
	
	@Override
	public Iterator<String> iterator() {
		return null;
	}
	
	@Override
	public String get(String key) {
		Object value = object.getValueOfField(key);
		if(value==null) {
			return null;
		}
		// A non-null field value is converted to a string, e.g. the Integer 5 becomes "5".
		return value+"";
	}
	

}
