/*
 * Wraps org.jacop's own XplusYlteqZ so the project's store can impose x + y <= z on three
 * variables.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x + y <= z.
 */
public class XplusYlteqZ extends PrimitiveConstraint {

	public XplusYlteqZ(IntVar x, IntVar y, IntVar z) {
		super(new org.jacop.constraints.XplusYlteqZ(x, y, z));
	}
}
