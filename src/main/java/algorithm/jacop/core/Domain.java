package algorithm.jacop.core;

import org.jacop.core.IntDomain;

/**
 * A set of integers that the scheduler builds itself (days, arenas, areas). It is an org.jacop
 * interval domain, so it can be handed to any constraint; the operations that make a new set
 * return a Domain again. The live domain of a variable is an org.jacop IntDomain; of() copies
 * one into a Domain.
 */
public class Domain extends org.jacop.core.IntervalDomain {

	public Domain() {
		super();
	}

	public Domain(int size) {
		super(size);
	}

	public Domain(int min, int max) {
		super(min, max);
	}

	/**
	 * A copy of the given domain.
	 */
	public static Domain of(IntDomain d) {
		Domain copy = new Domain();
		if (!d.isEmpty()) {
			copy.addDom(d);
		}
		return copy;
	}

	/**
	 * Adds the values min..max; the intervals may come in any order and may overlap.
	 */
	public void addDom(int min, int max) {
		unionAdapt(min, max);
	}

	@Override
	public void addDom(IntDomain domain) {
		if (!domain.isEmpty()) {
			super.addDom(domain);
		}
	}

	@Override
	public Domain intersect(IntDomain domain) {
		return of(super.intersect(domain));
	}

	@Override
	public Domain complement() {
		return of(super.complement());
	}

	@Override
	public Domain clone() {
		return of(this);
	}
}
