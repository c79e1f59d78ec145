/*
 * Passes x and c unchanged to org.jacop XgteqC.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x >= c.
 */
public class XgteqC extends PrimitiveConstraint {

	public XgteqC(IntVar x, int c) {
		super(new org.jacop.constraints.XgteqC(x, c));
	}
}
