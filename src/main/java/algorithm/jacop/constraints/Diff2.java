package algorithm.jacop.constraints;

import java.util.ArrayList;
import java.util.List;

import org.jacop.core.IntVar;

import algorithm.jacop.core.Store;

/**
 * Rectangles (x, y, width, height) that do not overlap. doProfile, read when the constraint is
 * imposed, adds the cumulative profile reasoning.
 */
public class Diff2 extends Constraint {

	public boolean doProfile = true;

	private final List<IntVar> x, y, widths, heights;

	public Diff2(Store store, List<? extends IntVar> x, List<? extends IntVar> y, List<? extends IntVar> widths,
			List<? extends IntVar> heights) {
		this.x = new ArrayList<IntVar>(x);
		this.y = new ArrayList<IntVar>(y);
		this.widths = new ArrayList<IntVar>(widths);
		this.heights = new ArrayList<IntVar>(heights);
	}

	@Override
	protected org.jacop.constraints.Constraint make() {
		return new org.jacop.constraints.Diff2(x, y, widths, heights, doProfile);
	}
}
