package common.compare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Allows for using several {@link Comparator}s
 * 
 *
 * @param <T> The class to compare
 */
public abstract class MultiComparator<T> implements Comparator<T> {
    
    /**
     * Order matters: earlier comparators take precedence, and later ones only break ties.
     */
    protected List<Comparator<T>> comparators = new ArrayList<Comparator<T>>();
  
    /**
     * Leaves the list empty for subclasses that fill it themselves.
     */
    protected MultiComparator() {}
    
    /**
     * createComparator is called from this constructor, before any subclass field initialisers
     * have run.
     */
    public MultiComparator(List<String> compList) {
        this();
        createComparators(compList);
    }

    /**
     * Create the {@link Comparator}s
     * 
     * Called immediately after instantiation
     */
    protected void createComparators(List<String> compList) {
        // A name that fails is printed and skipped, so the list can end up shorter than compList.
        Iterator<String> it = compList.iterator();
        while (it.hasNext()) {
            try {
                comparators.add(createComparator(it.next()));
            } catch (InvalidComparatorException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates a {@link Comparator} out of the given string
     * 
     * @param name The name of the comparator
     * @return The comparator
     * @throws InvalidComparatorException If the name is not valid
     */
    protected abstract Comparator<T> createComparator(String name) throws InvalidComparatorException;

	/**
     * Uses the {@link Comparator}s defined in the constructor to sort two objects
     * 
     * @param first The first object
     * @param second The second object
     * @return <0 if first is more important, >0 if second is, 0 if equal
     */
    @Override
    public int compare(T first, T second) {
        
        // The first non-zero result wins. With no comparators, every pair compares as equal.
        Iterator<Comparator<T>> it = comparators.iterator();
        while(it.hasNext()) {
            Comparator<T> curComp = it.next();
            int i = curComp.compare(first, second);
            if(i != 0) {
                return i;
            }
        }
        
        return 0;
    }
    
}
