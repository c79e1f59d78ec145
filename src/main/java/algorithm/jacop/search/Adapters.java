/*
 * Wraps the project's search interfaces in org.jacop's generic IntVar versions so that org.jacop's
 * search can call them. Each adapter casts every IntVar it receives to Variable, so it works only
 * when the search runs over Variables, and comparator metrics narrow from double to float. A null
 * ordering or listener maps to null. A listener that already has the org.jacop type passes through
 * unchanged.
 */
package algorithm.jacop.search;

import org.jacop.core.IntVar;

import algorithm.jacop.core.Variable;

/**
 * Hands the project's variable orderings and value choices to the org.jacop search.
 */
final class Adapters {

	private Adapters() {
	}

	static org.jacop.search.ComparatorVariable<IntVar> comparator(final ComparatorVariable c) {
		// Null stays null, so a caller that gives no ordering hands org.jacop none either.
		if (c == null) {
			return null;
		}
		return new org.jacop.search.ComparatorVariable<IntVar>() {
			@Override
			public int compare(double metric, IntVar var) {
				return c.compare((float) metric, (Variable) var);
			}

			@Override
			public int compare(IntVar leftVar, IntVar rightVar) {
				return c.compare((Variable) leftVar, (Variable) rightVar);
			}

			@Override
			public double metric(IntVar var) {
				return c.metric((Variable) var);
			}
		};
	}

	/**
	 * Compares by the first ordering, the second where it ties, and so on.
	 */
	static org.jacop.search.ComparatorVariable<IntVar> chain(final ComparatorVariable[] cs) {
		// An empty array gives null, as a missing single ordering does.
		if (cs.length == 0) {
			return null;
		}
		return new org.jacop.search.ComparatorVariable<IntVar>() {
			@Override
			public int compare(double metric, IntVar var) {
				// The metric comparison and metric() use only the first ordering; later orderings
				// break ties only in the two-variable compare below.
				return cs[0].compare((float) metric, (Variable) var);
			}

			@Override
			public int compare(IntVar leftVar, IntVar rightVar) {
				for (ComparatorVariable c : cs) {
					int compare = c.compare((Variable) leftVar, (Variable) rightVar);
					if (compare != 0) {
						return compare;
					}
				}
				return 0;
			}

			@Override
			public double metric(IntVar var) {
				return cs[0].metric((Variable) var);
			}
		};
	}

	static org.jacop.search.Indomain<IntVar> indomain(final Indomain indomain) {
		return new org.jacop.search.Indomain<IntVar>() {
			@Override
			public int indomain(IntVar var) {
				return indomain.indomain((Variable) var);
			}
		};
	}

	static org.jacop.search.ExitChildListener<IntVar> exitChild(final ExitChildListener l) {
		// An object that implements both types, such as Shaving, is returned as it is; the cast is
		// unchecked.
		if (l == null || l instanceof org.jacop.search.ExitChildListener) {
			@SuppressWarnings("unchecked")
			org.jacop.search.ExitChildListener<IntVar> same = (org.jacop.search.ExitChildListener<IntVar>) l;
			return same;
		}
		return new org.jacop.search.ExitChildListener<IntVar>() {
			@Override
			public boolean leftChild(IntVar var, int value, boolean status) {
				return l.leftChild((Variable) var, value, status);
			}

			@Override
			public boolean leftChild(org.jacop.constraints.PrimitiveConstraint choice, boolean status) {
				// Choices made by constraint never reach the project's listener; this answers true
				// without consulting it.
				return true;
			}

			@Override
			public void rightChild(IntVar var, int value, boolean status) {
				l.rightChild((Variable) var, value, status);
			}

			@Override
			public void rightChild(org.jacop.constraints.PrimitiveConstraint choice, boolean status) {
			}

			// Child listeners given here are dropped; only the wrapped listener is ever called.
			@Override
			public void setChildrenListeners(org.jacop.search.ExitChildListener<IntVar>[] children) {
			}

			@Override
			public void setChildrenListeners(org.jacop.search.ExitChildListener<IntVar> child) {
			}
		};
	}

	static org.jacop.search.ConsistencyListener consistency(final ConsistencyListener l) {
		// A listener that is already an org.jacop ConsistencyListener, such as Shaving, skips the
		// wrapper.
		if (l == null || l instanceof org.jacop.search.ConsistencyListener) {
			return (org.jacop.search.ConsistencyListener) l;
		}
		return new org.jacop.search.ConsistencyListener() {
			@Override
			public boolean executeAfterConsistency(boolean consistent) {
				return l.executeAfterConsistency(consistent);
			}

			@Override
			public void setChildrenListeners(org.jacop.search.ConsistencyListener[] children) {
			}

			@Override
			public void setChildrenListeners(org.jacop.search.ConsistencyListener child) {
			}
		};
	}
}
