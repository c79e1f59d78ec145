/*
 * A read-only view of a scheduling problem: a label, plus the arena, date and matches it concerns.
 */
package renterio.schedulenew.bundle.cupmanager;

import java.util.Date;
import java.util.List;

import modules.cup.iface.Match;
import modules.schedule.iface.Arena;

public interface SchedulingWarning {
    public String getLabel();

    public Arena getArena();

    public Date getDate();

    public List<Match> getMatches();
}
