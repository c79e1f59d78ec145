/*
 * A BaseTeam that copies another team, which getOriginal returns.
 */
package modules.cup.iface;

public interface CloneTeam extends BaseTeam
{
    public Team getOriginal();
}
