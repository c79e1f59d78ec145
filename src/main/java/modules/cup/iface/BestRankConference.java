/*
 * A Division that also exposes a rank and reports whether any of its teams are tied.
 */
package modules.cup.iface;

public interface BestRankConference extends Division
{
    public int getRank();
    public boolean hasTiedTeams();
}
