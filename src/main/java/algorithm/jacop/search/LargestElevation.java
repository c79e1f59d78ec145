/*
 * Variable ordering whose metric is the highest dwd.ground weight among the values still in a
 * variable's domain.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.core.Variable;

import org.jacop.core.ValueEnumeration;

/**
 * Orders variables by the highest ground weight among their values, highest first.
 */
public class LargestElevation implements ComparatorVariable {

	private DomainWeightDistribution dwd;

	public LargestElevation(DomainWeightDistribution dwd) {
		this.dwd = dwd;
	}

	public int compare(float left, Variable var) {
		float right = metric(var);
		if (left > right)
			return 1;
		else if (left < right)
			return -1;
		else
			return 0;
	}

	public int compare(Variable leftVar, Variable rightVar) {
		// Computes the left metric and reuses the metric comparison, so each call walks both
		// domains once.
		return compare(metric(leftVar), rightVar);
	}

	public float metric(Variable var) {
		float elevation = 0;
		for (ValueEnumeration ve = var.domain.valueEnumeration(); ve.hasMoreElements();) {
			// Because elevation starts at 0, weights below zero never count; for a domain whose
			// weights are all at most 0, the metric is 0.
			elevation = Math.max(elevation, dwd.ground(ve.nextElement()));
		}
		return elevation;
	}
}
