/*
 * Lets a constraint that propagates by itself sit in the org.jacop store: Constraint.org() builds
 * a Bridge when make() gives null, and the Bridge passes each store call on to its owner, casting
 * the store to the project's Store. Negation works only when the owner is a PrimitiveConstraint.
 */
package algorithm.jacop.constraints;

import org.jacop.api.Stateful;
import org.jacop.core.IntDomain;
import org.jacop.core.Var;

import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

/**
 * Stands in the org.jacop store for one of the project's own constraints and hands every call
 * to it.
 */
final class Bridge extends org.jacop.constraints.PrimitiveConstraint implements Stateful {

	/**
	 * The constraint whose own methods do the work; its numberId and arguments are read once, when
	 * the Bridge is built.
	 */
	private final Constraint owner;

	Bridge(Constraint owner) {
		this.owner = owner;
		numberId = owner.numberId;
		setScope(owner.arguments().toArray(new Var[0]));
	}

	private PrimitiveConstraint primitive() {
		// Non-primitive owners have no negated form, so the negated calls throw
		// UnsupportedOperationException for them.
		if (!(owner instanceof PrimitiveConstraint)) {
			throw new UnsupportedOperationException(owner.id() + " can not be negated");
		}
		return (PrimitiveConstraint) owner;
	}

	@Override
	public void consistency(org.jacop.core.Store store) {
		((Store) store).newPropagation = true;
		// Setting newPropagation first makes the owner's while (store.newPropagation) loop take at
		// least one pass.
		owner.consistency((Store) store);
	}

	@Override
	public void notConsistency(org.jacop.core.Store store) {
		((Store) store).newPropagation = true;
		primitive().notConsistency((Store) store);
	}

	@Override
	public boolean satisfied() {
		return owner.satisfied();
	}

	@Override
	public boolean notSatisfied() {
		// Owners without a negated form report false here instead of throwing.
		return owner instanceof PrimitiveConstraint && ((PrimitiveConstraint) owner).notSatisfied();
	}

	@Override
	public int getDefaultConsistencyPruningEvent() {
		return IntDomain.ANY;
	}

	@Override
	protected int getDefaultNotConsistencyPruningEvent() {
		return IntDomain.ANY;
	}

	@Override
	public int getConsistencyPruningEvent(Var var) {
		// Variables not of the project's Variable type get the default ANY event.
		return var instanceof Variable ? owner.getConsistencyPruningEvent((Variable) var) : getDefaultConsistencyPruningEvent();
	}

	@Override
	public int getNotConsistencyPruningEvent(Var var) {
		return owner instanceof PrimitiveConstraint && var instanceof Variable
				? ((PrimitiveConstraint) owner).getNotConsistencyPruningEvent((Variable) var) : getDefaultNotConsistencyPruningEvent();
	}

	@Override
	public int getNestedPruningEvent(Var var, boolean mode) {
		return owner instanceof PrimitiveConstraint && var instanceof Variable
				? ((PrimitiveConstraint) owner).getNestedPruningEvent((Variable) var, mode) : getDefaultConsistencyPruningEvent();
	}

	@Override
	public void impose(org.jacop.core.Store store) {
		owner.impose((Store) store);
	}

	@Override
	public void queueVariable(int level, Var var) {
		// Other Var types are not passed on.
		if (var instanceof Variable) {
			owner.queueVariable(level, (Variable) var);
		}
	}

	@Override
	public void removeLevel(int level) {
		owner.removeLevel(level);
	}

	@Override
	public void removeConstraint() {
		owner.removeConstraint();
	}

	@Override
	public void increaseWeight() {
		owner.increaseWeight();
	}

	@Override
	public String id() {
		return owner.id();
	}

	@Override
	public String toString() {
		return owner.toString();
	}
}
