package common;

import java.io.Serializable;

/**
 * Class for holding a pair(tuple) of two arbitrary types
 *
 * @param <T1> Type of first element
 * @param <T2> Type of second element
 */
public class Tuple<T1,T2> implements Serializable {

	/**
	 * Changing this value makes previously serialized tuples fail to deserialize.
	 */
	private static final long serialVersionUID = 6800171846401505126L;
	
    
    private T1 object1;    
    private T2 object2;
    
    /**
	 * Creates tuple 
	 * 
	 * @param one First element
	 * @param two Second element
	 * @return New tuple instance
	 */
	public static <S,T> Tuple<S,T> create(S one, T two) {
    	// Type arguments are inferred from the arguments, so callers need not repeat them.
    	return new Tuple<S,T>(one, two);
    }

    /**
     * Creates tuple with specified element values
     * 
     * @param object1 First element
     * @param object2 Second element
     */
    public Tuple(T1 object1, T2 object2) {
    	this.object1 = object1;
    	this.object2 = object2;
    }
    
    /**
     * Retrieves first element
     * 
     * @return First element
     */
    public T1 getFirst() {
    	return object1;
    }
    
    /**
     * Retrieves second element
     * 
     * @return The second element
     */
    public T2 getSecond() {
    	return object2;
    }
    
    /**
     * Sets the values of the elements
     * 
     * @param one First element
     * @param two Second element
     */
    public void set(T1 one, T2 two) {
    	this.object1 = one;
    	this.object2 = two;
    }

    @Override
    public String toString() {
        return "T:(" + object1 + ", " + object2 + ")";
    }

    /**
     * Compares this instance with the given object.
     * Returns true only if:
     *  1) The argument is not null,
     *  2) The argument is a Tuple and
     *  3) The two elements in the Tuple is equal to the
     *     corresponding elements in this Tuple
     *     
     *  @param obj Object to compare with
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof Tuple))
            return false;
        Tuple<?,?> t = (Tuple<?,?>) obj;
        // Any two Tuples can compare equal whatever their declared type parameters, since those
        // are erased at runtime.
        return Util.equals(object1, t.object1) && Util.equals(object2, t.object2);

    }

    /**
     * Calculates the hash code for this tuple based on the elements in it.
     * Null is replaced by the string "null" before computing the hash.
     * The encoding used is:
     * <pre>
     * hash = [object1.hashCode] * 37 + [object2.hashCode]
     * </pre>
     * This makes sure the ordering is important in the hash code!
     */
    public int hashCode() {
        // A null element hashes like the string "null". For ("a", "b"): 97 * 37 + 98 = 3687, but
        // swapped gives 98 * 37 + 97 = 3723. The int arithmetic wraps on overflow.
        return (Util.coalesce(object1, "null").hashCode()) * 37 + Util.coalesce(object2, "null").hashCode();
    }

    /**
     * Sets the value for the second element
     * 
     * @param object New second element
     */
	public void setSecond(T2 object) {
		// Setters change hashCode, so a tuple must not be modified while it is a key in a
		// hash-based map or set.
		object2 = object;
	}

    public void setFirst(T1 object) {
        object1 = object;
    }
}
