package algorithm.jacop.search;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

/**
 * Chooses the value search tries next. The Variable form can use data kept per variable; the
 * Domain form sees only the values.
 */
public interface Indomain
{

    /**
     * Specify the way in which each value is chosen from a domain.
     * 
     * @param d the domain from which the value will be taken.
     * @return the value which will be tried for the given domain.
     */
    public int indomain(Domain d);

    /**
     * Specify the way in which each variable is assigned/guessed.
     * 
     * @param var the variable from which the value will be taken.
     * @return the value which will be tried for a given variable.
     */
    public int indomain(Variable var);
}
