package algorithm.jacop.search;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

import java.util.Collection;

/**
 * Tries the largest value first for the given variables and the smallest for all others.
 */
public class IndomainMaxMin implements Indomain {

	private Collection<Variable> maxVariables;

	public IndomainMaxMin(Collection<Variable> maxVariables) {
		this.maxVariables = maxVariables;
	}

	public int indomain(Domain d) {
		return d.min();
	}

	public int indomain(Variable var) {
		return maxVariables.contains(var) ? var.max() : var.min();
	}
}
