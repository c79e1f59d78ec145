/*
 * Stage subtype with no members of its own.
 */
package modules.cup.iface;

public interface LeagueStage extends Stage
{
}
