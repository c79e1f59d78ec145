/*
 * Ranks variables by the negated sum of ground weights over their current domain values, ignoring
 * domain size; both compare methods return 1 when the left metric is smaller.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;

/**
 * It orders variables by the summed ground weight of their domain values.
 */

public class SmallestDomainExtendedOnlyGround implements ComparatorVariable {

	private DomainWeightDistribution wc;
	
	public SmallestDomainExtendedOnlyGround(DomainWeightDistribution wc) {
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
			count += wc.ground(v);
		}
		
		// Negating turns a larger ground sum into a smaller metric. For example, ground weights 2
		// and 5 give -7, which is below a variable whose sum is 3 (metric -3).
		return -count; 
	}

}
