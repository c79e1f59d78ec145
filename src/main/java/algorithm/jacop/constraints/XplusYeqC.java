/*
 * Wraps org.jacop's own XplusYeqC so the project's store can impose x + y = c.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x + y = c.
 */
public class XplusYeqC extends PrimitiveConstraint {

	public XplusYeqC(IntVar x, IntVar y, int c) {
		super(new org.jacop.constraints.XplusYeqC(x, y, c));
	}
}
