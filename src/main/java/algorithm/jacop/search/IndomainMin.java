/*
 * Value choice that always picks the smallest value, whether it is given a domain or a variable's
 * current domain.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

/**
 * Tries the smallest value first.
 */
public class IndomainMin implements Indomain {

	public int indomain(Domain d) {
		return d.min();
	}

	public int indomain(Variable var) {
		return var.min();
	}
}
