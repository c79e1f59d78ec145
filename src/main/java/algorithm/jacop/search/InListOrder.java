/*
 * Variable comparator that orders time and location variables by the position of their match in a
 * given list, so matches are labelled in that order. The list is copied at construction, and a
 * variable's position is found by indexOf on the match of its owning MatchVariables.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.TimeVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Match;

public class InListOrder implements ComparatorVariable
{
    private List<Match> matches;

    public InListOrder(Collection<Match> matches)
    {
        this.matches = new ArrayList<Match>(matches);
    }
    @Override
    public int compare(float metric, Variable var)
    {
        // The metric is truncated to int before subtracting, and the result is the raw difference,
        // not only a sign.
        return -(int)(metric - (int)metric(var));
    }

    @Override
    public int compare(Variable leftVar, Variable rightVar)
    {
        // Equals metric(right) - metric(left); e.g. left at index 1 and right at index 4 gives 3.
        return -((int)metric(leftVar) - (int)metric(rightVar));
    }

    @Override
    public float metric(Variable var)
    {
        Match m = null;
        
        if (var instanceof LocationVariable)
        {
            // The cast requires the owning group to be a MatchVariables; any other group throws
            // ClassCastException.
            m = ((MatchVariables)((LocationVariable) var).variables).match;
        }
        if (var instanceof TimeVariable)
        {
            m = ((MatchVariables)((TimeVariable) var).variables).match;
        }
        
        if (m != null)
        {
            // A match missing from the list gives -1, which sorts like a position before the
            // first.
            return matches.indexOf(m);
        }

        // Variables of any other type score 0, the same as the first match.
        return 0;
    }
}
