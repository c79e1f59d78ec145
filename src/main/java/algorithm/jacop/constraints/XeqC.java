/*
 * Passes x and c unchanged to org.jacop XeqC.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x = c.
 */
public class XeqC extends PrimitiveConstraint {

	public XeqC(IntVar x, int c) {
		super(new org.jacop.constraints.XeqC(x, c));
	}
}
