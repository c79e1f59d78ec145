package algorithm.jacop.search;

import org.jacop.core.IntVar;

/**
 * Records the solutions of a search; noSolutions counts them.
 */
public class SimpleSolutionListener extends org.jacop.search.SimpleSolutionListener<IntVar> {

	public int noSolutions;

	@Override
	public boolean executeAfterSolution(org.jacop.search.Search<IntVar> search, org.jacop.search.SelectChoicePoint<IntVar> select) {
		if (search instanceof Search && select instanceof SelectChoicePoint) {
			return executeAfterSolution((Search) search, (SelectChoicePoint) select);
		}
		return record(search, select);
	}

	/**
	 * Called for every solution; returns true to stop the search.
	 */
	public boolean executeAfterSolution(Search search, SelectChoicePoint select) {
		return record(search, select);
	}

	private boolean record(org.jacop.search.Search<IntVar> search, org.jacop.search.SelectChoicePoint<IntVar> select) {
		boolean stop = super.executeAfterSolution(search, select);
		noSolutions = solutionsNo();
		return stop;
	}
}
