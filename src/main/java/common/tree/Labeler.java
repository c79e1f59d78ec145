package common.tree;

import org.w3c.dom.Element;

public abstract class Labeler {

	/**
	 * Label an object by setting the text content of a given DOM node. The object
	 * is likely some sort of text or string, but could also be a nested object.
	 */
	public void label(Object o, Element e) {
		// Integer, Long, Boolean, Double and Enum are printed with toString; every other type,
		// including Short or Float, goes to the subclass.
		if (o instanceof Integer)
			e.setTextContent(o.toString());
		else if (o instanceof Long)
			e.setTextContent(o.toString());
		else if (o instanceof Boolean)
			e.setTextContent(o.toString());
		else if (o instanceof Double)
			e.setTextContent(o.toString());
		else if (o instanceof Enum)
			e.setTextContent(o.toString());
		else {
			_label(o, e);
		}
	}

	/**
	 * Actual label function, called if Labeler is unable to handle some simple labeling,
	 * i.e., Integer, Long, Boolean, etc.
	 */
	protected abstract void _label(Object o, Element e);

	/**
	 * Same type rules as label(Object, Element), returning the text instead of setting it.
	 */
	public String label(Object o) {
		if (o instanceof Integer)
			return o.toString();
		else if (o instanceof Long)
			return o.toString();
		else if (o instanceof Boolean)
			return o.toString();
		else if (o instanceof Double)
			return o.toString();
		else if (o instanceof Enum)
			return o.toString();
		else {
			return _label(o);
		}
	}

	protected abstract String _label(Object o);
	
	/**
	 * Null always throws here, while both label methods pass null on to _label unchecked.
	 */
	public boolean canLabel(Object o) {
		
		if(o == null) {
			throw new IllegalArgumentException("Cannot label a null value!");
		}
		
		if (o instanceof Integer)
			return true;
		else if (o instanceof Long)
			return true;
		else if (o instanceof Boolean)
			return true;
		else if (o instanceof Double)
			return true;
		else if (o instanceof Enum)
			return true;
		else {
			return _canLabel(o);
		}
	}

	protected abstract boolean _canLabel(Object o);

}
