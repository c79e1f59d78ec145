package algorithm.jacop.constraints;

import org.jacop.core.IntVar;

/**
 * b = 1 exactly when c holds.
 */
public class Reified extends PrimitiveConstraint {

	public Reified(PrimitiveConstraint c, IntVar b) {
		super(new org.jacop.constraints.Reified(c.org(), b));
	}
}
