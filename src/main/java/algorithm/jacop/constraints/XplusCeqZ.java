/*
 * Wraps org.jacop's own XplusCeqZ so the project's store can impose x + c = z.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x + c = z.
 */
public class XplusCeqZ extends PrimitiveConstraint {

	public XplusCeqZ(IntVar x, int c, IntVar z) {
		super(new org.jacop.constraints.XplusCeqZ(x, c, z));
	}
}
