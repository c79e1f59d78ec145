package algorithm.jacop.search;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

import common.Tuple;

import java.util.Map;

/**
 * Puts the variables that have an entry in the map first, among them the one whose next value
 * (as the value choice would pick it) is largest.
 */
public class LargestVariableValue implements ComparatorVariable {

	private Map<Variable, Tuple<Domain, Integer>> variables;

	private Indomain indomain;

	public LargestVariableValue(Map<Variable, Tuple<Domain, Integer>> variables, Indomain indomain) {
		this.variables = variables;
		this.indomain = indomain;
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
		return compare(metric(leftVar), rightVar);
	}

	public float metric(Variable var) {
		if (!variables.containsKey(var)) {
			return -1;
		}
		return indomain.indomain(var);
	}
}
