package algorithm.jacop.constraints;

import org.jacop.core.IntDomain;
import org.jacop.core.IntVar;

import algorithm.jacop.core.Domain;

/**
 * The variable takes a value of the domain. The constraint keeps its own copy of a Domain, so
 * later changes to the caller's set do not reach it. The name, when given, is the id reports show.
 */
public class In extends PrimitiveConstraint {

	public In(IntVar x, IntDomain domain) {
		this(null, x, domain);
	}

	public In(String id, IntVar x, IntDomain domain) {
		super(id, new org.jacop.constraints.In(x, domain instanceof Domain ? ((Domain) domain).cloneLight() : domain));
	}
}
