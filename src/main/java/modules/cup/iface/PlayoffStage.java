/*
 * Subtype of Stage that adds no members, so it marks playoff stages by type alone.
 */
package modules.cup.iface;

public interface PlayoffStage extends Stage
{
}
