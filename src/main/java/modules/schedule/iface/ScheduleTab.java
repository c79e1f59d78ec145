/*
 * A named, ranked tab of an edition that keeps a group label, a list of arenas with add and
 * remove, and an integer split position.
 */
package modules.schedule.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;

public interface ScheduleTab extends Entity
{
	public String getName();
	public String getNameString();
	public void setName(String name);
	public String getGroup();
	public void setGroup(String s);
	public List<Arena> getArenas();
	public void addArena(Arena arena);
	public void removeArena(Arena arena);
	public int getSplitAt();
	public void setSplitAt(int i);
	public int getRank();
	public void setRank(int rank);
	public Edition getEdition();
}
