/*
 * Wraps org.jacop Count, copying the variables into a new list and passing them, the counter and
 * the value in the order that constructor takes.
 */
package algorithm.jacop.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.jacop.core.IntVar;

/**
 * counter is the number of variables equal to value.
 */
public class Count extends PrimitiveConstraint {

	public Count(int value, Collection<? extends IntVar> variables, IntVar counter) {
		super(new org.jacop.constraints.Count(new ArrayList<IntVar>(variables), counter, value));
	}

	public Count(int value, IntVar[] variables, IntVar counter) {
		this(value, Arrays.asList(variables), counter);
	}
}
