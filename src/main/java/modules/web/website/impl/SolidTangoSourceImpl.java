/*
 * Maps rows of web.solidTangoSources to entities that tie an arena, an edition and a cup to a
 * source id, a list of edition-day ids and an optional current live stream id. Static helpers run
 * cached queries keyed by arena, and optionally edition, to fetch, count or test for sources, and
 * to check whether a match is streaming in a cup. Instance getters resolve the stored ids to
 * entities through EntityFactory on each call. Changes are written through the inherited set and
 * easySetJson calls instead of only changing fields in memory.
 */
package modules.web.website.impl;

import com.google.gson.reflect.TypeToken;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.solidtango.SolidTangoManager;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.iface.SolidTangoSource;

@EntityTable("web.solidTangoSources")
@Taint(Taints.video)
@Cached(Taints.video)
public class SolidTangoSourceImpl extends EntityImpl implements SolidTangoSource {

	private static final long serialVersionUID = 6943134563109814593L;

	@Cached(Taints.video)
	private static Query byArenaEdition = new Query(SolidTangoSourceImpl.class, 2, "SELECT * FROM web.solidTangoSources WHERE arenaId = %d AND editionId = %d");

	@Cached(Taints.video)
	private static Query byArena = new Query(SolidTangoSourceImpl.class, 3, "SELECT * FROM web.solidTangoSources WHERE arenaId = %d");

	@Cached(Taints.video)
	@Filter("matchId = %d")
	private static Query isStreaming = new Query(SolidTangoSourceImpl.class, 4, "SELECT DISTINCT videos.matchId FROM web.solidTangoSources, web.videos WHERE currentLiveStreamId = videos.videoId AND solidTangoSources.cupId = %d");

	@Cached(Taints.video)
	private static Query byEdition = new Query(SolidTangoSourceImpl.class, 5, "SELECT * FROM web.solidTangoSources WHERE editionId = %d");

	public static SolidTangoSourceImpl getSource(Arena arena, int editionId) {
		// Returns null when the arena has no row for this edition; every hasSource variant relies
		// on that null.
		return (SolidTangoSourceImpl) byArenaEdition.getEntity(arena, editionId);
	}

	public static SolidTangoSource findOldSource(Arena arena) {
		// Ignores the edition, so any source for the arena may be returned; which row wins when
		// there are several is decided by getEntity.
		return (SolidTangoSource) byArena.getEntity(arena);
	}

	public static int countSources(Arena arena) {
		// Counts rows for the arena across all editions, not only the current one.
		return byArena.runQuery(arena).getSize();
	}

	public static boolean isStreaming(Match match, Cup cup) {
		return isStreaming.exist(match, cup);
	}

	public static SolidTangoSource construct(Cup cup, Edition edition, Arena arena, String sourceId) {
		return EntityFactory.construct(SolidTangoSourceImpl.class, cup, edition, arena, sourceId);
	}

	/**
	 * Null arena or day, no source for the edition, or a day id not in the source's list all give
	 * false.
	 */
	public static boolean hasSource(Arena arena, EditionDay editionDay, int editionId) {
		if ((arena == null) || (editionDay == null))
			return false;
		SolidTangoSource source = getSource(arena, editionId);
		if (source == null)
			return false;
		return source.hasEditionDay(editionDay);
	}

	public static boolean hasSource(Arena arena, int editionId) {
		if (arena == null)
			return false;
		return getSource(arena, editionId) != null;
	}

	/**
	 * Stricter than hasSource: a row whose sourceId is null or empty exists but does not count
	 * here.
	 */
	public static boolean hasRealSource(Arena arena, int editionId) {
		if (arena == null)
			return false;
		SolidTangoSource source = getSource(arena, editionId);
		if (source == null)
			return false;
		return !Util.isNullOrEmpty(source.getSourceId());
	}

	private int arenaId;
	private int editionId;
	private int cupId;
	private String sourceId;
	private List<Integer> editionDays;
	private String currentLiveStreamId;

	public SolidTangoSourceImpl(DataSet rs) {
		super(rs);
		arenaId = rs.getInt("arenaId");
		editionId = rs.getInt("editionId");
		cupId = rs.getInt("cupId");
		sourceId = rs.getString("sourceId");
		// The empty list is given as the fallback value, so the list-based methods below work on a
		// list rather than on null.
		editionDays = rs.deserializeJson("editionDays", new ArrayList<Integer>(), new TypeToken<List<Integer>>() {
		}.getType());
		currentLiveStreamId = rs.getString("currentLiveStreamId");
	}

	@Override
	public Arena getArena() {
		return EntityFactory.get(arenaId, ArenaImpl.class);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public boolean hasEditionDay(EditionDay editionDay) {
		return editionDays.contains(editionDay.getId());
	}

	@Override
	public void addEditionDay(EditionDay editionDay) {
		// The contains check keeps each day id in the list at most once.
		if (!editionDays.contains(editionDay.getId())) {
			List<Integer> newList = new ArrayList<>(editionDays);
			newList.add(editionDay.getId());
			easySetJson("editionDays", newList);
		}
	}

	@Override
	public void removeEditionDay(EditionDay editionDay) {
		if (editionDays.contains(editionDay.getId())) {
			List<Integer> newList = new ArrayList<>(editionDays);
			// Integer.valueOf selects remove(Object), so the value is removed; with [7, 3] and day
			// id 3, remove(3) would instead treat 3 as an index and throw.
			newList.remove(Integer.valueOf(editionDay.getId()));
			easySetJson("editionDays", newList);
		}
	}

	@Override
	public String getCurrentLiveStreamId() {
		return currentLiveStreamId;
	}

	@Override
	public void setCurrentLiveStreamId(String liveStreamId) {
		this.currentLiveStreamId = liveStreamId;
		set("web.solidTangoSources", "currentLiveStreamId", liveStreamId);
	}

	@Override
	public void removeLiveSource() {
		// The manager is called while the entity still exists, and only then is the row removed.
		SolidTangoManager.me().removeLiveSource(getCup(), this);
		remove();
	}

	@Override
	public boolean hasCurrentLiveStream() {
		// A null or empty id both mean no live stream.
		return !Util.isNullOrEmpty(getCurrentLiveStreamId());
	}

	@Override
	public boolean hasEditionDays() {
		return!editionDays.isEmpty();
	}

	@Override
	public int getEditionDaysCount() {
		return editionDays.size();
	}

}
