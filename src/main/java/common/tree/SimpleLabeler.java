/*
 * Beyond the types Labeler itself handles, accepts only String objects and labels them with their
 * own text.
 */
package common.tree;

import org.w3c.dom.Element;

public class SimpleLabeler extends Labeler {

	@Override
	protected boolean _canLabel(Object o) {
		return o instanceof String;
	}

	@Override
	protected void _label(Object o, Element e) {
		e.setTextContent(o.toString());
	}

	@Override
	protected String _label(Object o) {
		return o == null ? null : o.toString();
	}
	
}
