package algorithm.jacop.constraints;

/**
 * When the condition holds, so does the consequence. The name, when given, is the id reports show.
 */
public class IfThen extends PrimitiveConstraint {

	public IfThen(PrimitiveConstraint condition, PrimitiveConstraint consequence) {
		this(null, condition, consequence);
	}

	public IfThen(String id, PrimitiveConstraint condition, PrimitiveConstraint consequence) {
		super(id, new org.jacop.constraints.IfThen(condition.org(), consequence.org()));
	}
}
