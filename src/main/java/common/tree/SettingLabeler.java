/*
 * Labels Setting objects with the text from their get method; any other object leaves the element
 * untouched and yields null as a string.
 */
package common.tree;

import modules.common.iface.Setting;

import org.w3c.dom.Element;

public class SettingLabeler extends Labeler {
	
	@Override
	public void _label(Object o, Element e) {
		if(o instanceof Setting) {
			e.setTextContent(((Setting)o).get());
		}
	}

	@Override
	public String _label(Object o) {
		if(o instanceof Setting) {
			return ((Setting)o).get();
		}
		
		return null;
	}

	@Override
	public boolean _canLabel(Object o) {
		return o instanceof Setting;
	}
	
}
