package algorithm.jacop.constraints;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jacop.api.SatisfiedPresent;
import org.jacop.api.Stateful;
import org.jacop.core.IntDomain;
import org.jacop.core.Var;

import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

/**
 * A constraint of the scheduler's store. The constraints named after org.jacop ones hand the work
 * to the org.jacop constraint they are built around; the project's own constraints (CountIn2,
 * ElementInt, ...) implement the methods below themselves and take part in the org.jacop store
 * through a Bridge.
 */
public abstract class Constraint {

	/**
	 * A name given by the caller; id() falls back to the org.jacop constraint's id.
	 */
	public String id;

	public int numberId;

	public short numberArgs;

	/**
	 * Whether a failure of this constraint raises the weight of its variables.
	 */
	public boolean increaseWeight = true;

	public Hashtable<Var, Integer> consistencyPruningEvents;

	private org.jacop.constraints.Constraint delegate;

	/**
	 * For the project's own constraints, which implement the methods themselves.
	 */
	protected Constraint() {
	}

	protected Constraint(org.jacop.constraints.Constraint delegate) {
		this.delegate = delegate;
	}

	protected Constraint(String id, org.jacop.constraints.Constraint delegate) {
		this(delegate);
		this.id = id;
	}

	/**
	 * The org.jacop constraint that stands for this one in the store.
	 */
	public org.jacop.constraints.Constraint org() {
		if (delegate == null) {
			delegate = make();
		}
		if (delegate == null) {
			delegate = new Bridge(this);
		}
		return delegate;
	}

	/**
	 * Builds the org.jacop constraint when it is first needed; null for the project's own
	 * constraints.
	 */
	protected org.jacop.constraints.Constraint make() {
		return null;
	}

	private boolean wraps() {
		return !(org() instanceof Bridge);
	}

	public ArrayList<Variable> arguments() {
		ArrayList<Variable> variables = new ArrayList<Variable>();
		if (wraps()) {
			for (Var v : org().arguments()) {
				if (v instanceof Variable) {
					variables.add((Variable) v);
				}
			}
		}
		return variables;
	}

	public void consistency(Store store) {
		if (wraps()) {
			org().consistency(store);
		}
	}

	public int getConsistencyPruningEvent(Variable var) {
		return wraps() ? org().getConsistencyPruningEvent(var) : IntDomain.ANY;
	}

	public String id() {
		if (id != null) {
			return id;
		}
		return wraps() ? org().id() : getClass().getSimpleName() + numberId;
	}

	public void impose(Store store) {
		if (wraps()) {
			store.impose(delegate);
		}
	}

	public void increaseWeight() {
		if (wraps()) {
			org().increaseWeight();
		}
	}

	public void queueVariable(int level, Variable var) {
		if (wraps()) {
			org().queueVariable(level, var);
		}
	}

	public void removeConstraint() {
		if (wraps()) {
			org().removeConstraint();
		}
	}

	public void removeLevel(int level) {
		if (wraps() && org() instanceof Stateful) {
			((Stateful) delegate).removeLevel(level);
		}
	}

	/**
	 * True when the constraint holds whatever the search does next.
	 */
	public boolean satisfied() {
		return wraps() && org() instanceof SatisfiedPresent && ((SatisfiedPresent) delegate).satisfied();
	}

	public short type() {
		return 0;
	}

	@Override
	public String toString() {
		if (!wraps()) {
			return id();
		}
		return id == null ? org().toString() : id + " : " + delegate;
	}
}
