/*
 * Splits a team count into groups whose sizes come from an allowed list, using as many of the
 * earlier sizes as possible. calculate stores the sizes for the getters or throws
 * NoComboException. The force methods move the count down or up until a split exists.
 */
package algorithm.groupcalc;

import common.T;

import java.util.ArrayList;
import java.util.List;

public class GroupCalc {
	
	public class NoComboException extends Exception {
		private static final long serialVersionUID = 1L;
		private int teamCount;
		public NoComboException(int teamCount) {
			super(T.T("No combination"));
			this.teamCount = teamCount;
		}
		public int getTeamCount() {
			return teamCount;
		}
	}
	
	private List<Integer> groupTeams = new ArrayList<>();

	public void calculate(int teamCount, List<Integer> validTeamCounts) throws NoComboException {
		groupTeams = new ArrayList<>();
		if (!calculate(teamCount, validTeamCounts, groupTeams))
			throw new NoComboException(teamCount);
	}

	public int getGroupCount() {
		return groupTeams.size();
	}

	public int getTeamCount(int group) {
		return groupTeams.get(group);
	}
	
	/**
	 * Takes as many groups of the first size as fit, recurses on the remainder with the other
	 * sizes, and drops one group on each failure. For example, 13 with [5,4]: two fives leave 3,
	 * which fails; one five leaves 8 = 4+4, giving [5,4,4].
	 */
	private boolean calculate(int teamCount, List<Integer> validTeamCounts, List<Integer> result) {
		if (teamCount==0||validTeamCounts.isEmpty())
			return false;
		
		int validTeamCount = validTeamCounts.get(0);
		int groupCount = (int)Math.floor(teamCount/validTeamCount);
		// An exact fit ends the loop even though the zero remainder returns false.
		while (!calculate(teamCount-groupCount*validTeamCount, validTeamCounts.subList(1, validTeamCounts.size()), result) && groupCount*validTeamCount!=teamCount) {
			if (--groupCount < 0)
				return false;
		}
		for (int i = 0; i < groupCount; i++)
			result.add(0, validTeamCount);
		return true;
	}
	
	public int forceCalculateDown(int size, List<Integer> validTeamCounts) {
		while (size > 0) {
			try {
				calculate(size, validTeamCounts);
				break;
			} catch (NoComboException e) {
				size--;
			}
		}
		
		return size;
	}
	
	public int forceCalculateUp(int size, List<Integer> validTeamCounts) {
		// With no sizes no count ever fits, so it returns at once instead of counting up forever.
		if (validTeamCounts.isEmpty())
			return 0;
		
		while (size > 0) {
			try {
				calculate(size, validTeamCounts);
				break;
			} catch (NoComboException e) {
				size++;
			}
		}
		
		return size;
	}

	/**
	 * A later calculate swaps in a new list and leaves an earlier returned list unchanged.
	 */
	public List<Integer> getGroupCounts() {
		return groupTeams;
	}
	
}
