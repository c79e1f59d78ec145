package algorithm.jacop.constraints;

import java.util.List;

import org.jacop.core.IntVar;

/**
 * max is the largest value of the variables.
 */
public class Max extends Constraint {

	public Max(IntVar max, List<? extends IntVar> variables) {
		super(new org.jacop.constraints.Max(variables, max));
	}
}
