/*
 * Groups the lodging alternatives of one lodging into rooms by their described name, and turns a
 * room plus a day range into a LodgingConstraintSolver.Alternative. The group holds optional team
 * type and category filters. Every room applies them through the outer filter method whenever it
 * picks alternatives for a day range, so set them with filter(...) before asking rooms for prices,
 * availability or solver input. Each room also gathers the extras of its alternatives by extra
 * name, keeping one extra per alternative.
 */
package modules.regman.impl;

import algorithm.lodging.LodgingConstraintSolver;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.TeamType;

public class LodgingAlternativeGroup {
	
	public class LodgingAlternativeGroupRoom {
		
		/**
		 * One named extra of a room, mapping each alternative that offers it to that alternative's
		 * own extra record.
		 */
		public class LodgingAlternativeGroupRoomExtra {
			
			private String name;
			private Map<LodgingAlternative, LodgingAlternativeExtra> extras = new HashMap<LodgingAlternative, LodgingAlternativeExtra> ();
			
			public LodgingAlternativeGroupRoomExtra (String name) {
				this.name = name;
			}
			
			/**
			 * Walks the room's filtered, contiguous alternatives for the range and keeps those
			 * that have this extra, so the result may be shorter than the range or empty.
			 */
			public List<LodgingAlternativeExtra> getExtras (EditionDay fromDay, EditionDay toDay) {
				List<LodgingAlternativeExtra> extras = new ArrayList<> ();
				for (LodgingAlternative la: getAlternatives(fromDay, toDay)) {
					LodgingAlternativeExtra laExtra = this.extras.get (la);
					if (laExtra != null)
						extras.add (laExtra);
				}
				return extras;
			}
			
		}
		
		private String name;
		private List<LodgingAlternative> alternatives;
		
		private Map<String, LodgingAlternativeGroupRoomExtra> extras = new HashMap<String, LodgingAlternativeGroupRoomExtra> ();
		
		/**
		 * Two rooms are equal when their names match and they belong to the same lodging, read
		 * from the enclosing group; hashCode uses only the name, which stays consistent with this.
		 */
		public boolean equals (Object o) {
			if (o instanceof LodgingAlternativeGroupRoom) {
				LodgingAlternativeGroupRoom other = (LodgingAlternativeGroupRoom) o;
				return other.name.equals (name) && other.getLodging ().equals (lodging);
			} else return false;
		}
		
		public int hashCode () {
			return name.hashCode();
		}
		
		public Lodging getLodging () {
			return lodging;
		}
		
		public List<LodgingAlternativeGroupRoomExtra> getExtras () {
			return new ArrayList<> (extras.values());
		}
		
		/**
		 * Example: 20 available persons with 2 persons and room size 2 per booking give 4 per
		 * booking and 20 / 4 = 5 bookings, and a price of 1234.9 is cast to 1234; the id joins the
		 * chosen alternatives with commas.
		 */
		public LodgingConstraintSolver.Alternative getConstraintAlternative (EditionDay fromDay, EditionDay toDay) {
			String id = Util.join(getAlternatives(fromDay, toDay), ",");
			int availiable = getAvailiable(fromDay, toDay);
			int countPerBooking = getCountPerBooking ();
			double pricePerBooking = getPricePerBooking(fromDay, toDay);
			return new LodgingConstraintSolver.Alternative (name, id, availiable / countPerBooking, countPerBooking, (int)pricePerBooking);
		}
		
		/**
		 * Applies the group's team type and category filters first, then keeps the alternatives
		 * contiguous over fromDay to toDay.
		 */
		public List<LodgingAlternative> getAlternatives (EditionDay fromDay, EditionDay toDay) {
			List<LodgingAlternative> filteredAlternatives = filter (alternatives);
			return LodgingAlternativeImpl.getContigousAlternatives(filteredAlternatives, fromDay, toDay);
		}

		/**
		 * Smallest available person count among the chosen alternatives; with none chosen it stays
		 * Integer.MAX_VALUE.
		 */
		public int getAvailiable(EditionDay fromDay, EditionDay toDay) {
			int availiable = Integer.MAX_VALUE;
			for (LodgingAlternative la: getAlternatives(fromDay, toDay))
				availiable = Math.min(availiable,  la.getAvailablePersons());
			return availiable;
		}
		
		/**
		 * With no chosen alternative the price stays 0.0.
		 */
		public double getPricePerBooking (EditionDay fromDay, EditionDay toDay) {
			double pricePerBooking = 0.0;
			// If multiple, take last
			for (LodgingAlternative la: getAlternatives(fromDay, toDay))
				pricePerBooking = la.getPrice();
			return pricePerBooking;
		}
		
		/**
		 * Largest minimum booking count among the chosen alternatives, or 0 when none is chosen.
		 */
		public int getMinBooknings (EditionDay fromDay, EditionDay toDay) {
			int minBookings = 0;
			// TODO fix if not all days is covered
			for (LodgingAlternative la: getAlternatives(fromDay, toDay))
				minBookings = Math.max(minBookings, la.getMinBookings());
			return minBookings;
		}

		/**
		 * Read from the first unfiltered alternative only.
		 */
		public int getRoomSize() {
			return alternatives.get(0).getRoomSize();
		}
		
		/**
		 * Persons times room size of the first unfiltered alternative, for example 2 persons and
		 * size 3 give 6.
		 */
		public int getCountPerBooking () {
			return alternatives.get(0).getPersons() * alternatives.get(0).getRoomSize();
		}

		/**
		 * Creates the named extra on first use, then records lae for la; a second extra with the
		 * same name on the same alternative replaces the first.
		 */
		private void addExtra(String extraName, LodgingAlternative la, LodgingAlternativeExtra lae) {
			if (!extras.containsKey (extraName))
				extras.put(extraName, new LodgingAlternativeGroupRoomExtra(extraName));
			extras.get(extraName).extras.put (la, lae);
		}

		public String getRoomName() {
			return name;
		}
		
		/**
		 * Checks the unfiltered alternatives, so the group's filters have no effect here.
		 */
		public boolean containsTeamType (final TeamType tt) {
			List<LodgingAlternative> list = Util.filter (alternatives, new Predicate<LodgingAlternative> () {
				public boolean apply (LodgingAlternative input) {
					return input.getTeamTypes().contains (tt);
				}
			});
			return !list.isEmpty();
		}

		/**
		 * The unfiltered list backing the room, returned as is.
		 */
		public Collection<LodgingAlternative> getAlternatives() {
			return alternatives;
		}

	}
	
	private List<LodgingAlternativeGroupRoom> rooms;
	protected Lodging lodging;
	
	/**
	 * Null means no filtering on that attribute; the value is shared by all rooms.
	 */
	private TeamType teamTypeFilter;
	private Category categoryFilter;

	/**
	 * Alternatives sharing a described name become one room, in the key order of the name map, and
	 * each room's extras are keyed by laExtraName.
	 */
	public LodgingAlternativeGroup (Lodging lodging, List<LodgingAlternative> alternatives) {
		HashListMap<String, LodgingAlternative> nameMap = new HashListMap<> ();
		for (LodgingAlternative la: alternatives) {
			String name = la.getDescribedName();
			nameMap.add (name, la);
		}
		this.lodging = lodging;
		this.rooms = new ArrayList<> ();
		for (String name: nameMap.keySet()) {
			LodgingAlternativeGroupRoom room = new LodgingAlternativeGroupRoom ();
			room.alternatives = nameMap.get (name);
			room.name = name;
			for (LodgingAlternative la: room.alternatives)
				for (LodgingAlternativeExtra lae: la.getExtras()) {
					String extraName = EntityDescriptionWrapper.laExtraName(lae);
					room.addExtra (extraName, la, lae);
				}
			rooms.add (room);
		}
	}
	
	private List<LodgingAlternative> filter (List<LodgingAlternative> list) {
		if (teamTypeFilter != null)
			list = Util.filter(list, new Predicate<LodgingAlternative>() {
				public boolean apply (LodgingAlternative input) {
					return input.getTeamTypes().contains (teamTypeFilter);
				}
			});
		if (categoryFilter != null)
			list = Util.filter(list, new Predicate<LodgingAlternative> () {
				public boolean apply (LodgingAlternative input) {
					return input.hasCategory (categoryFilter);
				}
			});
		return list;
	}
	
	public void filter (TeamType tt) {
		teamTypeFilter = tt;
	}
	
	public void filter (Category category) {
		categoryFilter = category;
	}
	
	/**
	 * True when any room has an alternative with this team type, regardless of the filters.
	 */
	public boolean containsTeamType (TeamType tt) {
		for (LodgingAlternativeGroupRoom room: rooms) {
			if (room.containsTeamType(tt))
				return true;
		}
		return false;
	}
	
	public List<LodgingAlternativeGroupRoom> getRooms () {
		return rooms;
	}
	
	public String toString() {
		return lodging.getName().get("name");
	}

	public Lodging getLodging() {
		return lodging;
	}
	
}
