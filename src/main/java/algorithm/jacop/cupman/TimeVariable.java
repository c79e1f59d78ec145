/*
 * Solver variable for a match start time, stored as minutes offset by 10000, so the free range
 * 10000..11680 spans 1680 minutes. formatDomain turns these values back into hour, minute and day,
 * and manifest converts the assigned minute into milliseconds added to the edition day's start.
 * Duration is only stored here, set through ScheduleVariables.setDuration.
 */
package algorithm.jacop.cupman;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;

import common.Util;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class TimeVariable extends ScheduleVariable
{
    public int duration;

    public TimeVariable(ScheduleVariables variables, Store store, String id)
    {
        super(variables, store, "TIME_" + id, 10000, 11680);
    }

    public TimeVariable(ScheduleVariables variables, Store store, String id, int fixedTime)
    {
        super(variables, store, "TIME_" + id, fixedTime, fixedTime);
    }
    
    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    @Override
    public String getName()
    {
        return id;
    }

    @Override
    public String formatDomain(Domain d)
    {
        // Subtracting 10000 gives minutes from the base; e.g. 11530 gives 1530 minutes, hour
        // (1530/60)%24 = 1, minute 30, day 1530/1440 = 1.
        int h_min = ((d.min() - 10000) / 60) % 24;
        int m_min = (d.min() - 10000) % 60;

        if (d.singleton())
        {
            // With the value above this renders "01:30x1]".
            return String.format("%s:%sx%s]", Util.pad(h_min, "0", 2), Util.pad(m_min, "0", 2), (d.min() - 10000) / (24 * 60));
        }
        else
        {
            int h_max = ((d.max() - 10000) / 60) % 24;
            int m_max = (d.max() - 10000) % 60;

            // An open range prints both ends and the size of this variable's own domain, e.g.
            // "{00:00x0-04:00x1}[1681]" for the full free range.
            return String.format("{%s:%sx%s-%s:%sx%s}[%d]", Util.pad(h_min, "0", 2), Util.pad(m_min, "0", 2), (d.min() - 10000) / (24 * 60), Util.pad(h_max, "0",
                    2), Util.pad(m_max, "0", 2), (d.max() - 10000) /
                    (24 * 60), domain.getSize());
        }
    }

    public void manifest(ScheduleChanges changes, Match match, EditionDay day)
    {
        // Uses the group's time variable's max, which equals the assigned value once it is a
        // single value; the largest offset, 1680 minutes, is 100800000 ms and fits in an int.
        int time = (variables.timeVariable.domain.max() - 10000) * 60 * 1000;
        long startDay = day.getDate().getTime();
        changes.schedule(match, Util.createFromMillis(startDay + time));
    }

}
