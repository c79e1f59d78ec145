package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

import common.Tuple;

import java.util.Map;

/**
 * Tries the smallest value first, except for a variable paired with another one that must start
 * at the same time: once the partner is fixed, and the pair's same-day condition (if any) holds,
 * the partner's value is tried first.
 */
public class IndomainMinExtended implements Indomain {

	private Map<Variable, Variable> pairs;

	private Map<Tuple<Variable, Variable>, PrimitiveConstraint> sameDay;

	private DomainWeightDistribution dwd;

	public IndomainMinExtended(Map<Variable, Variable> pairs, Map<Tuple<Variable, Variable>, PrimitiveConstraint> sameDay,
			DomainWeightDistribution dwd) {
		this.pairs = pairs;
		this.sameDay = sameDay;
		this.dwd = dwd;
	}

	public int indomain(Domain d) {
		return d.min();
	}

	public int indomain(Variable var) {
		for (Map.Entry<Variable, Variable> pair : pairs.entrySet()) {
			Variable partner = pair.getKey() == var ? pair.getValue() : pair.getValue() == var ? pair.getKey() : null;
			if (partner == null || !partner.singleton() || !var.domain.contains(partner.value())) {
				continue;
			}
			PrimitiveConstraint condition = sameDay.get(Tuple.create(pair.getKey(), pair.getValue()));
			if (condition == null || condition.satisfied()) {
				return partner.value();
			}
		}
		return var.min();
	}
}
