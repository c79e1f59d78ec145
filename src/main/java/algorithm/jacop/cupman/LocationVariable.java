/*
 * Solver variable whose integer values are keys into a map of arenas, so a solved value picks the
 * arena a match is played in. The constructor prefixes the name with LOCATION_ and keeps the arena
 * map for formatting and manifesting. When search has fixed the value, manifest hands the arena
 * for it to the schedule changes.
 */
package algorithm.jacop.cupman;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;

import common.Util;
import common.context.Context;

import java.util.Map;

import modules.cup.iface.Match;
import modules.schedule.iface.Arena;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class LocationVariable extends ScheduleVariable
{
    private Map<Integer, Arena> arenas;
    
    public ScheduleVariables variables;

    public LocationVariable(ScheduleVariables variables, Map<Integer, Arena> arenas, Store store, String name,
            Domain domain)
    {
        super(variables, store, "LOCATION_" + name, domain);
        this.variables = variables;
        this.arenas = arenas;
    }

    /**
     * Starts at 1 until ScheduleVariables.setResources overrides it.
     */
    public int resources = 1;
    
    public void setResources(int resources)
    {
        this.resources = resources;
    }

    @Override
    public String getName()
    {
        return id;
    }

    @Override
    public String formatDomain(Domain d)
    {
        if (d.singleton())
        {
            // A fixed value is shown with its arena, e.g. "3 = " plus the formatted name of arena
            // 3; a fixed value with no key in the map makes get return null and the call throw
            // NullPointerException.
            return "" + d.min() + " = " + arenas.get(d.min()).getName().format(Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"));
        }
        else
        {
            // The open case prints this variable's own current domain and its size, not the d
            // argument.
            return Util.cutStringMiddle(domain.toString(), 50) + "[" + domain.getSize() + "]";
        }
    }

    public void manifest(ScheduleChanges changes, Match match)
    {
        // Reads domain.min(), which is the assigned arena once the domain is a single value.
        changes.schedule(match, arenas.get(domain.min()));
    }
}
