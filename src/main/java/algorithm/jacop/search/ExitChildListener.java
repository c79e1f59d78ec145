package algorithm.jacop.search;

import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Variable;

/**
 * Callbacks when search leaves the left or right child of a variable assignment (var = val) or of
 * a primitive constraint. Only the left-child calls return a value.
 */
public interface ExitChildListener
{
    
    /**
     * Handles the left child of a primitive constraint.
     * 
     * @param leftChild
     * @param consistent
     */
    public boolean leftChild(PrimitiveConstraint leftChild, boolean consistent);

    /**
     * Children can be set as an array or as one listener.
     */
    public void setChildrenListeners(ExitChildListener[] listeners);
    
    public void setChildrenListeners(ExitChildListener listener);
    
    /**
     * Handles the left child of a variable assignment.
     * 
     * @param var
     * @param val
     * @param consistent
     */
    public boolean leftChild(Variable var, int val, boolean consistent);
    
    /**
     * Handles the right child of a variable assignment.
     * 
     * @param var
     * @param val
     * @param consistent
     */
    public void rightChild(Variable var, int val, boolean consistent);
    
    /**
     * Handles the right child of a primitive constraint.
     * 
     * @param rightChild
     * @param consistent
     */
    public void rightChild(PrimitiveConstraint rightChild, boolean consistent);

}
