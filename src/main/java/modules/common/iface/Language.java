/*
 * Declares a language with a code, name, Locale and Nation. translate returns a Translation for a
 * message, and addString takes a key and a value.
 */
package modules.common.iface;

import common.Translation;
import common.name.Name;

import java.util.Locale;

public interface Language extends Entity {
	
	public String getCode();

	public Name getName();
	
	public void setCode(String code);

	public void setName(String name);
	
	public Translation translate(String message);
	public void addString(String key, String value);

	public Locale getLocale();

	public Nation getNation();

	public String getNameString();
}
