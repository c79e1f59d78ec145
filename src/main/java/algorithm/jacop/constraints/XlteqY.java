/*
 * Wraps org.jacop's own XlteqY so the project's store can impose x <= y.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x <= y.
 */
public class XlteqY extends PrimitiveConstraint {

	public XlteqY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XlteqY(x, y));
	}
}
