/*
 * Variable ordering by the rank of the round of a variable's match, with each rank cached per
 * variable in ranks. Variables that are not ScheduleVariables holding MatchVariables get
 * Integer.MAX_VALUE.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * Orders match variables by the rank of their match's round, earliest round first; variables of
 * no match come last.
 */
public class MatchRank implements ComparatorVariable {

	private Indomain indomain;

	private Map<Variable, Integer> ranks = new HashMap<Variable, Integer>();

	public MatchRank(Indomain indomain) {
		this.indomain = indomain;
	}

	public int compare(float left, Variable var) {
		float right = metric(var);
		// The signs are reversed against LargestElevation: a smaller rank compares as 1. For
		// example, left 2 against right 5 gives 1.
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
		Integer rank = ranks.get(var);
		if (rank == null) {
			rank = Integer.MAX_VALUE;
			if (var instanceof ScheduleVariable && ((ScheduleVariable) var).variables instanceof MatchVariables) {
				rank = ((MatchVariables) ((ScheduleVariable) var).variables).match.getRound().rank();
			}
			// The cache is never cleared, so a round's rank is read only once per variable, and a
			// later change to it goes unseen.
			ranks.put(var, rank);
		}
		return rank;
	}
}
