/*
 * Builds one org.jacop And over each constraint's org.jacop counterpart, got through
 * PrimitiveConstraint.org; the varargs form goes through Arrays.asList.
 */
package algorithm.jacop.constraints;

import java.util.Arrays;
import java.util.List;

/**
 * All of the constraints hold.
 */
public class And extends PrimitiveConstraint {

	public And(PrimitiveConstraint... constraints) {
		this(Arrays.asList(constraints));
	}

	public And(List<? extends PrimitiveConstraint> constraints) {
		super(new org.jacop.constraints.And(org(constraints)));
	}
}
