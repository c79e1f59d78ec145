/*
 * Bracket tree nodes that serve both as dealer targets and as conflict groups. Leaves wrap one
 * team; inner nodes hold two child nodes in slots 0 and 1, filled through addObject. getChildren
 * flattens a tree left to right, find searches it, and getMate returns a team's opponent at its
 * lowest pairing. setToken walks the whole tree to replace one team object with another.
 */
package algorithm.playoff;

import algorithm.conflict.ConflictGroup;
import algorithm.deal.DealerGroup;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.BaseTeam;

public abstract class PlayoffConflictGroup extends ConflictGroup<BaseTeam> implements DealerGroup<PlayoffConflictGroup> {
	/**
	 * Leaf node: always full, has no slots, and its team is the mate of any team asked about.
	 */
	private static class Team extends PlayoffConflictGroup {
		private BaseTeam team;

		public Team(BaseTeam team) {
			this.team = team;
		}

		@Override
		public List<BaseTeam> getChildren() {
			List<BaseTeam> l = new ArrayList<BaseTeam>();
			l.add(team);
			return l;
		}

		@Override
		public Object getToken(BaseTeam item) {
			return item;
		}

		/**
		 * Replaces the team only when the token is that exact object; tokens are the items
		 * themselves, since getToken returns its argument.
		 */
		@Override
		public void setToken(Object token, BaseTeam item) {
			if (token == team && item != null) {
				team = item;
			}
		}

		@Override
		public int getSize() {
			return 1;
		}

		@Override
		public int getFirstEmptySlot() {
			throw new UnsupportedOperationException("FinalConflictTeam has no empty slots");
		}

		@Override
		public void addObject(PlayoffConflictGroup object, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isFull() {
			return true;
		}

		@Override
		public BaseTeam getMate(BaseTeam team) {
			return this.team;
		}

		@Override
		protected boolean find(BaseTeam team) {
			return team == this.team;
		}

		@Override
		public String toString() {
			return team.toString();
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof Team) {
				return Util.equals(((Team)object).team, team);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return team.hashCode();
		}
	}

	/**
	 * Inner node; nodes made by create(int) start with both slots empty, and getChildren, find and
	 * getMate need both slots filled.
	 */
	private static class Group extends PlayoffConflictGroup {
		private PlayoffConflictGroup adam, eve;

		@Override
		public List<BaseTeam> getChildren() {
			List<BaseTeam> list = new ArrayList<BaseTeam>(adam.getChildren());
			list.addAll(eve.getChildren());
			return list;
		}

		@Override
		public Object getToken(BaseTeam item) {
			return item;
		}

		@Override
		public void setToken(Object token, BaseTeam item) {
			adam.setToken(token, item);
			eve.setToken(token, item);
		}

		@Override
		public int getSize() {
			return 2;
		}

		@Override
		public int getFirstEmptySlot() {
			if (adam == null)
				return 0;
			if (eve == null)
				return 1;
			return -1;
		}

		@Override
		public void addObject(PlayoffConflictGroup object, int index) {
			if (index == 0) {
				adam = object;
			} else if (index == 1) {
				eve = object;
			} else {
				throw new RuntimeException();
			}
		}

		@Override
		public boolean isFull() {
			return adam != null && eve != null;
		}

		@Override
		public BaseTeam getMate(BaseTeam team) {
			if (adam.find(team)) {
				if (eve.getMate(team) != null)
					return eve.getMate(team);
				return adam.getMate(team);
			}
			if (eve.find(team)) {
				if (adam.getMate(team) != null)
					return adam.getMate(team);
				return eve.getMate(team);
			}
			// Null when neither subtree holds the team.
			return null;
		}

		@Override
		protected boolean find(BaseTeam team) {
			return adam.find(team) || eve.find(team);
		}

		@Override
		public String toString() {
			return adam + " : " + eve;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof Group) {
				return Util.equals(((Group)object).adam, adam) && Util.equals(((Group)object).eve, eve);
			}
			return false;
		}

		/**
		 * Empty slots hash as an empty string, so unfilled groups can still be hashed.
		 */
		@Override
		public int hashCode() {
			return Util.coalesce(adam, "").hashCode() + Util.coalesce(eve, "").hashCode() * 37;
		}
	}

	/**
	 * One leaf per team, in list order.
	 */
	public static List<PlayoffConflictGroup> create(List<BaseTeam> teams) {
		List<PlayoffConflictGroup> list = new ArrayList<PlayoffConflictGroup>();
		for (int i = 0; i < teams.size(); i++) {
			list.add(new Team(teams.get(i)));
		}
		return list;
	}

	/**
	 * Empty two-slot nodes for the dealer to fill.
	 */
	public static List<PlayoffConflictGroup> create(int amount) {
		List<PlayoffConflictGroup> list = new ArrayList<PlayoffConflictGroup>();
		for (int i = 0; i < amount; i++) {
			list.add(new Group());
		}
		return list;
	}

	public abstract BaseTeam getMate(BaseTeam team);

	protected abstract boolean find(BaseTeam team);
}
