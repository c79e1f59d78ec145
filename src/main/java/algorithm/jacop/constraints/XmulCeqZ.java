/*
 * Wraps org.jacop's own XmulCeqZ so the project's store can impose x * c = z.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x * c = z.
 */
public class XmulCeqZ extends PrimitiveConstraint {

	public XmulCeqZ(IntVar x, int c, IntVar z) {
		super(new org.jacop.constraints.XmulCeqZ(x, c, z));
	}
}
