/*
 * Ranks variables mainly by domain size, with a tie-break taken from the weight distribution; both
 * compare methods return 1 when the left metric is smaller and -1 when it is larger.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;

/**
 * It orders variables by domain size, breaking ties by the remaining
 * (not yet ground) weight of their domain values.
 */

public class SmallestDomainExtended implements ComparatorVariable {

	private DomainWeightDistribution wc;
	
	public SmallestDomainExtended(DomainWeightDistribution wc) {
		this.wc = wc;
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
		float value = var.getSize();
		ValueEnumeration ve = var.domain.valueEnumeration();
		
		float count = 0;
		while (ve.hasMoreElements()) {
			int v = ve.nextElement();
			count += wc.weight(v) - wc.ground(v);
		}
		
		// The size is scaled by 10 and the tie-break term never exceeds 1, so size dominates. For
		// example, size 3 with remaining weight 4 gives 30.25. A count of 1 or less, including
		// zero or negative, gives a term of exactly 1.
		return value * 10 + 1/Math.max(count, 1); 
	}

}
