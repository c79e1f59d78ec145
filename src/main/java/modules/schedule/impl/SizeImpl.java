/*
 * Abstract base for capabilities whose feature is 'Size'; each subclass decides which other sizes
 * it accepts and supplies a long and a short name. The generic supports(Capability) sends Size
 * arguments to the typed overload and rejects every other argument. The static helpers build the
 * fixed list of soccer sizes, and they collect the sizes supported by the arenas inside one
 * location or a list of locations.
 */
package modules.schedule.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.CapabilityImpl;
import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.sizes.Soccer3v3;
import modules.schedule.impl.sizes.Soccer8;
import modules.schedule.impl.sizes.SoccerFussball;
import modules.schedule.impl.sizes.SoccerLarge;
import modules.schedule.impl.sizes.SoccerMedium;
import modules.schedule.impl.sizes.SoccerSmall;

@EntityTable("public.capabilities")
public abstract class SizeImpl extends CapabilityImpl implements Size {

	private static final long serialVersionUID = 5404369746055922779L;

	public static final Query SQL = new Query(SizeImpl.class, 1, "SELECT * FROM public.entityView_capabilities WHERE id = %d AND feature = 'Size'");
	public static final Query SQLAll = new Query(SizeImpl.class, 0, "SELECT * FROM public.entityView_capabilities WHERE feature = 'Size'\n");


	/**
	 * Builds six sizes in a fixed order, each fetched through EntityFactory by a fixed id paired
	 * with its concrete subclass.
	 */
	public static List<Size> getSoccerSizes() {
		List<Size> sizes = new ArrayList<>();
		sizes.add(EntityFactory.get(10226204, Soccer8.class));
		sizes.add(EntityFactory.get(251, SoccerLarge.class));
		sizes.add(EntityFactory.get(250, SoccerSmall.class));
		sizes.add(EntityFactory.get(1337148, SoccerFussball.class));
		sizes.add(EntityFactory.get(2927627, SoccerMedium.class));
		sizes.add(EntityFactory.get(12061181, Soccer3v3.class));
		return sizes;
	}

	/**
	 * Merges the result for each location into one HashSet, so a size found under several
	 * locations appears only once.
	 */
	public static Set<Size> getSizes(List<? extends Location> locations, Edition edition) {
		Set<Size> sizes = new HashSet<>();
		for(Location child : locations)
			sizes.addAll(getSizes(child, edition));
		return sizes;
	}

	public static Set<Size> getSizes(Location location, Edition edition) {
		Set<Size> sizes = new HashSet<>();
		// A location that is itself an arena adds its own supported sizes before its child arenas
		// are searched.
		if(location instanceof Arena)
			sizes.addAll(((Arena)location).getSupportedSizes());
		// Recurses into each child arena for the given edition, so arenas nested at any depth are
		// included; the recursion stops at arenas with no child arenas.
		for(Arena arena : location.getChildren(ArenaImpl.class, edition))
			sizes.addAll(getSizes(arena, edition));
		return sizes;
	}

	public SizeImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public boolean supports(Capability capability) {
		// A null argument or a capability of another kind fails the instanceof test and gives
		// false.
		if(capability instanceof Size)
			return supports((Size)capability);
		return false;
	}

	public abstract boolean supports(Size size);

	@Override
	public Name getName() {
		// Keeps the name built by the superclass and adds "name" and "shortName" parts taken from
		// the subclass.
		CompositeName name = new CompositeName(super.getName());
		name.add("name", getNameString());
		name.add("shortName", getShortNameString());
		return name;
	}

	protected abstract String getNameString();
	protected abstract String getShortNameString();

}
