package algorithm.jacop.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jacop.api.Stateful;
import org.jacop.core.Var;

import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.CupManagerConstraint;

import common.ProgressListener;

/**
 * The scheduler's constraint store: an org.jacop Store that also takes the project's constraints
 * and keeps what the scheduler reads after a failed consistency check (the failing constraint, the
 * variable of it with the smallest domain) and the constraints that count their failures.
 */
public class Store extends org.jacop.core.Store {

	/**
	 * When set, a search on this store reports its progress here.
	 */
	public ProgressListener pl;

	/**
	 * The imposed constraints that count their failures, in the order they were imposed.
	 */
	public List<CupManagerConstraint> cupManagerConstraints = new ArrayList<CupManagerConstraint>();

	/**
	 * The constraint that failed in the last failed consistency check, null if none is known.
	 */
	public Constraint failConstraint;

	/**
	 * The variable of failConstraint with the smallest domain.
	 */
	public Variable failVariable;

	/**
	 * Set whenever a variable changes; the project's constraints propagate until it stays false.
	 */
	public boolean newPropagation;

	private final Map<org.jacop.constraints.Constraint, Constraint> owners = new IdentityHashMap<>();

	public void impose(Constraint c) {
		owners.put(c.org(), c);
		if (c instanceof CupManagerConstraint) {
			cupManagerConstraints.add((CupManagerConstraint) c);
		}
		c.impose(this);
	}

	public void addChanged(Constraint c) {
		addChanged(c.org());
	}

	@Override
	public void addChanged(Var var, int pruningEvent, int info) {
		newPropagation = true;
		super.addChanged(var, pruningEvent, info);
	}

	public boolean registerRemoveLevelListener(Constraint c) {
		return registerRemoveLevelListener((Stateful) c.org());
	}

	public boolean deRegisterRemoveLevelListener(Constraint c) {
		return removeLevelListeners.remove(c.org());
	}

	@Override
	public boolean consistency() {
		boolean known = strict && isLastConsistencyFailure;
		boolean consistent = super.consistency();
		if (!consistent && !known) {
			failConstraint = recentlyFailedConstraint == null ? null : owners.get(recentlyFailedConstraint);
			failVariable = null;
			if (failConstraint != null) {
				for (Variable v : failConstraint.arguments()) {
					if (failVariable == null || v.getSize() < failVariable.getSize()) {
						failVariable = v;
					}
				}
				if (failConstraint instanceof CupManagerConstraint) {
					((CupManagerConstraint) failConstraint).handleFailure();
				}
			}
		}
		return consistent;
	}
}
