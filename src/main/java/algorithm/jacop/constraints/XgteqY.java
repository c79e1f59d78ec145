/*
 * Wraps org.jacop's own XgteqY so the project's store can impose x >= y.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * x >= y.
 */
public class XgteqY extends PrimitiveConstraint {

	public XgteqY(IntVar x, IntVar y) {
		super(new org.jacop.constraints.XgteqY(x, y));
	}
}
