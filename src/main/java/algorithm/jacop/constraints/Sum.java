/*
 * Wraps org.jacop SumInt with the == relation over a new list copied from the variables; the array
 * constructor goes through Arrays.asList.
 */
package algorithm.jacop.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jacop.core.IntVar;

/**
 * The variables add up to sum.
 */
public class Sum extends PrimitiveConstraint {

	public Sum(Collection<? extends IntVar> variables, IntVar sum) {
		super(new org.jacop.constraints.SumInt(new ArrayList<IntVar>(variables), "==", sum));
	}

	public Sum(IntVar[] variables, IntVar sum) {
		this(Arrays.asList(variables), sum);
	}
}
