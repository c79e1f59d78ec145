/*
 * Wraps org.jacop's own XplusClteqZ so the project's store can impose x + c <= z on its variables.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x + c <= z.
 */
public class XplusClteqZ extends PrimitiveConstraint {

	public XplusClteqZ(IntVar x, int c, IntVar z) {
		super(new org.jacop.constraints.XplusClteqZ(x, c, z));
	}
}
