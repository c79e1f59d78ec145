/*
 * Record of one step of a depth-first search: the depth, the variable and value tried, and the
 * variable and constraint that failed, printed by toString as a multi-line report.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.core.Variable;

import common.Util;

public class DepthFirstLogItem
{
    public Variable currentVariable;
    
    public int val;
    
    public Variable failVariable;
    
    public Constraint failConstraint;
    
    public int depth;
    
    public DepthFirstLogItem(int depth, Variable currentVariable, int val, Variable failVariable, Constraint failConstraint)
    {
        this.depth = depth;
        this.currentVariable = currentVariable;
        this.val = val;
        this.failVariable = failVariable;
        this.failConstraint = failConstraint;
        // The constraint text is fixed at construction from the constraint's toString and its
        // simple class name through Util.coalesce.
        this.constraintString = failConstraint == null ? "(no constraint)" : Util.coalesce(new String[] {failConstraint.toString(), failConstraint.getClass().getSimpleName()});
    }
    
    /**
     * This initializer runs before the constructor body, so the constructor's value always
     * replaces the empty string.
     */
    public String constraintString = "";
    
    @Override
    public String toString()
    {
        String fvString = failVariable == null ? "(no variable)" : failVariable.id;
        // A null failing variable prints as "(no variable)", but currentVariable must not be null.
        return String.format("Depth: %d\n\t(Fail: %s, %s)\n\t(Current: %s = %s)\n", depth, constraintString, fvString, currentVariable.id, val);
    }
}
