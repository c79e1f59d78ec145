package algorithm.jacop.search;

import java.util.LinkedList;
import java.util.List;

import org.jacop.core.IntDomain;
import org.jacop.core.IntVar;
import org.jacop.search.SolutionListener;

import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.ScheduleVariable;
import algorithm.jacop.cupman.ScheduleVariables;

import common.ProgressListener;

/**
 * Depth first search over a store, run by org.jacop's DepthFirstSearch. Time-outs are in
 * milliseconds and count from the start of each labeling. While it searches, the depth reached
 * is reported as work to the store's pl, a match whose time and location are both chosen is
 * shown through the progress listener (ScheduleVariables.manifest), and the last failed choices
 * are kept in log.
 */
public class DepthFirstSearch {

	private static final int LOG_SIZE = 100;

	public SolutionListener<IntVar> solutionListener = new SimpleSolutionListener();

	public boolean timeOutOccured;

	/**
	 * The latest choices that failed, oldest first.
	 */
	public List<DepthFirstLogItem> log = new LinkedList<DepthFirstLogItem>();

	private long timeOut = -1;

	private boolean assignSolution = true;

	private ExitChildListener exitChildListener;

	private ConsistencyListener consistencyListener;

	private ProgressListener progressListener;

	private String name = "";

	private Labeling last;

	private int costValue;

	/**
	 * One run of the org.jacop search.
	 */
	private class Labeling extends org.jacop.search.DepthFirstSearch<IntVar> implements Search {

		private Store store;

		private SelectChoicePoint select;

		private int base;

		private int reached;

		Labeling(Store store, SelectChoicePoint select) {
			this.store = store;
			this.select = select;
			base = store.level + 1;
		}

		@Override
		public boolean label(int firstVariable) {
			int depth = store.level - base;
			if (store.pl != null && depth > reached) {
				store.pl.work(depth - reached);
				reached = depth;
			}
			Variable choice = select.getLastChoice();
			if (progressListener != null && choice instanceof ScheduleVariable) {
				ScheduleVariables variables = ((ScheduleVariable) choice).variables;
				if (variables.timeVariable.singleton() && variables.locationVariable.singleton()) {
					variables.manifest(progressListener);
				}
			}
			return super.label(firstVariable);
		}

		/**
		 * Keeps the failed choice in the log before the listener set by the caller sees it.
		 */
		private org.jacop.search.ExitChildListener<IntVar> logging(final org.jacop.search.ExitChildListener<IntVar> next) {
			return new org.jacop.search.ExitChildListener<IntVar>() {
				@Override
				public boolean leftChild(IntVar var, int value, boolean status) {
					if (!status) {
						log.add(new DepthFirstLogItem(store.level, (Variable) var, value, store.failVariable, store.failConstraint));
						if (log.size() > LOG_SIZE) {
							log.remove(0);
						}
					}
					return next == null || next.leftChild(var, value, status);
				}

				@Override
				public boolean leftChild(org.jacop.constraints.PrimitiveConstraint choice, boolean status) {
					return next == null || next.leftChild(choice, status);
				}

				@Override
				public void rightChild(IntVar var, int value, boolean status) {
					if (next != null) {
						next.rightChild(var, value, status);
					}
				}

				@Override
				public void rightChild(org.jacop.constraints.PrimitiveConstraint choice, boolean status) {
					if (next != null) {
						next.rightChild(choice, status);
					}
				}

				@Override
				public void setChildrenListeners(org.jacop.search.ExitChildListener<IntVar>[] children) {
				}

				@Override
				public void setChildrenListeners(org.jacop.search.ExitChildListener<IntVar> child) {
				}
			};
		}
	}

	public boolean labeling(Store store, SelectChoicePoint select) {
		return labeling(store, select, null);
	}

	/**
	 * Searches for the solution with the smallest cost, or for any solution when cost is null.
	 */
	public boolean labeling(Store store, SelectChoicePoint select, IntVar cost) {
		Labeling search = new Labeling(store, select);
		search.setPrintInfo(false);
		search.setSolutionListener(solutionListener);
		search.setAssignSolution(assignSolution);
		if (timeOut >= 0) {
			search.setTimeOutMilliseconds(timeOut);
		}
		search.setConsistencyListener(Adapters.consistency(consistencyListener));
		search.setExitChildListener(search.logging(Adapters.exitChild(exitChildListener)));
		last = search;
		boolean result = cost == null ? search.labeling(store, select) : search.labeling(store, select, cost);
		timeOutOccured = search.timeOutOccured;
		costValue = search.getCostValue();
		return result;
	}

	public void setTimeOut(long milliseconds) {
		timeOut = milliseconds;
	}

	public void setAssignSolution(boolean assignSolution) {
		this.assignSolution = assignSolution;
	}

	/**
	 * Assigns the last solution found to the variables of the store searched last.
	 */
	public boolean assignSolution() {
		return last != null && last.assignSolution();
	}

	public SolutionListener<IntVar> getSolutionListener() {
		return solutionListener;
	}

	public void setSolutionListener(SolutionListener<IntVar> listener) {
		solutionListener = listener;
	}

	public void setExitChildListener(ExitChildListener listener) {
		exitChildListener = listener;
	}

	public void setConsistencyListener(ConsistencyListener listener) {
		consistencyListener = listener;
	}

	/**
	 * The listener that matches whose time and location are both chosen are shown to; name is the
	 * part of the schedule this search labels.
	 */
	public void setProgressListener(String name, ProgressListener listener) {
		this.name = name;
		this.progressListener = listener;
	}

	/**
	 * The cost of the best solution of the last labeling with a cost.
	 */
	public int getCostValue() {
		return costValue;
	}

	/**
	 * The values of the last solution, in the order the variables were given to the select.
	 */
	public int[] getSolution() {
		return getSolution(solutionListener.solutionsNo());
	}

	/**
	 * The values of solution no (from 1); when solutions are not all kept, the last one.
	 */
	public int[] getSolution(int no) {
		if (solutionListener.solutionsNo() == 0) {
			return null;
		}
		org.jacop.core.Domain[] solution = solutionListener.getSolutions()[solutionListener.isRecordingSolutions() ? no - 1 : 0];
		int[] values = new int[solution.length];
		for (int i = 0; i < solution.length; i++) {
			values[i] = ((IntDomain) solution[i]).min();
		}
		return values;
	}

	@Override
	public String toString() {
		return "DepthFirstSearch " + name + (last == null ? "" : "\n" + last);
	}
}
