/*
 * Wraps org.jacop's own XlteqC so the project's store can impose x <= c.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x <= c.
 */
public class XlteqC extends PrimitiveConstraint {

	public XlteqC(IntVar x, int c) {
		super(new org.jacop.constraints.XlteqC(x, c));
	}
}
