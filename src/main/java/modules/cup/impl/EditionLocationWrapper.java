/*
 * Links an edition to locations and keeps the search index in step. useLocation records the link
 * in the database and then indexes the location under each subcup key of the edition, while
 * hasLocation and getChildren read the links back. setSubArenaCount builds on useLocation and
 * unuseLocation to make an arena's children used by the edition match a target count, creating new
 * arenas when there are too few.
 */
package modules.cup.impl;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.search.index.EditionSubcupIndexKey;
import common.search.index.IndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchException;
import common.search.manager.SearchManager;

import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

public class EditionLocationWrapper implements EntityWrapper<Edition>{

	/**
	 * Tagged with the location taint, like unuseLocation below, while the two read queries are
	 * cached under that same taint.
	 */
	@Taint(Taints.location)
	private static final Query useLocation =  new Query(EditionLocationWrapper.class, 0,  
			"SELECT cm.relate_editionLocation(0,%d,%d)");

	@Taint(Taints.location)
	private static final Query unuseLocation =  new Query(EditionLocationWrapper.class, 2,  
			"SELECT cm.unuse_editionLocation(0,%d,%d)");

	/**
	 * Rows are picked by editionId and then narrowed by the locationId filter, so hasLocation
	 * passes the location id first and the edition second.
	 */
	@Filter("locationId=%d")
	@Cached(Taints.location)
	private static final Query hasLocation =  new Query(EditionLocationWrapper.class, 1,  
			"SELECT *, locationId FROM cm.rel_editionLocations WHERE editionId = %d \n");

	@Cached(Taints.location)
	private static final Query getEditions =  new Query(EditionLocationWrapper.class, 6,  
			"SELECT e.* FROM cm.rel_editionLocations, cm.entityView_editions AS e WHERE locationId = %d AND editionId = e.id \n");

	public static List<Edition> getEditions(Location location){
		return getEditions.getEntities(Edition.class,location);
	}	


	private Edition edition;

	public EditionLocationWrapper(Edition edition){
		this.edition = edition;
	}

	/**
	 * The database link is written first, so it exists even when the location is an area or
	 * indexing fails.
	 */
	public void useLocation(Location location){
		useLocation.runQuery(getEntity(),location);

		// The index works on the result of getLocation(), but the relate query above already used
		// the location as passed in.
		location = location.getLocation();

		// Areas are not indexed
		if(location.supportsFeature(Capability.Feature.Area))
			return;

		// A SearchException on one key is printed and the loop goes on with the remaining keys.
		for(IndexKey key : EditionSubcupIndexKey.create(edition))
			try {
				SearchManager.me().index(new EntityDocumentFactory(),key, new Entity[]{location});
			} catch (SearchException e) {
				e.printStackTrace();
			}

	}

	public boolean hasLocation (Location location){
		return hasLocation.exist(location.getId(),edition);
	}

	/**
	 * Returns the location's own child list with every child not linked to this edition removed.
	 */
	public List<Location> getChildren(Location location){
		List<Location> locations = location.getChildren();
		// Iterates over a copy so that removing from locations does not break the loop.
		for(Location l : new ArrayList<Location>(locations))
			if(!this.hasLocation(l))
				locations.remove(l);
		return locations;
	}

	@Override
	public Edition getEntity() {
		return edition;
	}

	public void unuseLocation(Location l) {
		unuseLocation.runQuery(edition,l);
	}




	@SuppressWarnings("unchecked")
	public void setSubArenaCount(Arena arena, int count, Edition edition) {

		for (int j = 0; j < arena.getChildren().size(); j++) {
			Location l = arena.getChildren().get(j);
			useLocation(l);
		}

		// Starts at the current child count, so no arena is created when the arena already has
		// count or more children.
		for (int j = arena.getChildren().size(); j < count; j++) {
			// Each new arena is opened for the given edition before it is appended and used.
			Location l = EntityFactory.construct(ArenaImpl.class, edition.getCup());
			((Arena) l).getOpeningHours().init(edition);
			arena.appendChild(l);
			this.useLocation(l);
		}

		// Re-reads the children linked to the edition, so the arenas added above are included.
		List<Location> theRest = arena.getChildren(edition);

		// Removing theRest.get(count) shifts later items down, so the same index holds the next
		// extra until the size reaches count.
		while (count < theRest.size()) {
			Location l = theRest.get(count);
			theRest.remove(l);
			this.unuseLocation(l);
		}

	}

}
