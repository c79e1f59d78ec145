package algorithm.jacop.constraints;

/**
 * The consequence holds when the condition does, the alternative otherwise. The name, when given,
 * is the id reports show.
 */
public class IfThenElse extends PrimitiveConstraint {

	public IfThenElse(PrimitiveConstraint condition, PrimitiveConstraint consequence, PrimitiveConstraint alternative) {
		this(null, condition, consequence, alternative);
	}

	public IfThenElse(String id, PrimitiveConstraint condition, PrimitiveConstraint consequence, PrimitiveConstraint alternative) {
		super(id, new org.jacop.constraints.IfThenElse(condition.org(), consequence.org(), alternative.org()));
	}
}
