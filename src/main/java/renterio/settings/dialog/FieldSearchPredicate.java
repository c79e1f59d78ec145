/*
 * FieldSearchPredicate matches an ObjectTemplate when the values of the listed fields,
 * concatenated and lower-cased, fully match the compiled regular expression. Any other ITemplate
 * always matches.
 */
package renterio.settings.dialog;

import common.Util;
import common.log.Logga;

import java.lang.reflect.Field;

import renterio.settings.ITemplate;
import renterio.settings.object.ObjectTemplate;

public class FieldSearchPredicate implements SearchPredicate {
	private String[] fields;
	
	public FieldSearchPredicate(String[] fields) {
		this.fields = fields;
	}
	
	@Override
	public boolean matches(ITemplate template, String original, String compiled) {
		if(template instanceof ObjectTemplate) {
			StringBuilder builder = new StringBuilder();
			for(String field : fields) {
				// A name such as "owner.name" reads "owner" from the template, then reads "name"
				// by reflection on that value's runtime class. Only the first dot splits the name.
				// A null first value adds nothing.
				if(field.contains(".")) {
					int index = field.indexOf('.');
					Object value = ((ObjectTemplate)template).getValueOfField(field.substring(0, index));
					if(value != null) {
						Field f = ObjectTemplate.getFieldByName(value.getClass(), field.substring(index + 1));
						f.setAccessible(true);
						try {
							builder.append(Util.coalesce(f.get(value), ""));
						} catch (IllegalArgumentException e) {
							Logga.Crash(e);
						} catch (IllegalAccessException e) {
							Logga.Crash(e);
						}
					}
				} else {
					builder.append(Util.coalesce(((ObjectTemplate)template).getValueOfField(field), ""));
				}
			}
			// String.matches needs the whole concatenation to match, so the compiled pattern has
			// to allow surrounding text to match a substring.
			return builder.toString().toLowerCase().matches(compiled);
		}
		return true;
	}
}
