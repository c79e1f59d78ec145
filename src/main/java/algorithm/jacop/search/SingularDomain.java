/*
 * Ranks variables by a two-valued metric that separates domains of size one or less from larger
 * ones; both compare methods return 1 when the left metric is smaller and -1 when it is larger.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;

public class SingularDomain implements ComparatorVariable {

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
		float left = metric(leftVar);
		float right = metric(rightVar);    
		if (left < right)
			return 1;
		else if (left > right)
			return -1;
		else
			return 0;
	}

	
	/**
	 * A size of 0 or 1 gives 0 and any larger size gives 1, so all multi-valued domains tie.
	 */
	public float metric(Variable var)
	{
		if (var.getSize() > 1)
			return 1;
		else
			return 0;
	}

}
