package algorithm.jacop.constraints;

/**
 * The constraint does not hold. The name, when given, is the id reports show.
 */
public class Not extends PrimitiveConstraint {

	public Not(PrimitiveConstraint c) {
		this(null, c);
	}

	public Not(String id, PrimitiveConstraint c) {
		super(id, new org.jacop.constraints.Not(c.org()));
	}
}
