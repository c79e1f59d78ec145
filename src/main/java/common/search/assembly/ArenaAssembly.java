/*
 * Builds the location and arena boxes of a search result for each location in the search data. A
 * location with the Miscellaneous feature gets a location-info box, and one with the Arena feature
 * gets an arena box. Either box may carry a map drop-down. The arena box shows one arena's
 * schedule when exactly one arena is chosen, or when the search index picks one. Otherwise it
 * lists every arena. A single arena's box is grouped by the edition days whose matches pass the
 * search filter, so its shape depends on whether zero, one or several days match.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.name.composite.CompositeName;
import common.search.SearchData;
import common.search.result.MapBody;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.Text;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.StringTextImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.impl.DivisionImpl;
import modules.cup.wrap.CachedMatch;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import renterio.gmaps.GLatLng;

public class ArenaAssembly implements AssemblyPoint {

	public void assemble(SearchData data, SearchResult result, CacheSession cacheSession) {
		for(Location l : data.getLocations()) {
			if(l.supportsFeature(Capability.Feature.Miscellaneous)) {
				SearchBox box = new SearchBox();

				TitledLinksBody body = new TitledLinksBody();
				box.setBody(body); 

				// The map drop-down is attached before the title and text, so it is present
				// whichever body the box ends up with.
				if(data.hasMap()) {
					addMap(box, l, data); 
				}

				box.setTitle(
						l.getName().format("<link='/result/map#Miscellaneous <'id'>' title='<'name'>'>", data.formats)
				); 

				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(l); 
				body.setText(edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo));
				
				result.add(SearchResult.SearchBoxGroups.location, box);
			}

			if(l.supportsFeature(Capability.Feature.Arena)) {
				SearchBox box = new SearchBox(); 

				if(data.hasMap()) {
					addMap(box, l, data); 
				}

				// When there is exactly one arena that has its own child arenas for the edition,
				// the list descends one level, so a lone parent arena is shown through its
				// sub-arenas.
				List<ArenaImpl> arenas = l.getChildren(ArenaImpl.class, data.edition);
				if(arenas.size() == 1 ) {
					List<ArenaImpl> children = arenas.get(0).getChildren(ArenaImpl.class, data.edition); 
					if(!children.isEmpty())
						arenas = children;
				}

				// Skipping here drops the box built so far, including any map drop-down, so
				// nothing is added to the arena group for this location.
				if(arenas.isEmpty()) {
					continue; 
				}

				if(arenas.size() > 1) {

					// An arena whose index equals the search index is shown on its own, as if it
					// were the only arena, and the rest are left out.
					boolean found = false;  
					for(Arena a : arenas) {
						if(a.getIndex() == data.getIndex()) {
							createSingleArenaBody(a, data, box); 
							found = true; 
							break; 
						}
					}

					if(!found) {
						TitledLinksBody body = new TitledLinksBody(); 
						List<Text> texts = new ArrayList<Text>(); 

						// Each arena adds a link to the title text and another to the body, in the
						// same order.
						for(Arena a : arenas) {
							texts.add(a.getName().format("<link='/result/arena/<'id'>' title='<*'arena_index'* else='<'name'>'>'>", data.formats)); 
							body.addLink(a.getName().format("<*'arena_simple_link'*>", data.formats));
						}

						CompositeName name = new CompositeName(l.getName()); 
						name.add("count", arenas.size()); 
						body.setText(name.format("Search.ArenaAssembly.ArenasHeader", data.formats)); 

						// The title's second part reads "(" followed by every arena link and then
						// ")".
						CompositeTextImpl text = new CompositeTextImpl(); 
						text.add("("); 
						text.addAll(texts); 
						text.add(")"); 

						box.setTitle(
								l.getName().format("<'name'>", data.formats),
								text
						);
						box.setBody(body);
					}
				} else {
					createSingleArenaBody(arenas.get(0), data, box); 
				}

				result.add(SearchResult.SearchBoxGroups.arena, box);
			}
		}
	}

	/**
	 * Adds a drop-down box under the given box, titled with the static "Search.ShowMap" text,
	 * holding a map with a single marker at the location.
	 */
	private static void addMap(SearchBox box, Location l, SearchData data) {
		SearchBox ddbox = new SearchBox(); 
		box.addDropDown(ddbox); 
		ddbox.setTitle(TextImpl.getStatic("Search.ShowMap")); 
		MapBody map = new MapBody(); 
		ddbox.setBody(map); 
		map.addMarker(l.getName().format("<'name'>", false), new GLatLng(l)); 
	}

	/**
	 * Picks one of three bodies by how many edition days in data.filterDates(a) hold matching
	 * matches: none, exactly one, or several.
	 */
	private static void createSingleArenaBody(Arena a, SearchData data, SearchBox box) {
		TitledLinksBody body = new TitledLinksBody();

		Map<EditionDay, List<CachedMatch>> map = data.filterDates(a); 

		if(!map.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM"); 
			// Each day adds its link and ", ". With two days the text is "(" + link1 + ", " +
			// link2 + ", ". Cutting the last two characters gives "(" + link1 + ", " + link2 +
			// ")". The map is not empty here, so at least one ", " is always there to cut.
			String text = "("; 
			for(EditionDay c : map.keySet()) {
				text += "[[/result/arena/"+a.getId()+"/"+c.getIndex()+"::"+sdf.format(c.getDate())+"]], ";
			}
			text = text.substring(0, text.length()-2) + ")"; 

			box.setTitle(a.getName().format("<*'arena_simple_link'*>", data.formats), new StringTextImpl(text) );

			if(map.size() == 1) {//only one matching day
				EditionDay c = map.keySet().iterator().next(); 
				List<CachedMatch> matches = map.get(c); 

				// Division ids are collected in a set to remove repeats. Three matches in two
				// divisions give a matchCount of 3 and a divisionCount of 2, and one link per
				// division. The link order follows the set's iteration, not the match order.
				Set<Integer> divisions = new HashSet<Integer>(); 
				for(CachedMatch match : matches) {
					divisions.add(match.getDivisionId()); 
				}
				CompositeName name = new CompositeName(a.getName());
				name.add("matchCount", matches.size()); 
				name.add("divisionCount", divisions.size()); 
				name.add("day", sdf.format(c.getDate())); 
				body.setText(name.format("Search.ArenaAssembly.SingleArenaSingleDateHeader", data.formats)); 

				for(int did : divisions) {
					// Each division is looked up by id through DivisionImpl.SQL, and the result is
					// cast to Division.
					Division d = (Division) DivisionImpl.SQL.getEntity(did);
					body.addLink(d.getName().format("<link='/result/division/<'id'>' title='<'category.shortName'> <*'division_simple'*>'>", data.formats)); 
				}

			} else {//several matching days
				// Match counts are summed over all matching days. Days holding 2 and 3 matches
				// give a matchCount of 5 and a dayCount of 2.
				int total = 0; 
				for(EditionDay c : map.keySet()) {
					total += map.get(c).size(); 
					body.addLink(new StringTextImpl(
							"[[/result/arena/"+a.getId()+"/"+c.getIndex()+"::"+sdf.format(c.getDate())+"]]"
					)); 
				}

				CompositeName name = new CompositeName(a.getName());
				name.add("matchCount", total); 
				name.add("dayCount", map.size()); 
				body.setText(name.format("Search.ArenaAssembly.SingleArenaMultipleDatesHeader", data.formats)); 
			}
		} else {//no matching days
			// With no matching day, every play day of the arena in the edition is linked. These
			// labels come from getDay and getMonth rather than from the "dd/MM" formatter.
			List<EditionDay> days = a.getPlayDays(data.edition); 

			CompositeName name = new CompositeName(a.getName()); 
			name.add("dayCount", days.size()); 
			body.setText(name.format("Search.ArenaAssembly.SingleArenaHeader", data.formats)); 

			for(EditionDay day : days) {
				body.addLink(new StringTextImpl(
						"[[/result/arena/"+a.getId()+"/"+day.getIndex()+"::"+day.getDay()+"/"+day.getMonth()+"]]")
				);
			}
			box.setTitle(a.getName().format("<*'arena_simple_link'*>", data.formats));
		}
		box.setBody(body);
	}
}
