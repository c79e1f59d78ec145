/*
 * Implements Arena over rows of sched.arenas, built from a DataSet on top of the generic location
 * tree. Static Query objects hold the SQL, and the arguments given to getEntities, runQuery or
 * getIntValue fill their @Filter slot first and then the %d slots in order. Arenas nest in a
 * nested-set tree (lft/rgt): several finders keep only top-level arenas or those inside a parent's
 * range, quality, opening hours, index and sizes fall back to the parent arena, and surface and
 * glue settings are pushed down to every child.
 */
package modules.schedule.impl;

import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Format;
import common.name.Name;
import common.name.NameableComparator;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.sort.WeightUtil;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.Size;

@EntityTable("sched.arenas")
@Cached(Taints.location)
@Taint(Taints.location)
public class ArenaImpl extends LocationImpl implements Arena
{
	
	private static final long serialVersionUID = -1342071628032513108L;
	@SuppressWarnings("hiding")
	@Filter("id=%d")
    @Cached(Taints.location)
	public static Query SQL = new Query(ArenaImpl.class,0,
			"SELECT * FROM sched.entityView_arenas AS a");
	
	/**
	 * Both capability updates call a database function with 0 first, then the arena and the size,
	 * as passed by removeSupportedSize and addSupportedSize.
	 */
	@Taint(Taints.location)
	private static Query removeSize = new Query(ArenaImpl.class,2,
			"SELECT public.removeLocationCapability(0,%d,%d);\n");
	@Taint(Taints.location)
	private static Query addSize = new Query(ArenaImpl.class,3,
			"SELECT public.addLocationCapability(0,%d,%d);\n");
	
	@Prepare @Filter("id=%d")
    @Cached(Taints.location)
	private static Query getIndex = new Query(ArenaImpl.class,5345121,
			"SELECT sum(CASE WHEN sibling.rgt < node.lft THEN 1 ELSE 0 END)+1 AS index, node.id"+
			"	FROM public.locations AS node, public.locations AS sibling"+
			"	WHERE node.parentId "+
			"		= sibling.parentId "+
			"		AND sibling.id != node.id"+
			"		AND sibling.name = node.name"+
			"		AND sibling.cupId = node.cupId"+
			"		AND sibling.class = node.class"+
			"		AND node.cupId = %d"+
			"		GROUP BY node.id");
	
	/**
	 * Only top-level arenas linked to the edition: rows whose parent is itself an arena are
	 * dropped, and lft order lists them in tree order.
	 */
	@Cached(Taints.location)
	public static final Query getAllByEdition = new Query(ArenaImpl.class,5,
			"SELECT a.* FROM "+
			"		(SELECT * "+
			"			FROM sched.entityView_arenas AS ar, cm.rel_editionLocations AS el"+
			"			WHERE ar.id = el.locationId AND el.editionId = %d) AS a "+
			"	WHERE parentId NOT IN (SELECT id FROM sched.arenas) "+
			"	ORDER BY lft\n");
	@Cached(Taints.location)
	public static final Query getAllByCup = new Query(ArenaImpl.class,1324,
		"SELECT a.* FROM "+
		"		(SELECT * "+
		"			FROM sched.entityView_arenas AS ar "+
		"			WHERE cupId = %d) AS a"+
		"	WHERE parentId NOT IN (SELECT id FROM sched.arenas) "+
		"	ORDER BY lft");
	
	/**
	 * Edition days on which this arena has at least one match on the same year, month and day, in
	 * ascending day index; arguments run edition, then arena.
	 */
	@Cached({Taints.general,Taints.schedule})
	private static final Query query_getPlayDays = new Query(ArenaImpl.class,1234,
			"SELECT * FROM cm.entityView_editionDays AS editionDays "+
			" WHERE editionId = %d "+
			" AND EXISTS (SELECT matchId FROM cash.matches "+
			"				WHERE arenaId = %d"+
			"					AND year = editionDays.year "+
			"					AND month = editionDays.month"+
			"					AND day = editionDays.day"+
			"					AND matches.editionId = editionDays.editionId) ORDER BY index ASC");
	@Cached({Taints.general,Taints.schedule})
	private static final Query query_getPlayDaysSubCup = new Query(ArenaImpl.class,112399234, 
			"SELECT * FROM cm.entityView_editionDays AS editionDays "+
			" WHERE editionId = %d "+
			" AND EXISTS (SELECT matchId FROM cash.matches "+
			"				WHERE matches.subcupId = %d AND arenaId = %d"+
			"					AND year = editionDays.year "+
			"					AND month = editionDays.month"+
			"					AND day = editionDays.day"+
			"					AND matches.editionId = editionDays.editionId) ORDER BY index ASC");
	
	/**
	 * Distinct divisions with matches at this arena for the edition and subcup, by division rank;
	 * the dayIndex filter takes the first argument, so getPlayingDivisions passes the day index
	 * before arena, edition and subcup.
	 */
	@Filter("dayIndex=%d")
	private static final Query query_getArenaDivisions = new Query(ArenaImpl.class,7873465,
			"SELECT DISTINCT ON (div.rank,divisionId,dayIndex) div.*, dayIndex "+
			"	FROM cash.matches, cm.view_divisions AS div "+
			"	WHERE matches.divisionId = div.id AND matches.arenaId = %d "+
			"AND matches.editionid = div.editionId AND matches.subcupId = div.subcupId AND div.editionId = %d "+
			"AND matches.subCupId = %d "+
			"ORDER BY div.rank");
	
	/**
	 * Counts schedule entities placed at this location; isInUse treats any count above zero as in
	 * use.
	 */
	@Cached({Taints.schedule,Taints.location})
	private static final Query isInUse = new Query(ArenaImpl.class,8,
		"SELECT count(*) FROM sched.scheduleEntities WHERE locationId = %d");
	
	@Cached({Taints.location,Taints.schedule})
	private static final Query getActiveByDayindex = new Query(ArenaImpl.class,10,
			"SELECT DISTINCT * FROM sched.entityView_arenas WHERE id IN"+
			"		(SELECT arenaId FROM cash.matches WHERE dayIndex = %d AND editionId = %d) ");
	
	/**
	 * Widest subtree first, since rgt minus lft grows with the number of descendants.
	 */
	@Cached(Taints.location)
	public static final Query byCupAndEdition = new Query(ArenaImpl.class,11,
			"SELECT a.* FROM sched.entityView_arenas AS a,"+
			"			cm.rel_editionLocations AS el\n"+
			"	WHERE a.cupId = %d"+
			"		AND a.id = el.locationId AND el.editionId = %d\n"+
			" ORDER BY a.rgt-a.lft DESC\n");
	
	
	/**
	 * Arenas strictly inside the given location's lft/rgt range with matches in the edition;
	 * getByLocationAndEdition drops the match test and needs an edition link instead.
	 */
	@Cached({Taints.location,Taints.schedule})
	private static final Query getActiveByLocationAndEdition = new Query(ArenaImpl.class,12,
			"SELECT DISTINCT a.* FROM sched.entityView_arenas AS a, locations AS parent "+
			"WHERE parent.id = %d AND a.lft > parent.lft AND a.rgt < parent.rgt AND "+
			" a.id IN"+
			"		(SELECT arenaId FROM cash.matches WHERE editionId = %d AND arenaId = a.id) "+
			"ORDER BY a.lft ");
	
	@Cached({Taints.location,Taints.schedule})
	private static final Query getByLocationAndEdition = new Query(ArenaImpl.class,13,
			"SELECT DISTINCT a.* FROM sched.entityView_arenas AS a, locations AS parent, cm.rel_editionLocations AS el "+
			"WHERE parent.id = %d AND a.lft > parent.lft AND a.rgt < parent.rgt  "+
			"AND a.id = el.locationId AND el.editionId = %d "+
			"ORDER BY a.lft ");
			
	
    /**
     * Arenas linked to the edition that carry the given size capability; getAllByEditionAndSize
     * re-sorts the name order given here.
     */
    @Cached(Taints.location)
	public static final Query getByEditionAndSize = new Query(ArenaImpl.class,345121,
			"SELECT l.* FROM sched.entityView_arenas AS l,\n" + 
			"               rel_locationCapabilities AS lc,\n" + 
			"               cm.rel_editionLocations AS rel\n" + 
			"       WHERE l.id = lc.locationId AND\n" + 
			"             l.id = rel.locationId AND\n" + 
			"             rel.editionId = %d AND\n" + 
			"             lc.capabilityId = %d\n"+
			"		ORDER BY l.name");
    
    @Cached({Taints.location,Taints.schedule})
	private static final Query getActiveByEdition = new Query(ArenaImpl.class,12312445,
			"SELECT DISTINCT * FROM sched.entityView_arenas WHERE id IN"+
			"		(SELECT arenaId FROM cash.matches WHERE editionId = %d) ");
    
    
    /**
     * Matches at this arena whose start time maps, through cm.get_editionDayId for the edition, to
     * the given day, in start-time order.
     */
    @Cached({Taints.schedule,Taints.general,Taints.location})
	private static final Query getArenaDayMatches = new Query(ArenaImpl.class,1235768,
			"SELECT m.* FROM cm.entityView_matches AS m, sched.scheduleEntities AS se\t"+
			" 	WHERE m.id = se.entityId AND se.locationId = %d AND cm.get_editionDayId(0,%d,se.startTime) = %d ORDER BY startTime");

    public static List<Arena> getActiveArenasByDay(EditionDay day)
    {
    	return getActiveByDayindex.getEntities(Arena.class,day.getIndex(),day.getEdition());
    }

    public static List<Arena> getActiveArenasByLocation(Edition edition,Location location)
    {
    	return getActiveByLocationAndEdition.getEntities(Arena.class,location,edition);
    }
    
    public static List<Arena> getArenasByLocation(Edition edition,Location location)
    {
    	return getByLocationAndEdition.getEntities(Arena.class,location,edition);
    }
    
    public static List<Arena> getAllByEdition(Edition edition) 
    {
		return getAllByEdition.getEntities(Arena.class,edition);
	}
    
    public static List<Arena> getAllByCup(Cup cup) 
    {
		return getAllByCup.getEntities(Arena.class,cup);
	}
    
    public static List<Arena> getActiveByEdition(Edition edition) 
    {
		return getActiveByEdition.getEntities(Arena.class,edition);
	}
    
    public static List<Arena> getAllByEditionAndSize(Edition edition, Size size) 
    {
		List<Arena> arenas = getByEditionAndSize.getEntities(Arena.class,edition,size);
		// Orders by a template of name, then index and index2 each formatted with pad(2), so
		// arenas sharing a name follow their sibling index.
		Collections.sort(arenas,new NameableComparator("<'name'><'index' format='pad(2)'><'index2' format='pad(2)'>"));
		return arenas;
	}
    
    /**
     * Groups the edition's top-level arenas by area, with area keys sorted by name and the earth
     * area always last.
     */
    public static HashListMap<Location,Arena> getAreaArenas(Edition edition)
    {
    	final List<Arena> arenas = getAllByEdition(edition);
    	// Sorting before grouping means each area receives its arenas in WeightUtil's order.
    	WeightUtil.sortArenas(arenas);
    	
    	HashListMap<Location,Arena> areas = new HashListMap<Location,Arena>();
    	
    	for (Arena arena : arenas)
    	{
    		Location area = arena.getArea();
    		areas.add(area, arena);
    	}
	    	
    	List<Location> keys = new ArrayList<Location>(areas.keySet());
    	// Earth is taken out before sorting and appended, so it is visited after every merge into
    	// it.
    	keys.remove(LocationImpl.getEarth());
    	Collections.sort(keys,new NameableComparator("<'name'>"));
    	keys.add(LocationImpl.getEarth());
    	
    	// with many areas, small ones are merged into the earth area
    	for (Location area : keys)
    	{
    		List<Arena> as = areas.get(area);
    		// keys.size() includes earth and does not shrink during the loop: with 10 keys an area
    		// of 3 arenas moves into earth and is removed, with 8 keys nothing merges.
    		if (as.size() < 5 && !area.equals(LocationImpl.getEarth()) && keys.size() > 8)
    		{
    			areas.addAll(LocationImpl.getEarth(), as);
    			areas.remove(area);
    		}
    		else if (area.equals(LocationImpl.getEarth()) && as.isEmpty())
    		{
    			break;
    		}
    	}
    	
    	return areas;

    }

	/**
	 * Stored quality; 0 means unset and makes getQuality fall back to the parent arena or to 3.
	 */
	private int quality;

	public ArenaImpl(DataSet ds)
	{
		super(ds);
		this.quality = ds.getInt("quality");
	}
	
	@Override
	public List<Size> getSupportedSizes() 
	{
		return getCapabilities(Size.class,Capability.Feature.Size);
	}

	@Override
    public void addSupportedSize(Size size)
    {
		addSize.runQuery(this,size);    
    }

    @Override
	public void removeSupportedSize(Size size) 
    {
		removeSize.runQuery(this,size);    
    }

	@Override
	public String getNameString() 
	{
		// The raw stored name, without the parent name, index or surface parts that getName adds.
		return name;
	}

    /**
     * Builds a CompositeName from the location name plus id, display name, an index entry, and
     * surface and quality entries evaluated when rendered.
     */
    @Override
	public Name getName() 
	{
		final CompositeName name = new CompositeName(super.getName());		
		
		name.add("id",getId());
		
		if (!this.name.isEmpty())
		{
			// A name accepted by Util.isMetaNumeric, other than h, is shown after the parent's
			// name (parent North, name X gives North X); the name h records the parent's name
			// under parent.name instead.
			if (Util.isMetaNumeric(this.name) && !this.name.toLowerCase().equals("h"))
			{
				name.add("name",getParent().getName().get("name") + " " + this.name);
			}
			else if (this.name.toLowerCase().equals("h"))
			{
				name.add("parent.name",getParent().getName().get("name"));
			}
		}
		// A nonzero sibling index goes under index, or under index2 when the inherited name
		// already has one; only at 0 is a suffix after the location's name used, so location Park
		// and name Park 3 give index3 3.
		if (name.get("index") == null && getIndex.getIntValue(this,cupId) != 0)
		{
			name.add("index", ""+getIndex.getIntValue(this,cupId));
		}
		else if (getIndex.getIntValue(this,cupId) != 0)
		{
			name.add("index2",""+ getIndex.getIntValue(this,cupId));
		}
		else if (this.name.startsWith(getLocation().getName().get("name")))
		{
				String index = this.name.substring(getLocation().getName().get("name").length());
				if (!Util.isNullOrEmpty(index))
					name.add("index3",index.trim());
		}
		

		// With no surface set, the name of the first Surface from Surface.SQLAll is used.
		name.add("surface",new NameHolder()
		{
			public Name get()
			{
				Surface s = getSurface();
				if (s == null)
				{
					Format f = getCup().getFormats();
					f.format("<*'arena_simple'*>");
					return Surface.SQLAll.getEntities(Surface.class).get(0).getName();
				}
				return getSurface().getName();
			}
		});
		
		// Maps quality 1 to 5 onto --, -, empty, + and ++ via getQuality, so inherited or default
		// quality shows; other values give null.
		name.add("quality",new NameValueHolder()
		{
			public String get()
			{
				int quality = getQuality();
				switch (quality)
				{
					case 1: return "--";
					case 2: return "-";
					case 3: return "";
					case 4: return "+";
					case 5: return "++";
				}
				return null;
			}
		});
		
		// Differs from quality only in returning null for the middle value 3.
		name.add("quality2",new NameValueHolder()
		{
			public String get()
			{
				int quality = getQuality();
				switch (quality)
				{
					case 1: return "--";
					case 2: return "-";
					case 3: return null;
					case 4: return "+";
					case 5: return "++";
				}
				return null;
			}
		});
		
		return name;		
	}
    
    @Override
	public int getIndex()
	{
		return getIndex.getIntValue(this,cupId);
	}

	@Override
	public Surface getSurface() 
	{
		// Only the first surface capability counts; null when none is set.
		List<Surface> surfaces = getCapabilities(Surface.class,Capability.Feature.Surface);
		return surfaces.size() == 0 ? null : surfaces.get(0);
	}

	@Override
	public void setSurface(Surface surface) 
	{
		// The existing surface is removed before the new one is added, and the loop below repeats
		// this on every descendant arena.
		if (supportsFeature(Capability.Feature.Surface))
		{
			unsupport(Capability.Feature.Surface);
		}
		this.support(surface);
		
		for (Arena l : getChildrenFast.getEntities(Arena.class,this))
		{
			l.setSurface(surface);
		}
	}

	@Override
	public void supportGlue(boolean support) 
	{
		if (support) 
		{
			support(Capability.Feature.Glue);
		}
		else 
		{
			unsupport(Capability.Feature.Glue);
		}
		
		// As with setSurface, the flag is applied to every descendant arena.
		for (Arena l : getChildrenFast.getEntities(Arena.class,this))
		{
			l.supportGlue(support);
		}
	}

	@Override
	public void supportGrandStand(int size) 
	{
		// The GrandStand capability is created only when missing, so later calls just resize the
		// first one.
		if (!supportsFeature(Capability.Feature.Grandstand))
		{
			support(EntityFactory.construct(GrandStand.class, Capability.Feature.Grandstand));
		}
		GrandStand gs = getCapabilities(GrandStand.class, Capability.Feature.Grandstand).get(0);
		gs.setSize(size);
	}

	@Override
	public Location getLocation() 
	{
		// Nested arenas report their parent's location, so a whole arena subtree shares one
		// location.
		return getParent().getLocation();
	} 

	@Override
	public List<EditionDay> getPlayDays(Edition edition) 
	{
		return query_getPlayDays.getEntities(EditionDay.class,edition,this);
	}
	
	public List<EditionDay> getPlayDays(Edition edition, SubCup subcup) 
	{
		return query_getPlayDaysSubCup.getEntities(EditionDay.class,edition,subcup,this);
	}

	@Override
	public Map<EditionDay, List<Division>> getPlayingDivisions(Edition ed, SubCup sc) 
	{
		// Days come from the edition-wide play-day query, not the subcup one, so a day where this
		// arena hosts only other subcups maps to an empty list.
		List<EditionDay> days = getPlayDays(ed);
		
		Map<EditionDay,List<Division>> map = new LinkedHashMap<EditionDay,List<Division>>();
		
		for (EditionDay day : days)
		{
			map.put(day, query_getArenaDivisions.getEntities(Division.class, day.getIndex(),this,ed,sc));
		}
		return map;
	}

	@Override
	public boolean isInUse() 
	{
		// Children are checked first, recursively, so an arena is in use when it or any descendant
		// has schedule entities.
		List<Arena> arenas = Util.convertList(getChildren());
		for (Arena a : arenas)
		{
			if (a.isInUse())
			{
				return true;
			}
		}
		return isInUse.getIntValue(this) > 0;
	}

	@Override
	public OpeningHours getOpeningHours() 
	{
		// Child arenas use their direct parent's opening hours; further ancestors are not
		// consulted.
		if (getParent() instanceof Arena)
		{
			return new OpeningHoursImpl((Arena)getParent());
		}
		return new OpeningHoursImpl(this);		
	}

	@Override
	public int getQuality() 
	{
		// A child with quality 0 under a parent with 4 reports 4; a top-level arena with 0 reports
		// 3.
		if (quality == 0)
		{
			Location parent = getParent();
			if (parent instanceof Arena)
			{
				return ((Arena)parent).getQuality();
			}
			return 3;
		}
		return this.quality;
	}

	/**
	 * Writes the column, then the field; storing 0 makes getQuality inherit again.
	 */
	@Override
	public void setQuality(int quality) 
	{
		set("sched.arenas","quality",quality);
		this.quality = quality;
	}

	@Override
	public List<Match> getMatches(EditionDay day) 
	{		
		return getArenaDayMatches.getEntities(Match.class,this,day.getEdition(),day);
	}
	
	/**
	 * Same mapping as the quality name entry, applied to the given number rather than the
	 * inherited quality.
	 */
	public static String toQuality(int quality)
	{
		switch (quality)
		{
			case 1: return "--";
			case 2: return "-";
			case 3: return "";
			case 4: return "+";
			case 5: return "++";
		}
		return null;
	}

	@Override
	public int getParentIndex() 
	{
		// The parent arena's index when nested, otherwise this arena's own.
		if (getParent() instanceof Arena)
		{
			return ((Arena)getParent()).getIndex();
		}
		return getIndex();
	}

	@Override
	public List<Size> getParentSizes() 
	{
		Location parent = getParent();
		if (parent instanceof Arena)
		{
			return ((Arena)parent).getSupportedSizes();
		}
		
		// Collections.EMPTY_LIST is immutable, so callers cannot add to this result.
		return Collections.EMPTY_LIST;
	}
}
