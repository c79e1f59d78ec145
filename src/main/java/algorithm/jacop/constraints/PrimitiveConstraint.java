package algorithm.jacop.constraints;

import java.util.Hashtable;

import org.jacop.core.IntDomain;
import org.jacop.core.Var;

import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

/**
 * A constraint that can also be negated, so that it can stand inside And, Or, Not, IfThen and
 * Reified.
 */
public abstract class PrimitiveConstraint extends Constraint {

	public Hashtable<Var, Integer> notConsistencyPruningEvents;

	protected PrimitiveConstraint() {
	}

	protected PrimitiveConstraint(org.jacop.constraints.PrimitiveConstraint delegate) {
		super(delegate);
	}

	protected PrimitiveConstraint(String id, org.jacop.constraints.PrimitiveConstraint delegate) {
		super(id, delegate);
	}

	@Override
	public org.jacop.constraints.PrimitiveConstraint org() {
		return (org.jacop.constraints.PrimitiveConstraint) super.org();
	}

	/**
	 * The org.jacop counterparts of the given constraints.
	 */
	static org.jacop.constraints.PrimitiveConstraint[] org(java.util.Collection<? extends PrimitiveConstraint> constraints) {
		org.jacop.constraints.PrimitiveConstraint[] result = new org.jacop.constraints.PrimitiveConstraint[constraints.size()];
		int i = 0;
		for (PrimitiveConstraint c : constraints) {
			result[i++] = c.org();
		}
		return result;
	}

	/**
	 * Prunes the variables so that the constraint does not hold.
	 */
	public void notConsistency(Store store) {
		if (!(org() instanceof Bridge)) {
			org().notConsistency(store);
		}
	}

	/**
	 * True when the constraint can no longer hold.
	 */
	public boolean notSatisfied() {
		return !(org() instanceof Bridge) && org().notSatisfied();
	}

	public int getNestedPruningEvent(Variable var, boolean mode) {
		return org() instanceof Bridge ? IntDomain.ANY : org().getNestedPruningEvent(var, mode);
	}

	public int getNotConsistencyPruningEvent(Variable var) {
		return org() instanceof Bridge ? IntDomain.ANY : org().getNotConsistencyPruningEvent(var);
	}
}
