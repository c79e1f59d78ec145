/*
 * Runs DepthFirstSearch labeling over small stores. It checks the cost minimisation and solution
 * order of a simple select, the millisecond time-out on a problem with no solution, and the
 * column-by-column labelling of a matrix select with its progress reports.
 */
package algorithm.jacop.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XneqY;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import common.ProgressAdapter;
import common.Tuple;

import org.junit.Test;

public class DepthFirstSearchTest {

	private final Store store = new Store();

	@Test
	public void findsTheCheapestSolutionAndGivesItsValuesInSelectOrder() {
		Variable x = new Variable(store, "x", 0, 5);
		Variable y = new Variable(store, "y", 0, 5);
		Variable cost = new Variable(store, "cost", 0, 10);
		// cost = x + y with x ≠ y, so the least cost is 1, from the pair {0, 1}.
		store.impose(new Sum(Arrays.asList(x, y), cost));
		store.impose(new XneqY(x, y));
		DepthFirstSearch search = new DepthFirstSearch();
		// With solution assignment off the variables are left as before the search, which is why x
		// is not a singleton afterwards.
		search.setAssignSolution(false);
		// The solution array follows the select's variable order, y then x.
		assertTrue(search.labeling(store, new SimpleSelect(new Variable[] { y, x }, new SmallestDomain(), new IndomainMaxMin(Arrays.asList(y))), cost));
		assertEquals(1, search.getCostValue());
		// y is tried from its largest value, so the cheapest is found with y = 1 first.
		assertArrayEquals(new int[] { 1, 0 }, search.getSolution());
		assertFalse(x.singleton());
	}

	@Test
	public void aTimeOutIsInMillisecondsAndReported() {
		Variable[] vars = new Variable[30];
		for (int i = 0; i < vars.length; i++) {
			vars[i] = new Variable(store, "v" + i, 0, 28);
		}
		// Thirty different values out of twenty-nine: the search can only fail, slowly.
		for (int i = 0; i < vars.length; i++) {
			for (int j = i + 1; j < vars.length; j++) {
				store.impose(new XneqY(vars[i], vars[j]));
			}
		}
		DepthFirstSearch search = new DepthFirstSearch();
		// 200 milliseconds; the 5000 ms bound below only shows the search stopped long before it
		// could exhaust the problem.
		search.setTimeOut(200);
		long start = System.currentTimeMillis();
		assertFalse(search.labeling(store, new SimpleSelect(vars, new SmallestDomain(), new IndomainMin())));
		assertTrue(search.timeOutOccured);
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void aMatrixRowIsLabelledColumnByColumnWithItsOwnValueChoice() {
		Variable[][] rows = new Variable[3][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Variable[] { new Variable(store, "time" + i, 10, 20), new Variable(store, "location" + i, 0, 4) };
		}
		final int[] work = new int[1];
		// Sums the work reported to the progress adapter; the three rows are expected to report 3
		// in total.
		SimpleMatrixSelect select = new SimpleMatrixSelect(rows, new ProgressAdapter() {
			@Override
			public void work(int length) {
				work[0] += length;
			}
		}, new IndomainMin(), new IndomainMaxMin(Arrays.asList(rows[0][1], rows[1][1], rows[2][1])), Tuple.create(new SmallestDomain(), 0));
		DepthFirstSearch search = new DepthFirstSearch();
		assertTrue(search.labeling(store, select));
		for (Variable[] row : rows) {
			assertEquals(10, row[0].value());
			assertEquals(4, row[1].value());
		}
		assertEquals(3, work[0]);
	}
}
