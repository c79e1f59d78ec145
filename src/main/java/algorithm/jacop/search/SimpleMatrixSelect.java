package algorithm.jacop.search;

import java.util.HashMap;
import java.util.Map;

import org.jacop.constraints.PrimitiveConstraint;
import org.jacop.core.IntVar;

import algorithm.jacop.core.Variable;

import common.ProgressListener;
import common.Tuple;

/**
 * Labels a matrix row by row. The row is chosen by the orderings in turn, each looking at the
 * variable in its column of the rows (a later ordering only breaks ties of the earlier ones,
 * the row order breaks the rest). In the row the first variable not yet fixed is labelled, with
 * the first value choice for column 0 and the second for the other columns. Each newly fixed row
 * is one unit of work for pl.
 */
public class SimpleMatrixSelect implements SelectChoicePoint {

	public ProgressListener pl;

	private Variable[][] rows;

	private Indomain first, second;

	private ComparatorVariable[] orderings;

	private int[] columns;

	private Map<IntVar, Integer> position = new HashMap<IntVar, Integer>();

	private Variable current;

	private int column;

	private int fixedRows;

	@SafeVarargs
	public SimpleMatrixSelect(Variable[][] rows, ProgressListener pl, Indomain first, Indomain second,
			Tuple<? extends ComparatorVariable, Integer>... orderings) {
		this.rows = rows;
		this.pl = pl;
		this.first = first;
		this.second = second;
		this.orderings = new ComparatorVariable[orderings.length];
		this.columns = new int[orderings.length];
		for (int i = 0; i < orderings.length; i++) {
			this.orderings[i] = orderings[i].getFirst();
			this.columns[i] = orderings[i].getSecond();
		}
		for (Variable[] row : rows) {
			for (Variable v : row) {
				if (!position.containsKey(v)) {
					position.put(v, position.size());
				}
			}
		}
	}

	private static boolean fixed(Variable[] row) {
		for (Variable v : row) {
			if (!v.singleton()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the orderings put row before best.
	 */
	private boolean before(Variable[] row, Variable[] best) {
		for (int i = 0; i < orderings.length; i++) {
			int compare = orderings[i].compare(best[columns[i]], row[columns[i]]);
			if (compare != 0) {
				return compare < 0;
			}
		}
		return false;
	}

	@Override
	public IntVar getChoiceVariable(int index) {
		int fixedNow = 0;
		Variable[] best = null;
		for (Variable[] row : rows) {
			if (fixed(row)) {
				fixedNow++;
			}
			else if (best == null || before(row, best)) {
				best = row;
			}
		}
		if (pl != null && fixedNow > fixedRows) {
			pl.work(fixedNow - fixedRows);
			fixedRows = fixedNow;
		}
		if (best == null) {
			return null;
		}
		for (column = 0; best[column].singleton(); column++) {
		}
		current = best[column];
		return current;
	}

	@Override
	public int getChoiceValue() {
		return (column == 0 ? first : second).indomain(current);
	}

	@Override
	public PrimitiveConstraint getChoiceConstraint(int index) {
		return null;
	}

	@Override
	public Map<IntVar, Integer> getVariablesMapping() {
		return position;
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public Variable getLastChoice() {
		return current;
	}
}
