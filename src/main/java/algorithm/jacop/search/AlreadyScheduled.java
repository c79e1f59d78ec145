/*
 * Variable comparator that ranks a variable by how many of its joint partners are already fixed
 * with a satisfied linking constraint. jointMatches maps each variable to (constraint, partner)
 * pairs and is cloned at construction, so later changes to the caller's map do not reach it.
 * maximizeRest flips the sort direction, letting a search pick either the most or the least
 * already-tied variable first.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.core.Variable;

import common.HashListMap;
import common.Tuple;

import java.util.ArrayList;
import java.util.List;

public class AlreadyScheduled implements ComparatorVariable
{
    private boolean maximizeRest;

    private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;

    public AlreadyScheduled(boolean maximizeRest, HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches){
        this.maximizeRest = maximizeRest;
        this.jointMatches = jointMatches.clone();
        for (Variable t : new ArrayList<Variable>(this.jointMatches.keySet()))
        {
            for (Tuple<PrimitiveConstraint, Variable> oo : new ArrayList<Tuple<PrimitiveConstraint,Variable>>(this.jointMatches.get(t)))
            {
            }
        }
    }
    
    /**
     * Walks the pairs of value, and for each pair not yet in key's list adds a pair whose
     * constraint is the And of the incoming constraint and the pair's constraint, then recurses
     * from that pair's partner to extend the chain.
     */
    private void grow(Variable key, Variable value, PrimitiveConstraint constraint)
    {
        for (Tuple<PrimitiveConstraint, Variable> oo : new ArrayList<Tuple<PrimitiveConstraint,Variable>>(this.jointMatches.get(value)))
        {
            if (!this.jointMatches.get(key).contains(oo))
            {
                PrimitiveConstraint and = new And(constraint, oo.getFirst());
                jointMatches.get(key).add(Tuple.create(and, oo.getSecond()));
                grow(key, oo.getSecond(), and);
            }
            
        }
    }

    @Override
    public int compare(float leftMetric, Variable var)
    {
        float rightMetric = metric(var);
        // Only the signs -1, 0 or 1 come back; e.g. left 2, right 3 with maximizeRest gives
        // signum(1) = 1, and without it -1.
        if (maximizeRest)
        {
            return (int) Math.signum(rightMetric - leftMetric);
        }
        else
        {
            return (int) Math.signum(leftMetric - rightMetric);
        }
    }

    @Override
    public int compare(Variable leftVar, Variable rightVar)
    {
        float leftMetric = metric(leftVar);
        return compare(leftMetric, rightVar);
    }

    @Override
    public float metric(Variable var)
    {
        // A partner counts only when it is a single value and its constraint reports satisfied; a
        // variable whose partners are all still open scores 0.
        int metric = 0;
        List<Tuple<PrimitiveConstraint, Variable>> list = jointMatches.get(var);
        for (Tuple<PrimitiveConstraint, Variable> t : list)
        {
            // Count joint variables that are already fixed with a satisfied constraint.
            if (t.getSecond().singleton() && t.getFirst().satisfied())
            {
                metric++;
            }
        }
        return metric;
    }

}
