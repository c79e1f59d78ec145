package algorithm.jacop.constraints;

import java.util.List;

import org.jacop.core.IntVar;

/**
 * The variables take pairwise different values (bounds reasoning).
 */
public class Alldiff extends Constraint {

	public Alldiff(List<? extends IntVar> variables) {
		super(new org.jacop.constraints.Alldiff(variables));
	}
}
