package algorithm.jacop.constraints;

import java.util.List;

import org.jacop.core.IntVar;

/**
 * Tasks (start, duration, resource) that at no point use more than limit of the resource
 * together. edgeFinding turns on the stronger, slower reasoning.
 */
public class Cumulative extends Constraint {

	public Cumulative(List<? extends IntVar> starts, List<? extends IntVar> durations, List<? extends IntVar> resources,
			IntVar limit, boolean edgeFinding) {
		super(new org.jacop.constraints.Cumulative(starts.toArray(new IntVar[0]), durations.toArray(new IntVar[0]),
				resources.toArray(new IntVar[0]), limit, edgeFinding));
	}
}
