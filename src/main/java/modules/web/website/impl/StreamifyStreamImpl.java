/*
 * Maps rows of web.streamifyStreams to entities tying an arena, an edition and a cup to a stream
 * id, a list of edition-day ids and an optional current live broadcast id. Static helpers look
 * streams up by arena and edition through cached queries and test for their presence. Getters
 * resolve stored ids to entities on each call, and setters persist through the inherited set and
 * easySetJson calls.
 */
package modules.web.website.impl;

import com.google.gson.reflect.TypeToken;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.streamify.StreamifyManager;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.iface.StreamifyStream;

@EntityTable("web.streamifyStreams")
@Taint(Taints.video)
@Cached(Taints.video)
public class StreamifyStreamImpl extends EntityImpl implements StreamifyStream {

	private static final long serialVersionUID = 6943134563109814593L;

	@Cached(Taints.video)
	private static Query byArenaEdition = new Query(StreamifyStreamImpl.class, 2, "SELECT * FROM web.streamifyStreams WHERE arenaId = %d AND editionId = %d");

	@Cached(Taints.video)
	private static Query byArena = new Query(StreamifyStreamImpl.class, 3, "SELECT * FROM web.streamifyStreams WHERE arenaId = %d");

	public static StreamifyStreamImpl getStream(Arena arena, int editionId) {
		// Yields null when no stream exists for this arena and edition, which both hasStream
		// methods test for.
		return (StreamifyStreamImpl) byArenaEdition.getEntity(arena, editionId);
	}

	public static StreamifyStream findOldStream(Arena arena) {
		// Matches on arena only, so a stream from any edition can come back; the choice among
		// several rows is left to getEntity.
		return (StreamifyStream) byArena.getEntity(arena);
	}

	public static StreamifyStream construct(Cup cup, Edition edition, Arena arena, String sourceId) {
		return EntityFactory.construct(StreamifyStreamImpl.class, cup, edition, arena, sourceId);
	}

	/**
	 * False for a null arena or day, for a missing stream, or when the day id is not in the
	 * stream's list.
	 */
	public static boolean hasStream(Arena arena, EditionDay editionDay, int editionId) {
		if ((arena == null) || (editionDay == null))
			return false;
		StreamifyStream source = getStream(arena, editionId);
		if (source == null)
			return false;
		return source.hasEditionDay(editionDay);
	}

	public static boolean hasStream(Arena arena, int editionId) {
		if (arena == null)
			return false;
		return getStream(arena, editionId) != null;
	}

	private int arenaId;
	private int editionId;
	private int cupId;
	private String sourceId;
	private List<Integer> editionDays;
	private String currentLiveBroadcastId;

	public StreamifyStreamImpl(DataSet rs) {
		super(rs);
		arenaId = rs.getInt("arenaId");
		editionId = rs.getInt("editionId");
		cupId = rs.getInt("cupId");
		sourceId = rs.getString("sourceId");
		// The empty list is the fallback, giving the list methods a list to work on.
		editionDays = rs.deserializeJson("editionDays", new ArrayList<Integer>(), new TypeToken<List<Integer>>() {
		}.getType());
		currentLiveBroadcastId = rs.getString("currentLiveBroadcastId");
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
	public String getStreamId() {
		// The stream id is stored in the sourceId column.
		return sourceId;
	}

	@Override
	public boolean hasEditionDay(EditionDay editionDay) {
		return editionDays.contains(editionDay.getId());
	}

	@Override
	public void addEditionDay(EditionDay editionDay) {
		// Skips the write when the id is already present, so ids stay unique.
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
			// Boxing forces remove(Object); a bare int would be taken as a list index.
			newList.remove(Integer.valueOf(editionDay.getId()));
			easySetJson("editionDays", newList);
		}
	}

	@Override
	public String getCurrentLiveBroadcastId() {
		return currentLiveBroadcastId;
	}

	@Override
	public void setCurrentLiveBroadcastId(String liveBroadcastId) {
		// The field is set first so later reads on this object see the new id.
		this.currentLiveBroadcastId = liveBroadcastId;
		set("web.streamifyStreams", "currentLiveBroadcastId", liveBroadcastId);
	}

	@Override
	public void removeLiveStream() {
		// The manager is told about the stream before its row is removed.
		StreamifyManager.me().removeLiveStream(getCup(), this);
		remove();
	}

	@Override
	public boolean hasCurrentLiveBroadcast() {
		// Null and empty ids both count as no broadcast.
		return !Util.isNullOrEmpty(getCurrentLiveBroadcastId());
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
