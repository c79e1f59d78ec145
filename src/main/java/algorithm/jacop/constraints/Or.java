/*
 * Builds one org.jacop Or over each constraint's org.jacop counterpart, got through
 * PrimitiveConstraint.org; the varargs form goes through Arrays.asList.
 */
package algorithm.jacop.constraints;

import java.util.Arrays;
import java.util.List;

/**
 * At least one of the constraints holds.
 */
public class Or extends PrimitiveConstraint {

	public Or(PrimitiveConstraint... constraints) {
		this(Arrays.asList(constraints));
	}

	public Or(List<? extends PrimitiveConstraint> constraints) {
		super(new org.jacop.constraints.Or(org(constraints)));
	}
}
