/*
 * Wraps org.jacop's own XltC so the project's store can impose x < c.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x < c.
 */
public class XltC extends PrimitiveConstraint {

	public XltC(IntVar x, int c) {
		super(new org.jacop.constraints.XltC(x, c));
	}
}
