package algorithm.jacop.core;

import org.jacop.core.IntDomain;
import org.jacop.core.IntVar;

import algorithm.jacop.constraints.Constraint;

/**
 * An integer variable of the scheduler's store. It is an org.jacop IntVar; the extra methods
 * register the project's own constraints (algorithm.jacop.constraints) through the org.jacop
 * constraint that stands for them.
 */
public class Variable extends IntVar {

	public Variable(Store store, int min, int max) {
		super(store, min, max);
	}

	public Variable(Store store, String name, int min, int max) {
		super(store, plain(store, name), min, max);
	}

	/**
	 * The variable starts with a copy of the domain, so the caller's set is not changed by the
	 * search.
	 */
	public Variable(Store store, String name, IntDomain domain) {
		super(store, plain(store, name), domain instanceof Domain ? ((Domain) domain).cloneLight() : domain);
	}

	public Variable(Store store, IntDomain domain) {
		this(store, store.getVariableIdPrefix() + idNumber.incrementAndGet(), domain);
	}

	/**
	 * org.jacop names hold no spaces and are unique in a store; the scheduler gives several
	 * variables the same name (the opening hours' variables are all named ""), which the 2.x store
	 * took, so a repeated name gets a number.
	 */
	private static String plain(Store store, String name) {
		String id = name.replace(' ', '_');
		if (store.findVariable(id) != null)
			id = id + "_" + idNumber.incrementAndGet();
		return id;
	}

	public void putModelConstraint(Constraint c, int pruningEvent) {
		putModelConstraint(c.org(), pruningEvent);
	}

	public void putConstraint(Constraint c) {
		putConstraint(c.org());
	}

	public void removeConstraint(Constraint c) {
		removeConstraint(c.org());
	}
}
