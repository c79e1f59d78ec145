/*
 * Lists the current edition's venues as Venue objects holding an id and the simple arena name. It
 * starts from the locations that have the Arena feature in this edition. A head arena that has
 * sub-arenas is replaced by those sub-arenas, and a sub-arena that has its own entry in that list
 * is skipped during the replacement, so it comes out once, from its own entry. Responses are
 * marked as not to be cached.
 */
package modules.web.core.jangular;

import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;
import modules.web.tools.EntityTool;
import modules.web.tools.NameTool;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

public class VenuesController extends AbstractController<VenuesController.VenuesScope> {
	@Context public WebRequest wr;
	public static class VenueDays {
		public int dayNumber;
	}
	public static class Venue {
		public int id;
		public List<VenueDays> days;
		public String name;
	}
	public static class VenuesScope extends Scope {
		public List<Venue> venues;
	}
	@Override
	public void eval(VenuesScope scope) {
		wr.noCache();
		scope.venues = new ArrayList<>();
		EntityTool et = new EntityTool(wr);
		NameTool nameTool = new NameTool(wr);
		
		wr.getEdition().getPlayDays();
		// Only locations with the Arena feature in this edition are considered.
		List<Location> locations = et.getLocationsByEditionFeature(wr.getEdition().getId(), Capability.Feature.Arena.toString());
		for (Location location : locations) {
			Location arena = location;
			Location headArena;
			List<Location> arenas = Arrays.asList(arena);
			// If the location's parent also supports Arena, the parent is the head arena;
			// otherwise the location is its own head.
			if (arena.getLocation().supportsFeature(Capability.Feature.Arena)) {
				headArena = arena.getLocation();
			} else {
				headArena = arena;
			}
			// For a location that is not its own head, these sub-arenas are fetched but not
			// listed; arenas stays the location alone.
			List<Location> subArenas = Util.convertList(headArena.getChildren(ArenaImpl.class, wr.getEdition()));
			// A head arena with sub-arenas is listed through its sub-arenas
			if (arena == headArena && !subArenas.isEmpty()) {
				arena = subArenas.get(0);
				arenas = subArenas;
			}
			for (Location l : arenas) {
				// Sub-arenas that are in the list themselves are listed on their own
				if (l != location && locations.contains(l)) {
					continue;
				}
				// The cast relies on every listed location being an Arena.
				Arena a = (Arena) l;
				List<EditionDay> arenaDays = a.getPlayDays(wr.getEdition());
				Venue venue = new Venue();
				venue.id = a.getId();
				// The name comes from NameTool with the simple arena name format.
				venue.name = nameTool.getName(a, "<*'arena_simple'*>");
				venue.days = new ArrayList<>();
				scope.venues.add(venue);
				a.getChildren(ArenaImpl.class, wr.getEdition());
				if (arenaDays.size() > 0) {
				}
			}			
		}
	}

}
