package algorithm.jacop.constraints;

import algorithm.jacop.core.Constants;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * Element constraint.<br>
 * The element constraint ensures that
 * <blockquote><pre><code>
 * element( indexVar, [ l1, l2, ...,ln ], val )
 * </code></pre></blockquote>
 * <br><code>
 * l1, l2, ..., ln </code>- are integers.
 * <br><code>
 * indexVar </code>- integer variable.
 * <br><code>
 * val </code>- integer variable.
 * <br>
 * If indexVar = k (1 <=k<=n) then variable val will have the value of
 * lk. An optional shift moves the admissible index range.
 */

public class ElementInt extends Constraint implements Constants {

	/**
	 * Shared counter that gives each instance its own numberId.
	 */
	static int IdNumber = 1;

	
	static final short type = 40;

	boolean firstConsistencyCheck = true;

	int firstConsistencyLevel;

	Store currentStore = null;

	Variable index, val;

	int indexOffset = 0;
	
	/**
	 * Holds the values in the given order; array position k answers index value k + 1 +
	 * indexOffset.
	 */
	int[] list;
	
	// Contains the domains corresponding to each
	// integer value that list contains.
	
	Hashtable<Integer,Domain> Values = new Hashtable<Integer,Domain>();

	/**
	 * It creates element constraint.
	 *
	 * @param Index
	 *            index variable.
	 * @param IntV
	 *            the list of integers.
	 * @param Val
	 *            result variable.
	 */

    ElementInt(Variable Index, ArrayList<Integer> IntV, Variable Val) {

        numberId = IdNumber++;

    		index = Index;
    		val = Val;
    		// Counts index and val; each list entry adds one more in the loop.
    		numberArgs += 2;
        list = new int[IntV.size()];

        int j = 0;
        for (Integer vInt : IntV) {
            list[j] = vInt;
            // Values maps each list value to every index that holds it. With shift 0 and list [7,
            // 3, 7], 7 maps to {1, 3} and 3 maps to {2}.
            Domain oldFD = Values.get(vInt);
            if (oldFD == null)
            	Values.put(vInt, new IntervalDomain(j + 1 + indexOffset, j + 1 + indexOffset)); //lists for JaCoP start with 1
            else
                oldFD.addDom(j + 1 + indexOffset, j + 1 + indexOffset);
            numberArgs++;
            j++;
        }
		}
    
    /**
	 * It creates element constraint with a shifted index.
	 *
	 * @param Index
	 *            index variable.
	 * @param IntV
	 *            the list of integers.
	 * @param Val
	 *            result variable.
	 * @param shift
	 *            offset added to the index range.
	 */

    ElementInt(Variable Index, ArrayList<Integer> IntV, Variable Val, int shift) {
    	// This must be set before the loop, because Values is built from the shifted indices. With
    	// shift 2, the entries answer indices 3 to n + 2.
    	indexOffset = shift;

        numberId = IdNumber++;

    		index = Index;
    		val = Val;
    		numberArgs += 2;
        list = new int[IntV.size()];

        int j = 0;
        for (Integer vInt : IntV) {
            list[j] = vInt;
            Domain oldFD = Values.get(vInt);
            if (oldFD == null)
            	Values.put(vInt, new IntervalDomain(j + 1 + indexOffset, j + 1 + indexOffset)); //lists for JaCoP start with 1
            else
                oldFD.addDom(j + 1 + indexOffset, j + 1 + indexOffset);
            numberArgs++;
            j++;
        }
		}
    
    /**
	 * It creates element constraint.
	 *
	 * @param Index
	 *            index variable.
	 * @param IntArray
	 *            the array of integers.
	 * @param Val
	 *            result variable.
	 */

    ElementInt(Variable Index, int[] IntArray, Variable Val) {

        numberId = IdNumber++;

    		index = Index;
    		val = Val;
    		numberArgs += 2;
        list = new int[IntArray.length]; //order of list starts at 0

        // indexOffset stays 0 here, so the indices run from 1 to n.
        for (int i = 0; i < IntArray.length; i++) {
            int v = IntArray[i];
			Integer vInt = Integer.valueOf(v);
            list[i] = v;
            Domain oldFD = Values.get(vInt);
            if (oldFD == null)
            	Values.put(vInt, new IntervalDomain(i + 1 + indexOffset, i + 1 + indexOffset)); //lists for JaCoP start with 1
            else
                oldFD.addDom(i + 1 + indexOffset, i + 1 + indexOffset);
            numberArgs++;
		}
	}
    
    /**
	 * It creates element constraint with a shifted index.
	 *
	 * @param Index
	 *            index variable.
	 * @param IntArray
	 *            the array of integers.
	 * @param Val
	 *            result variable.
	 * @param shift
	 *            offset added to the index range.
	 */

    ElementInt(Variable Index, int[] IntArray, Variable Val, int shift) {
    	indexOffset = shift;

        numberId = IdNumber++;

    		index = Index;
    		val = Val;
    		numberArgs += 2;
        list = new int[IntArray.length]; //order of list starts at 0

        for (int i = 0; i < IntArray.length; i++) {
            int v = IntArray[i];
			Integer vInt = Integer.valueOf(v);
            list[i] = v;
            numberArgs++;
            Domain oldFD = Values.get(vInt);
            if (oldFD == null)
            	Values.put(vInt, new IntervalDomain(i + 1 + indexOffset, i + 1 + indexOffset)); //lists for JaCoP start with 1
            else
                oldFD.addDom(i + 1 + indexOffset, i + 1 + indexOffset);
            
		}
	}

    @Override
	public ArrayList<Variable> arguments() {

        ArrayList<Variable> Variables = new ArrayList<Variable>(2);

		Variables.add(index);
		Variables.add(val);

		return Variables;
	}

    @Override
	public void removeLevel(int level) {
        // Undoing the level where the index bounds were first applied resets the flag, so the next
        // consistency call applies them again.
        if (level == firstConsistencyLevel)
			firstConsistencyCheck = true;
	}

    @Override
	public void consistency(Store store) {
        int size = list.length;
		Domain IndexDom = new IntervalDomain(5);
		Domain ValDom = new IntervalDomain(5);
		
		if (firstConsistencyCheck) {
			// Index bounds are applied once per branch. The level is stored so removeLevel can
			// re-arm this step when that level is undone.
			index.domain.in(store.level, index, 1+indexOffset, size+indexOffset);
			firstConsistencyCheck = false;
			firstConsistencyLevel = store.level;
		}
		
		// Repeats the two-way narrowing until a pass triggers no new propagation. val is narrowed
		// to the values at the remaining indices, then index to the positions holding the
		// remaining values.
		while (store.newPropagation) {
			store.newPropagation = false;
			IndexDom.clear();
			ValDom.clear();

				Domain indexDom = Domain.of(index.dom());
				ValueEnumeration e = indexDom.valueEnumeration();
				while (e.hasMoreElements()) {
					// Converts a shifted 1-based index value to a 0-based array position. The
					// earlier bound of 1+indexOffset to size+indexOffset keeps it inside the
					// array.
					int valueOfElement = list[(e.nextElement()-1-indexOffset)];
					ValDom.addDom(valueOfElement, valueOfElement);
				}
				// the following line may generate ConstraintInconsistency exception  				
						
				val.domain.in(store.level, val, ValDom );
			
			Domain valDom = Domain.of(val.dom());
			ValueEnumeration e1 = valDom.valueEnumeration();
			// It creates such a Domain that is a union of all Fds that contain
		        // given value Val.
			while (e1.hasMoreElements()) {
				Domain valueDomain = Values.get(
													new Integer(e1.nextElement()));
				// Values of val that appear nowhere in list contribute no index.
				if (valueDomain != null)
					IndexDom.addDom(valueDomain);
			}

				
            index.domain.in(store.level, index, IndexDom);
        }
    }
	
    /**
	 * It specifies variables which will have pruning events propagated to given
	 * constraint.
	 */

    @Override
    public int getConsistencyPruningEvent(Variable var) {

	  // A per-variable event from consistencyPruningEvents takes precedence over the default.
	  if (consistencyPruningEvents != null) {
		// Returns consistencyPruning for var if it is in the scope of the
		// constraint.

	    Integer possibleEvent = consistencyPruningEvents.get(var);
	    if (possibleEvent != null)
	      return possibleEvent.intValue();
	  }

	  // Default event when no specific one is defined for var

	  return 2;
    }

	/**
	 * It specifies the ID of a constraint.
	 */

    @Override
    public String id() {
        if ( id != null )
            return id;
        else
	    return "elemINT" + numberId;
	}

	@Override
	public void impose(Store store) {

		index.putModelConstraint(this, getConsistencyPruningEvent(index));
		val.putModelConstraint(this, getConsistencyPruningEvent(val));
		store.addChanged(this);
		store.countConstraint();
	}

	/**
	 * It finds an index of an element such that its value is element.
	 * <em>Data members used:</em>
	 * <br>list[].
	 * @param element, the value of searched index.
	 * @return the index (0, 1, ..., n) of element.
	 */

	int indexOf(int element) {
		int i = 0;
		boolean found = false;
		
		while (!found && i < list.length ) {
			found = list[i]==element;
			i++;
		}
		// Returns the 0-based position of the first occurrence of element.
		return ( i-1 );
	}

    @Override
	public void queueVariable(int level, Variable V) {
    }

    @Override
	public void removeConstraint() {
    		index.removeConstraint(this);
    		val.removeConstraint(this);
	}

    @Override
	public boolean satisfied() {
		// Satisfied only when val is fixed and every index still possible maps to that value.
		boolean sat = val.singleton();

		if (sat) {
			int v = val.min();
			ValueEnumeration e = index.domain.valueEnumeration();
			// checks if it holds for every list element
			while (sat && e.hasMoreElements())
				sat = list[ e.nextElement()-1-indexOffset ] == v;
		}
		return sat;
	}

    /**
	 * It creates a String representing the constraint along with its variables.
	 */

    @Override	
	public String toString() {
		StringBuffer result =  new StringBuffer( id() );
		result.append(" : elementINT").append("( ").append(index).append(", [");
		for (int i=0;i<list.length;i++)
		{
			result.append(list[i]);
			if (i<list.length-1)
				result.append(", ");
		}
		result.append("], ").append(val ).append(" )");
	    return result.toString();
	}

    @Override
	public short type() {
        return type;
    }
    
    @Override
    public void increaseWeight() {
    		// Weights grow only when the inherited increaseWeight flag is set.
    		if (increaseWeight) {
    			index.weight++;
    			val.weight++;
    		}
    }

}
