package algorithm.jacop.search;

import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import java.util.ArrayList;

/**
 * SingletonVariableList is an arrayList which will always return the same
 * object for any element.
 */

public class SingletonVariableList extends ArrayList<Variable> {

	public SingletonVariableList(Store store, int value, int size) {
		// Every slot holds this one instance with domain value..value. A size of zero or less
		// gives an empty list.
		Variable singleton = new Variable (store, value, value);
		for (int i=0; i<size; i++)
			add(singleton);
	}

}
