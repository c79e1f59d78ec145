/*
 * Passes x, y and z unchanged to the org.jacop Distance constraint.
 */
package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * |x - y| = z.
 */
public class Distance extends PrimitiveConstraint {

	public Distance(IntVar x, IntVar y, IntVar z) {
		super(new org.jacop.constraints.Distance(x, y, z));
	}
}
