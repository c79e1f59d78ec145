/*
 * Wraps org.jacop's own XmulYeqZ as a plain Constraint, not a PrimitiveConstraint, for x * y = z.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x * y = z.
 */
public class XmulYeqZ extends Constraint {

	public XmulYeqZ(IntVar x, IntVar y, IntVar z) {
		super(new org.jacop.constraints.XmulYeqZ(x, y, z));
	}
}
