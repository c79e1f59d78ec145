/*
 * Ranks variables by the summed distance from the value their indomain picks to the fixed values
 * of linked earlier variables whose same-day constraint holds. Links are added through
 * addPreviousMatchData, and setIndomain must be called before metric runs. Unlike the other
 * orderings, compare returns the sign of the left metric minus the right one, so a larger left
 * metric gives 1.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Variable;

import common.HashListMap;

import java.util.List;

/**
 * Orders variables by the travel distance to the previous matches played on
 * the same day.
 */
public class TravelDistanceOrder implements ComparatorVariable {

	private Indomain indomain;
	private int[][] distanceGrid;

	public class PreviousMatchData {
		Variable variable; Constraint sameDay;
	}
	
	private HashListMap<Variable, PreviousMatchData> previousVariables = new HashListMap<Variable, PreviousMatchData>();
	
	public TravelDistanceOrder(int[][] distanceGrid) {
		this.distanceGrid = distanceGrid;
	}

	public void setIndomain(Indomain indomain) {
		this.indomain = indomain;
	}
	
	public int compare(float leftMetric, Variable var) {
		return (int)Math.signum(- (metric(var) - leftMetric));
	}

	public int compare(Variable leftVar, Variable rightVar) {
		return compare(metric(leftVar), rightVar);			
	}

	
	public float metric(Variable var) 
	{
		List<PreviousMatchData> datas = previousVariables.get(var);
		int metric = 0;
		for(PreviousMatchData data : datas) {
			// Taken as the row index of distanceGrid, while the linked variable's value is the
			// column.
			int _indomain = indomain.indomain(var);
			
			boolean isSameDay = data.sameDay.satisfied();
			int distance = 0;
			// A link adds distance only when its constraint is satisfied and the earlier variable
			// is a singleton; otherwise it adds 0. For example, two such links at distances 4 and
			// 7 give a metric of 11.
			if (isSameDay) {
				boolean singleton = data.variable.singleton();
				if (singleton) {
					distance = distanceGrid[_indomain][data.variable.min()];					
				}
			}
			metric += distance;
		}
		
		return metric;
	}

	public void addPreviousMatchData(Variable v, Variable previous, PrimitiveConstraint sameDay) {
		PreviousMatchData pmd = new PreviousMatchData();
		pmd.sameDay = sameDay;
		pmd.variable = previous;
		
		previousVariables.add(v, pmd);
	}
}
