/*
 * Value-choice strategy that picks which domain value to try for a variable, preferring the value
 * with the lowest ground cost from a DomainWeightDistribution. Ties fall through, in order, to
 * weight, to a per-value usage count, to avoiding a bad domain, to the IndomainCountOrder's metric
 * and finally to the smaller value. indomain(Variable) routes variables: fixed-order ones use
 * ground cost only and no initial-solution hint, others may take a hint from an initial solution
 * and use their own bad domain. The setters configure this state and should run before search
 * starts.
 */
package algorithm.jacop.search;

import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import org.jacop.core.IntDomain;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.MatchVariables;

import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import modules.cup.iface.Match;

public class DomainMostUsed implements Indomain
{
    private DomainWeightDistribution weightConstraint;

    /**
     * Counts per domain value; a higher count wins ties, and a value with no entry counts as 0.
     */
    private Map<Integer, Integer> domainValues = new HashMap<Integer, Integer>();

    /**
     * Per variable, a domain of values to steer away from and an integer that goes with it;
     * variables with no entry use EMPTY_DOMAIN.
     */
    private Map<Variable, Tuple<Domain, Integer>> badDomains = new HashMap<Variable, Tuple<Domain,Integer>>();

    /**
     * Replaced by a HashSet in setFixedOrder; until then it is an empty list.
     */
    private Collection<Variable> fixedOrder = new ArrayList<Variable>();

    private HashMap<Variable, Integer> initialSolution;
    
    /**
     * Must be set before any tie reaches the count step with a non-null variable, or domainMetric
     * is called on null.
     */
    private IndomainCountOrder ico;

    /**
     * Empty domain - for variables with no bad domains.
     */
    private static final Domain EMPTY_DOMAIN = new IntervalDomain();

    public DomainMostUsed(DomainWeightDistribution weightConstraint)
    {
        this.weightConstraint = weightConstraint;
    }

    public void setCountOrder(IndomainCountOrder ico)
    {
        this.ico = ico;
    }
    
    public void setDomainValues(Map<Integer, Integer> domainValues)
    {
        this.domainValues = domainValues;
    }

    public void setBadDomains(Map<Variable, Tuple<Domain, Integer>> badDomains)
    {
        this.badDomains = badDomains;
    }

    @Override
    public int indomain(Domain domain)
    {
        // Called with no variable, no bad domain and no hint, so ties end at the smaller value.
        return indomain(domain, EMPTY_DOMAIN, 0, false, -1, null);
    }

    public int indomain(IntDomain domain, Domain badDomain, int badDomainValue, boolean noWeight, int initialSolution, Variable var)
    {
        // Any domain whose minimum is above 10000 returns that minimum directly and skips all
        // weighing.
        if (domain.min() > 10000)
        {
            return domain.min();
        }

        // -1 means no hint; a hint that has been pruned from the domain is ignored and the scan
        // below runs instead.
        if (initialSolution > -1 && domain.contains(initialSolution))
        {
            return initialSolution;
        }
        ValueEnumeration ve = domain.valueEnumeration();

        // Returned as is if the enumeration yields no value.
        int next = 0;
        float weight = Float.MAX_VALUE;
        float ground = Float.MAX_VALUE;

        boolean nextInBadDomain = false;
        int nextBadDomainValue = 0;

        int idomainCount = 0;
        // Worked case: domain {1,2,3} with ground costs 5, 3, 3 and equal weights for 2 and 3,
        // counts 2→1, 3→2: 1 is taken first, 2 replaces it on lower ground, and 3 ties on ground
        // and weight but wins on count, so 3 is returned.
        while (ve.hasMoreElements())
        {
            int value = ve.nextElement();
            float current = weightConstraint.ground(value);
            if (current < ground)
            {
                ground = current;

                // Re-evaluate.
                weight = noWeight ? weightConstraint.ground(value) : weightConstraint.weight(value);
                next = value;
                nextInBadDomain = badDomain.contains(next);
                nextBadDomainValue = badDomainValue;

                continue;
            }

            if (current == ground)
            {
                // Re evaluate
                current = noWeight ? weightConstraint.ground(value) : weightConstraint.weight(value);
                if (current < weight)
                {
                    weight = current;

                    // New best domain value.
                    next = value;
                    nextInBadDomain = badDomain.contains(next);
                    nextBadDomainValue = badDomainValue;

                    continue;
                }
                else if (current == weight)
                {
                    // Missing counts become 0 through Util.coalesce, so the lookups never unbox
                    // null.
                    int valueNext = Util.coalesce(new Integer[] { domainValues.get(next), 0 });
                    int valueValue = Util.coalesce(new Integer[] { domainValues.get(value), 0 });

                    if (valueValue > valueNext)
                    {
                        // New best domain value.
                        next = value;
                        nextInBadDomain = badDomain.contains(next);
                        nextBadDomainValue = badDomainValue;

                        continue;
                    }
                    else if (valueValue == valueNext)
                    {
                        // A value outside the bad domain replaces a current choice that is inside
                        // it.
                        if (nextInBadDomain && !badDomain.contains(value))
                        {
                            next = value;
                            nextInBadDomain = badDomain.contains(next);
                            nextBadDomainValue = badDomainValue;

                            continue;
                        }
                        else if (nextInBadDomain && badDomain.contains(value)
                        )
                        {
                            if (nextBadDomainValue > badDomainValue)
                            {
                                next = value;
                                nextInBadDomain = badDomain.contains(next);
                                nextBadDomainValue = badDomainValue;

                                continue;
                            }
                            else if (nextBadDomainValue == badDomainValue)
                            {
                                // With a variable, the higher domainMetric wins and equal metrics
                                // keep the smaller value.
                                if (var != null)
                                {
                                    int valueCount = ico.domainMetric(var, value);
                                    int nextCount = ico.domainMetric(var, next);
                                    if (valueCount > nextCount)
                                    {
                                        next = value;
                                        nextInBadDomain = badDomain.contains(next);
                                        nextBadDomainValue = badDomainValue;
                                    }
                                    else if (valueCount == nextCount && value < next)
                                    {
                                        next = value;
                                        nextInBadDomain = badDomain.contains(next);
                                        nextBadDomainValue = badDomainValue;
                                    }
                                    
                                    continue;
                                }
                                // With no variable only the smaller value replaces the choice.
                                if (value < next)
                                {
                                    next = value;
                                    nextInBadDomain = badDomain.contains(next);
                                    nextBadDomainValue = badDomainValue;
                                }

                                continue;
                            }
                        }
                        else if (!nextInBadDomain && !badDomain.contains(value))
                        {
                            if (var != null)
                            {
                                int valueCount = ico.domainMetric(var, value);
                                int nextCount = ico.domainMetric(var, next);
                                if (valueCount > nextCount)
                                {
                                    next = value;
                                    nextInBadDomain = badDomain.contains(next);
                                    nextBadDomainValue = badDomainValue;
                                }
                                else if (valueCount == nextCount && value < next)
                                {
                                    next = value;
                                    nextInBadDomain = badDomain.contains(next);
                                    nextBadDomainValue = badDomainValue;
                                }
                                
                                continue;
                            }
                            if (value < next)
                            {
                                next = value;
                                nextInBadDomain = badDomain.contains(next);
                                nextBadDomainValue = badDomainValue;
                            }

                            continue;
                        }
                        continue;

                    }
                    continue;
                }
            }
        }

        if (next == 4)
        {
            return next;
        }
        
        return next;
    }

    @Override
    public int indomain(Variable var)
    {
        // Fixed-order variables are checked first, so a bad domain or initial solution recorded
        // for them is never used.
        if (fixedOrder.contains(var))
        {
            // Fixed-order time or location variable: choose by ground value only.
            return indomain(var.domain, EMPTY_DOMAIN, 0, true, -1, var);
        }
        if (!badDomains.containsKey(var))
        {
            return indomain(var.domain, EMPTY_DOMAIN, 0, false, getInitialSolution(var), var);
        }
        Tuple<Domain, Integer> tuple = badDomains.get(var);
        return indomain(var.domain, tuple.getFirst(), tuple.getSecond(), false, getInitialSolution(var), var);
    }

    public int getInitialSolution(Variable v)
    {
        // Returns -1 when no initial solution is set or the variable is absent from it.
        if (initialSolution != null && initialSolution.containsKey(v))
        {
            return initialSolution.get(v);
        }
        return -1;
    }

    public void setFixedOrder(Collection<Match> matches, HashMap<Match, MatchVariables> variables)
    {
        this.fixedOrder = new HashSet<Variable>();
        for (Match m : matches)
        {
            // Each match must be a key in variables, or get returns null and the field access
            // throws.
            fixedOrder.add(variables.get(m).timeVariable);
            fixedOrder.add(variables.get(m).locationVariable);
        }
    }

    public void setInitialSolution(HashMap<Variable, Integer> initialSolution)
    {
        this.initialSolution = initialSolution;
    }
}
