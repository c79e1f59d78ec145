/*
 * Variable comparator scoring a variable as its priority times a value derived from the value the
 * given Indomain would choose for it. The Priority and DomainValue callbacks supply the two
 * factors, so the ranking depends only on them and on the Indomain.
 */
package algorithm.jacop.search;

import algorithm.jacop.core.Variable;

public class BestDomainByPriority implements ComparatorVariable
{
    private Priority priority;

    private DomainValue value;

    private Indomain indomain;
    
    public interface Priority
    {
        public int getPriority(Variable var);
    }
    
    public interface DomainValue
    {
        public int getValue(int value);
    }
    
    public BestDomainByPriority(Indomain indomain, Priority priority, DomainValue value)
    {
        this.indomain = indomain;
        this.value = value;
        this.priority = priority;
    }
    
    @Override
    public int compare(float leftMetric, Variable var)
    {
        // Negated so a larger left metric yields a positive result; e.g. left 6, right 4 gives
        // -signum(-2) = 1.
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
        int _indomain = indomain.indomain(var);
        int _value = value.getValue(_indomain);
        int _priority = priority.getPriority(var);
        // Multiplied in int before widening to float, so large products can overflow before
        // conversion.
        float metric = _priority * _value;
        return metric;
    }
}
