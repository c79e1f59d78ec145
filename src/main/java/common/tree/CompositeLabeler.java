/*
 * Delegates labeling to the first of its labelers, in constructor order, whose canLabel accepts
 * the object, so earlier labelers take precedence when several match.
 */
package common.tree;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class CompositeLabeler extends Labeler {

	private List<Labeler> labelers;
	
	public CompositeLabeler(Labeler... labelers) {
		this.labelers = Arrays.asList(labelers);
	}

	@Override
	public boolean _canLabel(Object o) {
		for(Labeler l : labelers) {
			if(l.canLabel(o))
				return true;
		}
		
		return false;
	}

	@Override
	public void _label(Object o, Element e) {
		for(Labeler l : labelers) {
			if(l.canLabel(o)) {
				l.label(o, e);
				return;
			}
		}
		
		// Integer, Long, Boolean, Double and Enum values never reach this, because Labeler.label
		// handles them before calling _label.
		throw new IllegalArgumentException("Apparently cannot label a " + o.getClass().getCanonicalName());
	}

	
	@Override
	public String _label(Object o) {
		for(Labeler l : labelers) {
			if (l.canLabel(o)) {
				long start = System.currentTimeMillis();
				String s = l.label(o);
				long stop = System.currentTimeMillis();
				return s;
			}
		}
		
		throw new IllegalArgumentException("Apparently cannot label a " + o.getClass().getCanonicalName());
	}
}
