package algorithm.jacop.constraints;

import java.util.List;

import org.jacop.core.IntVar;

/**
 * The variables take pairwise different values (full domain reasoning).
 */
public class Alldistinct extends Constraint {

	public Alldistinct(List<? extends IntVar> variables) {
		super(new org.jacop.constraints.Alldistinct(variables));
	}
}
