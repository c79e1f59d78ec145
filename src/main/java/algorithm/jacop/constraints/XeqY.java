/*
 * Passes x and y unchanged to org.jacop XeqY.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x = y.
 */
public class XeqY extends PrimitiveConstraint {

	public XeqY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XeqY(x, y));
	}
}
