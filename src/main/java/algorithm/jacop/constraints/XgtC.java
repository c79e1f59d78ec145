/*
 * Passes x and c unchanged to org.jacop XgtC.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x > c.
 */
public class XgtC extends PrimitiveConstraint {

	public XgtC(IntVar x, int c) {
		super(new org.jacop.constraints.XgtC(x, c));
	}
}
