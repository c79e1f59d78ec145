/*
 * Variable comparator and tie-break source built on counters that track, per variable, how many
 * assignments fall in a target domain against a lower limit. addCounter records each (counter
 * variable, limit, domain) for a variable; metric rates the value the configured Indomain would
 * choose, and domainMetric rates any given value. setIndomain must run before metric is used, and
 * DomainMostUsed calls domainMetric to break ties.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Variable;

import common.HashListMap;

import java.util.List;

public class IndomainCountOrder implements ComparatorVariable
{
    private Indomain indomain;
    /**
     * One counter entry: a counter variable whose minimum is read as the current count, the lower
     * limit it aims for, and the domain of values it counts.
     */
    public class CountDomainData
    {
        int lowerLimit;
        Variable counter;
        Domain domain;
    }

    private HashListMap<Variable, CountDomainData> counters = new HashListMap<Variable, CountDomainData>();

    public void setIndomain(Indomain indomain)
    {
        this.indomain = indomain;
    }

    @Override
    public int compare(float leftMetric, Variable var)
    {
        return -(int) Math.signum(metric(var) - leftMetric);
    }

    @Override
    public int compare(Variable leftVar, Variable rightVar)
    {
        return compare(metric(leftVar), rightVar);
    }

    
    
    @Override
    public float metric(Variable var)
    {
        List<CountDomainData> datas = counters.get(var);

        int metric = 0;
        // The Indomain is called once per counter and returns the same value each time for an
        // unchanged variable.
        for (CountDomainData data : datas)
        {
            int _indomain = indomain.indomain(var);
            int count = data.counter.min();

            if (data.domain.contains(_indomain))
            {
                // A value in the domain scores lowerLimit - count, e.g. limit 3 and count 1 adds
                // 2; outside it scores count - lowerLimit.
                metric += (data.lowerLimit - count);
            }
            else
            {
                metric += (count - data.lowerLimit);
            }
        }
        // Minimize variablecount
        return -metric;
    }

    
    /**
     * Each counter below its limit gives +1 to a value in its domain and -1 to other values; each
     * counter above it does the reverse; one exactly at the limit adds nothing.
     */
    public int domainMetric(Variable v, int value)
    {
        int count = 0;
        
        for (CountDomainData data : counters.get(v))
        {
            int min = data.counter.min();
            boolean isGood = data.domain.contains(value);
            
            if (min < data.lowerLimit)
            {
                count += isGood ? 1 : -1;
                
            }
            else if (min == data.lowerLimit)
            {
                
            }
            else
            {
                count += isGood ? -1 : 1;
            }
            
        }
        
        // Example: a counter at 1 with limit 3 and another at 5 with limit 3, value in both
        // domains, gives +1 - 1 = 0.
        return count;
    }
    
    public void addCounter(Variable v, Variable counter, int lowerLimit, Domain domain)
    {
        CountDomainData cdd = new CountDomainData();
        cdd.counter = counter;
        cdd.domain = domain;
        cdd.lowerLimit = lowerLimit;
        // A variable may collect several counters, and all of them are summed by metric and
        // domainMetric.
        counters.add(v, cdd);
    }
}
