/*
 * Extends org.jacop's Shaving so it also implements the project's ExitChildListener and
 * ConsistencyListener, and one object can serve either interface. Constraint choices are unwrapped
 * through org() before org.jacop sees them. Variable choices pass straight through. Child
 * listeners of the project's types are converted by Adapters before they are installed.
 */
package algorithm.jacop.search;

import org.jacop.core.IntVar;

import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Variable;

/**
 * org.jacop's shaving, which removes values that failed elsewhere in the search before they are
 * tried again, taking the project's listener types as well.
 */
public class Shaving extends org.jacop.search.Shaving<IntVar> implements ExitChildListener, ConsistencyListener {

	@Override
	public boolean leftChild(PrimitiveConstraint leftChild, boolean consistent) {
		return super.leftChild(leftChild.org(), consistent);
	}

	@Override
	public boolean leftChild(Variable var, int val, boolean consistent) {
		// Variable is an IntVar, so it needs no conversion.
		return super.leftChild(var, val, consistent);
	}

	@Override
	public void rightChild(Variable var, int val, boolean consistent) {
		super.rightChild(var, val, consistent);
	}

	@Override
	public void rightChild(PrimitiveConstraint rightChild, boolean consistent) {
		super.rightChild(rightChild.org(), consistent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setChildrenListeners(ExitChildListener[] listeners) {
		// Each child is converted in order. A child that is already an org.jacop listener, such as
		// another Shaving, is kept as it is, and a null entry stays null.
		org.jacop.search.ExitChildListener<IntVar>[] children = new org.jacop.search.ExitChildListener[listeners.length];
		for (int i = 0; i < listeners.length; i++) {
			children[i] = Adapters.exitChild(listeners[i]);
		}
		super.setChildrenListeners(children);
	}

	@Override
	public void setChildrenListeners(ExitChildListener listener) {
		super.setChildrenListeners(Adapters.exitChild(listener));
	}

	@Override
	public void setChildrenListeners(ConsistencyListener[] listeners) {
		// The conversion follows the same rules for consistency listeners: an org.jacop listener
		// passes through and null stays null.
		org.jacop.search.ConsistencyListener[] children = new org.jacop.search.ConsistencyListener[listeners.length];
		for (int i = 0; i < listeners.length; i++) {
			children[i] = Adapters.consistency(listeners[i]);
		}
		super.setChildrenListeners(children);
	}

	@Override
	public void setChildrenListeners(ConsistencyListener listener) {
		super.setChildrenListeners(Adapters.consistency(listener));
	}
}
