/*
 * Contract for ordering solver variables by a float metric, comparing either two variables or a
 * precomputed metric against a variable.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;

public interface ComparatorVariable
{
    public int compare(float metric, Variable var);

    public int compare(Variable leftVar, Variable rightVar);
    
    public float metric(Variable var);
}
