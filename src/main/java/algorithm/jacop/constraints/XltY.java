/*
 * Wraps org.jacop's own XltY so the project's store can impose x < y.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x < y.
 */
public class XltY extends PrimitiveConstraint {

	public XltY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XltY(x, y));
	}
}
