/*
 * Ranks variables by domain size, shifted by membership in the given collection; both compare
 * methods return 1 when the left metric is smaller.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;

import java.util.Collection;

/**
 * It provides support for orderings of variables. It is used in selectChoicePoint
 * methods.
 */

public class VIVSmallestDomain implements ComparatorVariable {

	private Collection<Variable> vivs;
	
	public VIVSmallestDomain(Collection<Variable> vivs) {
		this.vivs = vivs;
	}
	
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

	
	public float metric(Variable var)
	{		
		// The offsets put members 2000 below non-members of equal size. For example, size 3 gives
		// -997 inside the collection and 1003 outside it, so membership outweighs any size gap
		// under 2000.
		return var.getSize() + (vivs.contains(var) ? -1000 : 1000); 
	}

}
