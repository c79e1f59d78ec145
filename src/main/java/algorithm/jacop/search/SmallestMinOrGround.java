/*
 * Ranks variables by their smallest domain value; both compare methods return 1 when the left
 * value is smaller, -1 when it is larger and 0 on ties.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.core.Variable;

public class SmallestMinOrGround implements ComparatorVariable {

	private DomainWeightDistribution dwd;

	public SmallestMinOrGround(DomainWeightDistribution dwd) {
		this.dwd = dwd; 
	}
	
	private int getMinGround(Variable timeVariable) 
	{			
		return timeVariable.min();
	}
			
	
	public int compare(float left, Variable var) {
		
		// some variables are grounded and 
		// other no.
		
		int right = Math.max(var.dom().min(), getMinGround(var)); 	    
		if (left < right)
			return 1;
		else if (left > right)
			return -1;
		else
			return 0;
	}


	public int compare(Variable leftVar, Variable rightVar) {
		// Each side takes the larger of dom().min() and getMinGround, so a single value decides
		// the order.
		int left = Math.max(leftVar.dom().min(), getMinGround(leftVar));
		int right = Math.max(rightVar.dom().min(), getMinGround(rightVar));
		if (left < right)
			return 1;
		else if (left > right)
			return -1;
		else
			return 0;
	}
	
	
	/**
	 * Returns only dom().min(), without the max that the compare methods take.
	 */
	public float metric(Variable o) {
		return o.dom().min();		
	}

}
