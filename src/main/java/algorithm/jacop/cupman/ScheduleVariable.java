/*
 * Abstract base for the schedule's solver variables, keeping a back-reference to the
 * ScheduleVariables group that owns it. toString joins the subclass's getName with its
 * formatDomain, applied to a Domain built from the current domain, to give lines such as
 * "TIME_x=...".
 */
package algorithm.jacop.cupman;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

public abstract class ScheduleVariable extends Variable
{
    public ScheduleVariables variables;


    public ScheduleVariable(ScheduleVariables variables, Store store, String id, int min, int max)
    {
        super(store, id, min, max);
        this.variables = variables;
    }

    public ScheduleVariable(ScheduleVariables variables, Store store, String id, Domain domain)
    {
        super(store, id, domain);
        this.variables = variables;
    }

    @Override
    public String toString()
    {
        return getName() + "=" + formatDomain(Domain.of(domain));
    }

    public abstract String getName();

    public abstract String formatDomain(Domain d);

}
