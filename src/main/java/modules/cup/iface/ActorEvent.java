/*
 * Declares a match event bound to an actor, a team and possibly a player, carrying the name and
 * shirt number. hasPlayer and hasPublicPlayer report whether a player or a public player is
 * linked, and switchActor changes the event's actor in place.
 */
package modules.cup.iface;

import common.name.Name;

import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;

public interface ActorEvent extends BaseEvent
{
    public Goal.Actor getActor();
    public Team getTeam();
    public Integer getPlayerId();
    public Player getPlayer();
    public Player getPublicPlayer();
    public void setPlayer(Player player);
    public Name getName();
    public int getShirtNumber();
    public void setShirtNumber(int nr);
    public void switchActor();
    public boolean hasPlayer();
    public boolean hasPublicPlayer();
}
