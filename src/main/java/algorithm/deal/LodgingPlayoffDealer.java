/*
 * Pairs playoff entries into two-slot match groups, using shared lodging areas to choose
 * opponents. When every entry is a single team, it does three things. It buckets entries into runs
 * of equal pseudo place. It pairs each team of place Integer.MAX_VALUE with a team from the
 * earliest buckets. Then it pairs each bucket's most area-connected team with an opponent,
 * preferring one from the same area. Otherwise it alternates between the next entry from the front
 * of the list and the candidate whose locations best overlap it. Both paths remove entries from
 * the passed items list and fill groups in iterator order.
 */
package algorithm.deal;

import algorithm.playoff.PlayoffConflictGroup;

import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.PseudoTeam;
import modules.schedule.impl.TeamAreaWrapper;

public class LodgingPlayoffDealer extends Dealer<PlayoffConflictGroup, PlayoffConflictGroup> {
	
	@Override
	public List<PlayoffConflictGroup> deal(final List<PlayoffConflictGroup> items, List<PlayoffConflictGroup> groups) {
		// A single child (or none) per entry selects the rank path; one entry with several
		// children sends every entry down the location-overlap path.
		if (isOnlyTeams(items)) {
			Iterator<PlayoffConflictGroup> groupIterator = groups.iterator();
			
			List<PlayoffConflictGroup> fakeTeams = new ArrayList<>();
			List<List<PlayoffConflictGroup>> teams = new ArrayList<>();
			
			int lastRank = 0;
			List<PlayoffConflictGroup> lastList = null;
			// Only adjacent ranks are compared: a change of rank starts a new list, except that
			// Integer.MAX_VALUE goes to fakeTeams. For example, ranks 1,1,2,MAX,MAX give teams
			// [[1,1],[2]] and fakeTeams [MAX,MAX], while ranks 1,2,1 give three lists.
			for (PlayoffConflictGroup item : items) {
				if (lastList == null) {
					lastList = new ArrayList<>();
					teams.add(lastList);
					lastList.add(item);
					lastRank = getRank(item);
				} else if (getRank(item) != lastRank) {
					if (getRank(item) == Integer.MAX_VALUE)
						lastList = fakeTeams;
					else {
						lastList = new ArrayList<>();
						teams.add(lastList);
					}
					lastList.add(item);
					lastRank = getRank(item);
				} else {
					lastList.add(item);
				}
			}
			
			lastList = null;
			// The next rank list is taken only once the current one is used up.
			while (!fakeTeams.isEmpty()) {
				if (lastList == null || lastList.isEmpty())
					lastList = teams.remove(0);
				// Ranks teams by how many other items share their area: even counts come before
				// odd ones, ascending within each parity, so counts 3,2,1,0 sort as 0,2,1,3.
				Collections.sort(lastList, new Comparator<PlayoffConflictGroup>() {
					@Override
					public int compare(PlayoffConflictGroup o1, PlayoffConflictGroup o2) {
						int m1 = getMatches(o1, items);
						int m2 = getMatches(o2, items);
						if (m1%2 == m2%2)
							return m1 - m2;
						else
							return m1%2 - m2%2;
					}
				});
				PlayoffConflictGroup top = fakeTeams.remove(0);
				PlayoffConflictGroup bottom = lastList.remove(0);
				// Paired teams leave items so that later area counts cover only unpaired teams.
				items.remove(top);
				items.remove(bottom);
				PlayoffConflictGroup match = groupIterator.next();
				match.addObject(top, 0);
				match.addObject(bottom, 1);
			}
			while (!teams.isEmpty() || !lastList.isEmpty()) {
				// Skip rank lists that have been emptied by earlier choices
				while ((lastList == null || lastList.isEmpty()) && !teams.isEmpty())
					lastList = teams.remove(0);
				if (lastList.isEmpty())
					break;
				// The team sharing its area with the most remaining items becomes the home side.
				Collections.sort(lastList, new Comparator<PlayoffConflictGroup>() {
					@Override
					public int compare(PlayoffConflictGroup o1, PlayoffConflictGroup o2) {
						int m1 = getMatches(o1, items);
						int m2 = getMatches(o2, items);
						return m2 - m1;
					}
				});
				final PlayoffConflictGroup top = lastList.remove(0);
				items.remove(top);
				// Reversing before the stable sort makes ties go to the last remaining item in
				// items.
				List<PlayoffConflictGroup> _items = new ArrayList<>(items);
				Collections.reverse(_items);
				
				// getMatches against top is 1 for the same non-null area and 0 otherwise, so a
				// same-area opponent sorts first.
				Collections.sort(_items, new Comparator<PlayoffConflictGroup>() {
					@Override
					public int compare(PlayoffConflictGroup o1, PlayoffConflictGroup o2) {
						int m1 = getMatches(o1, top);
						int m2 = getMatches(o2, top);
						return m2 - m1;
					}
				});
				
				PlayoffConflictGroup bottom = _items.remove(0);
				items.remove(bottom);
				// bottom may sit in any rank list, so it is dropped from all of them to keep it
				// from being paired twice.
				lastList.remove(bottom);
				for (List<PlayoffConflictGroup> list : teams)
					list.remove(bottom);
				Logga.Debug("LodgingPlayoffDealer", 
						"Choice: " + 
						top.getChildren().get(0).getName().format("<'pseudoDiv.suffix'> <'pseudoRank'>") + 
						" vs. " + 
						bottom.getChildren().get(0).getName().format("<'pseudoDiv.suffix'> <'pseudoRank'>"));

				PlayoffConflictGroup match = groupIterator.next();
				match.addObject(top, 0);
				match.addObject(bottom, 1);
			}
			
			return groups;
		}
		
		List<PlayoffConflictGroup> forward = new ArrayList<>(items), backward = new ArrayList<>(items);
		Collections.reverse(backward);
		
		while (!backward.isEmpty()) {
			// Each group takes the next front entry and then the best remaining candidate. A full
			// group ends the pass, and the outer loop repeats until the candidates run out or
			// every group is full.
			for (PlayoffConflictGroup g : groups) {
				if (backward.isEmpty() || g.isFull())
					break;
				PlayoffConflictGroup first = forward.remove(0);
				backward.remove(first);
				final Set<Location> firstLocations = TeamAreaWrapper.getAreas(first.getChildren());
				Logga.Debug("LodgingPlayoffDealer", "First Locations: " + Util.join(firstLocations, "<'name'>", ", ", " och "));
				g.addObject(first, g.getFirstEmptySlot());
				if (g.isFull())
					break;
				List<PlayoffConflictGroup> _backward = new ArrayList<>(backward);
				// Candidates with no area come first. Next come those sharing more locations with
				// first. Ties use the same parity rule as the team path, applied to match counts
				// within forward.
				Collections.sort(_backward, new Comparator<PlayoffConflictGroup>() {
					@Override
					public int compare(PlayoffConflictGroup o1, PlayoffConflictGroup o2) {
						// o1 and/or o2 can be empty (if awaiting bulk)
						Set<Location> adamLocations = TeamAreaWrapper.getAreas(o1.getChildren());
						Set<Location> eveLocations = TeamAreaWrapper.getAreas(o2.getChildren());
						
						if (adamLocations.isEmpty() != eveLocations.isEmpty()) {
							if (adamLocations.isEmpty())
								return -1;
							else if (eveLocations.isEmpty())
								return 1;
						}
						
						adamLocations.retainAll(firstLocations);
						eveLocations.retainAll(firstLocations);
						
						if (adamLocations.size() == eveLocations.size()) {
							// I am adam and next is eve
							int m1 = getMatches(o1, forward);
							int m2 = getMatches(o2, forward);
							if (m1%2 == m2%2)
								return m1 - m2;
							else
								return m1%2 - m2%2;

						}
						return eveLocations.size() - adamLocations.size();
					}
				});
				Set<Location> lastLocations = TeamAreaWrapper.getAreas(_backward.get(0).getChildren());
				Logga.Debug("LodgingPlayoffDealer", "Last Locations: " + Util.join(lastLocations, "<'name'>", ", ", " och "));
				backward.remove(_backward.get(0));
				forward.remove(_backward.get(0));
				g.addObject(_backward.get(0), g.getFirstEmptySlot());
			}
			if (areFull(groups))
				break;
		}
		
		return groups;
	}

	/**
	 * An empty list also counts as only teams.
	 */
	private boolean isOnlyTeams(List<PlayoffConflictGroup> items) {
		for (PlayoffConflictGroup item : items) {
			if (item.getChildren().size() > 1)
				return false;
		}
		return true;
	}

	/**
	 * A team that is not a pseudo team ranks -1, so a run of them forms one list.
	 */
	private int getRank(PlayoffConflictGroup group) {
		BaseTeam team = group.getChildren().get(0);
		if (team instanceof PseudoTeam) {
			return ((PseudoTeam)team).getPseudoPlace();
		} else {
			return -1;
		}
	}

	/**
	 * Counts the other entries that share an area with item; item itself is skipped by reference.
	 * A single team compares its one area, and a team with no area counts 0. An entry with several
	 * teams counts each entry whose area set overlaps its own.
	 */
	private int getMatches(PlayoffConflictGroup item, List<PlayoffConflictGroup> items) {
		if (item.getChildren().size() == 1) {
			int count = 0;
			Location itemArea = new TeamAreaWrapper(item.getChildren().get(0)).getArea();
			if (itemArea != null) {
				for (PlayoffConflictGroup i : items) {
					if (i != item) {
						Location iArea = new TeamAreaWrapper(i.getChildren().get(0)).getArea();
						if (Util.equals(itemArea, iArea))
							count++;
					}
				}
			}
			return count;
		} else {
			int count = 0;
			Set<Location> areas = TeamAreaWrapper.getAreas(item.getChildren());
			if (!areas.isEmpty()) {
				for (PlayoffConflictGroup i : items) {
					if (i != item) {
						Set<Location> iAreas = TeamAreaWrapper.getAreas(i.getChildren());
						iAreas.retainAll(areas);
						if (!iAreas.isEmpty())
							count++;
					}
				}
			}
			return count;
		}
	}

	/**
	 * Returns 1 only when both first teams have the same non-null area.
	 */
	private int getMatches(PlayoffConflictGroup o1, PlayoffConflictGroup o2) {
		Location area1 = new TeamAreaWrapper(o1.getChildren().get(0)).getArea();
		Location area2 = new TeamAreaWrapper(o2.getChildren().get(0)).getArea();
		if (area1 != null) {
			if (Util.equals(area1, area2))
				return 1;
		}
		return 0;
	}
	
}
