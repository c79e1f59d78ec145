/*
 * Formats entities, or wrappers around them, by their Nameable name in a given format, first
 * expanding that format through the current edition's cup formats when a SelectionHandler with an
 * edition is set.
 */
package renterio.providers.label;

import common.EntityWrapper;
import common.name.Nameable;

import modules.common.iface.Entity;

import renterio.SelectionHandler;

public class SyncNameableLabelProvider extends StandardLabelProvider {

	private String format;
	private SelectionHandler sh;
	
	public SyncNameableLabelProvider(String format, SelectionHandler sh) {
		this.format = format;
		this.sh = sh;
	}

	
	public SyncNameableLabelProvider(String format) {
		this(format, null);
	}

	public String getText(Object object) {
		if (object instanceof EntityWrapper || object instanceof Entity) {
			Entity e = getEntity(object);
			return new Nameable(e).getName().format(format(format));
		} else {
			// Non-entities fall back to string concatenation, so null is shown as "null".
			return "" + object;
		}
	}
	
	private final Entity getEntity(Object object) {
		// An object that is both Entity and EntityWrapper is used as the Entity itself, not
		// unwrapped.
		if (object instanceof EntityWrapper && !(object instanceof Entity)) {
			return ((EntityWrapper) object).getEntity();
		}
		return (Entity) object;
	}
	
	private String format(String format) {
		if (sh != null && sh.getEdition() != null) {
			format = sh.getEdition().getCup().getFormats().format(format);
		}
		return format;
	}
}
