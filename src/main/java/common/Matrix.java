package common;

import java.util.ArrayList;
import java.util.List;

/**
 * 2-dimensional list for datatypes
 *
 * @param <S>
 *            type
 */
public class Matrix < S > {

	/**
	 * Rows may have different lengths; add and set need addRow to have created the row first.
	 */
	private List < List < S >> matrix = new ArrayList < List < S >>();

	public void clear() {
		matrix.clear();
	}

	public int rows() {
		return matrix.size();
	}

	/**
	 * @return the number of columns in the row, or 0 if the row does not exist
	 */
	public int columns(final int row) {
		// A negative row passes this check and then throws in get.
		if (rows() > row) {
			return matrix.get(row).size();
		}
		return 0;
	}

	public S get(final int i, final int j) {
		return matrix.get(i).get(j);
	}

	public List < S > removeRow(final int row) {
		return matrix.remove(row);
	}

	public S remove(final int row, final int column) {
		return matrix.get(row).remove(column);
	}

	public void set(final int row, final int column, final S value) {
		matrix.get(row).set(column, value);
	}

	public void addRow() {
		matrix.add(new ArrayList < S >());
	}

	public void add(final int row, final S value) {
		matrix.get(row).add(value);
	}

	/**
	 * Every row must have this column, otherwise remove throws.
	 */
	public void removeColumn(int column) {
		for (List < S > row : matrix) {
			row.remove(column);
		}
	}

}
