package algorithm.jacop.search;

import algorithm.jacop.core.Variable;

/**
 * Orders variables by the size of their domain, smallest first.
 */
public class SmallestDomain implements ComparatorVariable {

	public int compare(float left, Variable var) {
		float right = metric(var);
		if (left < right)
			return 1;
		else if (left > right)
			return -1;
		else
			return 0;
	}

	public int compare(Variable leftVar, Variable rightVar) {
		return compare(metric(leftVar), rightVar);
	}

	public float metric(Variable var) {
		return var.getSize();
	}
}
