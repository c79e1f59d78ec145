/*
 * Renders String and Text objects in the request's language, read once at construction. Strings
 * starting with "_" are translated by passing the rest to Name.translate, so "_Save" becomes the
 * translation of "Save"; other strings pass through unchanged, and Text values are resolved with
 * get(lang).
 */
package common.tree;

import common.name.Name;

import java.util.regex.Pattern;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.web.core.WebRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TextLabeler extends Labeler {

	private Language lang;
	private WebRequest wr;

	private static Pattern linkPattern = Pattern.compile("\\[\\[(\\d+),([^\\]]*)\\]\\]");
	
	public TextLabeler(WebRequest webRequest) {
		this.lang = webRequest.getLanguage();
		this.wr = webRequest;
	}

	@Override
	protected void _label(Object o, Element e) {
		if (o instanceof String) {
			String s = (String) o;
			if (s.startsWith("_")) {
				s = Name.translate(s.substring(1)).get(lang);
			}

			e.setTextContent(s);
		} else if (o instanceof Text) {
			String s = ((Text) o).get(lang);
			int index = 0;
			Node n = e.getOwnerDocument().createTextNode(s.substring(index));
			e.appendChild(n);
		}
	}

	@Override
	protected String _label(Object o) {
		if (o instanceof String) {
			String s = (String) o;
			if (s.startsWith("_")) {
				s = Name.translate(s.substring(1)).get(lang);
			}

			return s;
		} else if (o instanceof Text) {
			String s = ((Text) o).get(lang);
			
			return s;
		}
		
		return null;
	}

	@Override
	public boolean _canLabel(Object o) {
		if (o instanceof String)
			return true;
		else if (o instanceof Text)
			return true;
		else
			return false;
	}
}
