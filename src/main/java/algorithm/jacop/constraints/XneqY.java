/*
 * Wraps org.jacop's own XneqY so the project's store can impose x != y.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x != y.
 */
public class XneqY extends PrimitiveConstraint {

	public XneqY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XneqY(x, y));
	}
}
