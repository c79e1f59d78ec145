/*
 * Passes x and y unchanged to org.jacop XgtY.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x > y.
 */
public class XgtY extends PrimitiveConstraint {

	public XgtY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XgtY(x, y));
	}
}
