package algorithm.jacop.search;

import org.jacop.core.IntVar;

import algorithm.jacop.core.Variable;

/**
 * Picks the next variable and value of a search.
 */
public interface SelectChoicePoint extends org.jacop.search.SelectChoicePoint<IntVar> {

	/**
	 * The variable of the latest choice, null before the first.
	 */
	public Variable getLastChoice();
}
