package algorithm.jacop.search;

import java.util.Arrays;

import org.jacop.core.IntVar;

import algorithm.jacop.core.Variable;

/**
 * Picks the variable that the ordering puts first (later orderings break ties, the input order
 * breaks the rest) and the value the value choice gives it.
 */
public class SimpleSelect extends org.jacop.search.SimpleSelect<IntVar> implements SelectChoicePoint {

	private Variable last;

	public SimpleSelect(Variable[] variables, ComparatorVariable varSelect, Indomain indomain) {
		super(variables, Adapters.comparator(varSelect), Adapters.indomain(indomain));
	}

	public SimpleSelect(Variable[] variables, Indomain indomain, ComparatorVariable... varSelects) {
		super(variables, Adapters.comparator(varSelects.length == 0 ? null : varSelects[0]),
				varSelects.length < 2 ? null : Adapters.chain(Arrays.copyOfRange(varSelects, 1, varSelects.length)),
				Adapters.indomain(indomain));
	}

	/**
	 * The number of variables to label.
	 */
	public int getSize() {
		return getVariablesMapping().size();
	}

	@Override
	public IntVar getChoiceVariable(int index) {
		IntVar choice = super.getChoiceVariable(index);
		if (choice != null) {
			last = (Variable) choice;
		}
		return choice;
	}

	@Override
	public Variable getLastChoice() {
		return last;
	}
}
