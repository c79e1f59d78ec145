/*
 * Wraps org.jacop's own XplusYeqZ so the project's store can impose x + y = z on three variables.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x + y = z.
 */
public class XplusYeqZ extends PrimitiveConstraint {

	public XplusYeqZ(IntVar x, IntVar y, IntVar z) {
		super(new org.jacop.constraints.XplusYeqZ(x, y, z));
	}
}
