/*
 * A solution listener that, after the inherited handling, logs the solution count, the
 * milliseconds since start() or construction, and the cost variable if there is one.
 */
package algorithm.jacop.search;

import common.log.Logga;

/**
 * Logs every solution with the time since start() and the cost found.
 */
public class PrintOutListener extends SimpleSolutionListener {

	private long start = System.currentTimeMillis();

	public void start() {
		start = System.currentTimeMillis();
	}

	@Override
	public boolean executeAfterSolution(Search search, SelectChoicePoint select) {
		// The parent's stop answer is returned unchanged, so the logging never alters the search.
		boolean stop = super.executeAfterSolution(search, select);
		Logga.Debug("JaCoP", "Solution " + noSolutions + " after " + (System.currentTimeMillis() - start) + " ms"
				+ (search.getCostVariable() == null ? "" : ", cost " + search.getCostVariable()));
		return stop;
	}
}
