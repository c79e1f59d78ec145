/*
 * Loads schedule tabs, which are rows of sched.scheduleTabs, by id, by edition, or by edition and
 * group, and lists the distinct group names used in an edition. Each instance copies name, group,
 * splitAt, rank and editionId from its row when built. Each setter updates that copy and then
 * writes the same column through set(). Arena membership lives in the sched.rel_scheduleTabArenas
 * link table and is queried again on every call rather than kept on the object.
 */
package modules.schedule.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleTab;

@EntityTable("sched.scheduleTabs")
public class ScheduleTabImpl extends EntityImpl implements ScheduleTab {

	private static final long serialVersionUID = 34543564L;
	private static final Query SQL            = new Query(ScheduleTabImpl.class, 0, "SELECT * FROM sched.scheduleTabs WHERE id = %d");
	/**
	 * No ORDER BY is given, so the group names come back in whatever order the database returns
	 * them.
	 */
	private static final Query query_groups = new Query(ScheduleTabImpl.class, 1, "SELECT DISTINCT(groupName) FROM sched.scheduleTabs WHERE editionId = %d");
	/**
	 * The group name is placed between single quotes through '%s', and the matching tabs are
	 * sorted by rank.
	 */
	private static final Query query_tabs_group = new Query(ScheduleTabImpl.class, 2, "SELECT * FROM sched.scheduleTabs WHERE editionId = %d AND groupName = '%s' ORDER by rank");
	private static final Query query_tabs = new Query(ScheduleTabImpl.class, 233, "SELECT * FROM sched.scheduleTabs WHERE editionId = %d ORDER BY rank");
	@Cached({Taints.general, Taints.location})
	private static final Query query_arenas = new Query(ScheduleTabImpl.class, 4, "SELECT * FROM sched.rel_scheduleTabArenas AS rel,\t\t\t   sched.entityView_arenas AS a \tWHERE scheduleTabId = %d AND a.id = arenaId");
	@Taint
	private static final Query query_add_arena = new Query(ScheduleTabImpl.class, 5, "INSERT INTO sched.rel_scheduleTabArenas (scheduleTabId, arenaId) VALUES (%d,%d)");
	@Taint
	private static final Query query_remove_arena = new Query(ScheduleTabImpl.class, 6, "DELETE FROM sched.rel_scheduleTabArenas WHERE scheduleTabId = %d AND arenaId = %d");


	public static ScheduleTab get(int id) {
		return SQL.getEntity(id);
	}

	/**
	 * ds.getString() takes no column name and reads the single groupName column selected by the
	 * query; an edition with no tabs gives an empty list.
	 */
	public static List<String> getGroups(Edition edition) {
		DataSet ds = query_groups.runQuery(edition);
		List<String> groups = new ArrayList<>();
		while(ds.next())
			groups.add(ds.getString());
		return groups;
	}

	public static List<ScheduleTab> getAll(Edition edition) {
		return query_tabs.getEntities(ScheduleTab.class, edition);
	}

	public static List<ScheduleTab> getAllInGroup(Edition edition, String group) {
		return query_tabs_group.getEntities(ScheduleTab.class, edition, group);
	}

	private String name;
	private String group;
	private int splitAt;
	private int editionId;
	private int rank;

	/**
	 * The group column is read as "groupname", the same column name setGroup writes back.
	 */
	public ScheduleTabImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		group = rs.getString("groupname");
		splitAt = rs.getInt("splitAt");
		rank = rs.getInt("rank");
		editionId = rs.getInt("editionId");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public List<Arena> getArenas() {
		// Runs the link-table join on each call, so arenas added or removed through this tab show
		// up on the next call.
		return query_arenas.getEntities(Arena.class, this);
	}

	@Override
	public void addArena(Arena arena) {
		// Checks the current arena list first so the same pair is not inserted twice; the check
		// uses Arena.equals and costs one full arena query per add.
		if(!getArenas().contains(arena))
			query_add_arena.executeQuery(this, arena);
	}

	@Override
	public void removeArena(Arena arena) {
		// No existence check is made; removing an arena that is not linked deletes no rows.
		query_remove_arena.executeQuery(this, arena);
	}

	@Override
	public int getSplitAt() {
		return splitAt;
	}

	@Override
	public void setSplitAt(int splitAt) {
		// The field is updated before the column is written, so getSplitAt returns the new value
		// right away.
		this.splitAt = splitAt;
		set("sched.scheduleTabs", "splitAt", splitAt);
	}

	@Override
	public String getNameString() {
		// Returns the same raw name string as getName.
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		set("sched.scheduleTabs", "name", name);
	}

	@Override
	public void setGroup(String group) {
		this.group = group;
		set("sched.scheduleTabs", "groupname", group);
	}

	@Override
	public Edition getEdition() {
		// Looks up the edition from the stored editionId on each call instead of holding a
		// reference to it.
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Override
	public int getRank() {
		return rank;
	}
	@Override
	public void setRank(int rank) {
		this.rank = rank;
		set("sched.scheduleTabs", "rank", rank);
	}
}
