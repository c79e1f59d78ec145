/*
 * Sets up team conflict solving for a category: a list of Conflict rules decides when two teams
 * clash, and a relation scores how they should be placed apart. Both go, with the caller's groups,
 * to a ConflictSolver. Callers get an instance from create and then call execute. The category is
 * stored for subclasses, but the mixed strategy never reads it. For two pseudo teams, the
 * relation's score is scaled by how far apart their placings are.
 */
package algorithm.conflict;

import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.common.impl.EntityImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.PseudoTeam;

public abstract class TeamConflictStrategy {

	/**
	 * Adapts a BaseTeam relation to pseudo teams by weighting its result with the gap between
	 * their placings.
	 */
	private static class PseudoTeamRelation implements Relation<PseudoTeam> {
		private Relation<BaseTeam> relation;

		public PseudoTeamRelation(Relation<BaseTeam> relation) {
			this.relation = relation;
		}

		public int compare(PseudoTeam adam, PseudoTeam eve) {
			// The factor is always odd and at least 1, so the sign of the inner result is kept;
			// e.g. places 1 and 3 give |(1-3)*2|+1 = 5 times the inner compare, and equal places
			// give 1 times it.
			return (Math.abs((adam.getPseudoPlace() - eve.getPseudoPlace()) * 2) + 1) * relation.compare(adam, eve);
		}

		public boolean better(PseudoTeam oldItem, PseudoTeam newItem) {
			return relation.better(oldItem, newItem);
		}
	}

	public static class PseudoTeamConflict implements Conflict<BaseTeam> {
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			// Non-pseudo teams never clash here; pseudo teams clash only when both are of the same
			// subtype and point at the same source division.
			if(adam.isPseudo() && eve.isPseudo()) {
				if(adam instanceof PseudoTeam && eve instanceof PseudoTeam) {
					return EntityImpl.equals(((PseudoTeam)adam).getPseudoDivision(), ((PseudoTeam)eve).getPseudoDivision());
				} else if(adam instanceof LinkTeam && eve instanceof LinkTeam) {
					return EntityImpl.equals(((LinkTeam)adam).getLinkDivision(), ((LinkTeam)eve).getLinkDivision());
				} else {
					return false;
				}
			}
			else return false;
		}

		public String toString() {
			return common.T.T("samma grupp");
		}
	}

	public static class PseudoTeamConflict2 implements Conflict<BaseTeam> {
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			// Clashes only when two pseudo teams share a placing number, regardless of which
			// division they come from.
			if(adam.isPseudo() && eve.isPseudo()) {
				if(adam instanceof PseudoTeam && eve instanceof PseudoTeam) {
					return ((PseudoTeam)adam).getPseudoPlace() == ((PseudoTeam)eve).getPseudoPlace();
				} else return false;
			}
			else return false;
		}

		public String toString() {
			return common.T.T("samma placering");
		}
	}

	public static class PseudoTeamConflict3 implements Conflict<BaseTeam> {
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			if(adam.isPseudo() && eve.isPseudo()) {
				if(adam instanceof PseudoTeam && eve instanceof PseudoTeam) {
					PseudoTeam pa = (PseudoTeam)adam;
					PseudoTeam pe = (PseudoTeam)eve;
					// A pseudo team with no source division never conflicts.
					if(pa.getPseudoDivision() == null || pe.getPseudoDivision() == null) return false;
					// Only source divisions in a stage ranked above 1 are considered, and both
					// divisions must belong to the same stage.
					if(pa.getPseudoDivision().getStage().getRank() > 1) {
						Division da = pa.getPseudoDivision();
						Division de = pe.getPseudoDivision();
						if(da.getStage().equals(de.getStage())) {
							return hasSamePseudoTeamGroups(da, de);
						}
						else return false;
					}
					else
						return false;
				} else return false;
			}
			else return false;
		}

		private boolean hasSamePseudoTeamGroups(Division d1, Division d2) {
			List<Division> d1s = getPseudoTeamGroups(d1);
			List<Division> d2s = getPseudoTeamGroups(d2);
			// retainAll modifies d1s in place, leaving only the divisions that also appear in d2s;
			// any overlap counts as a conflict.
			d1s.retainAll(d2s);
			return !d1s.isEmpty();
		}

		private List<Division> getPseudoTeamGroups(Division d) {
			return Util.filterList(d.getTeams(), new Util.Converter<BaseTeam, Division>() {
				public Division convert(BaseTeam s) {
					// Teams that are not PseudoTeam map to null.
					if(s instanceof PseudoTeam)
						return ((PseudoTeam)s).getPseudoDivision();
					else return null;
				}
			});
		}

		public String toString() {
			return common.T.T("samma samling grupper");
		}
	}

	public static class MatchTeamConflict implements Conflict<BaseTeam> {
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			if(adam.isPseudo() && eve.isPseudo()) {
				if(adam instanceof MatchTeam && eve instanceof MatchTeam) {
					// Two pseudo match teams clash when their matches come from rounds of equal
					// rank.
					return ((MatchTeam)adam).getMatch().getRound().rank() == ((MatchTeam)eve).getMatch().getRound().rank();
				}
				else return false;
			}
			else return false;
		}
	}

	public static class SameTypeConflict implements Conflict<BaseTeam> {
		public boolean hasConflict(BaseTeam adam, BaseTeam eve) {
			// Compares exact runtime classes, so two different subclasses of a shared type do not
			// clash.
			return adam.getClass() == eve.getClass();
		}

		public String toString() { return common.T.T("samma typ av lag"); }
	}

	private static class MixedTeamConflictStrategy extends TeamConflictStrategy {
		/**
		 * The rules are applied in insertion order: the division and stage-group pseudo conflicts
		 * first, then those from ConflictFactory.
		 */
		private List<Conflict<BaseTeam>> conflicts = new ArrayList<Conflict<BaseTeam>>();

		public MixedTeamConflictStrategy(LocalCategory cat) {
			super(cat);
			conflicts.add(new PseudoTeamConflict());
			conflicts.add(new PseudoTeamConflict3());
			// This local list shadows the field, so the loop must write through this.conflicts to
			// append the factory's rules.
			List<Conflict<BaseTeam>> conflicts = ConflictFactory.createConflicts();
			for(Conflict<BaseTeam> c : conflicts) {
				this.conflicts.add(c);
			}
		}

		public void execute(List<? extends ConflictGroup<BaseTeam>> groups, final Relation<BaseTeam> relation) {
			ConflictSolver<BaseTeam> cS = new ConflictSolver<BaseTeam>(conflicts);
			cS.solve(groups, new Relation<BaseTeam>() {
				public int compare(BaseTeam adam, BaseTeam eve) {
					// Only pairs where both teams are PseudoTeam get the placing weight; any other
					// pair uses the caller's relation unchanged.
					if(adam instanceof PseudoTeam && eve instanceof PseudoTeam) {
						return new PseudoTeamRelation(relation).compare((PseudoTeam)adam, (PseudoTeam)eve);
					}
					else {
						return relation.compare(adam, eve);
					}
				}

				public boolean better(BaseTeam oldItem, BaseTeam newItem) {
					return relation.better(oldItem, newItem);
				}
			});
		}
	}

	/**
	 * Every category gets the mixed strategy.
	 */
	public static TeamConflictStrategy create(LocalCategory category) {
		return new MixedTeamConflictStrategy(category);
	}

	protected LocalCategory category;

	protected TeamConflictStrategy(LocalCategory c) {
		category = c;
	}

	public abstract void execute(List<? extends ConflictGroup<BaseTeam>> groups, Relation<BaseTeam> relation);

	public void execute(Relation<BaseTeam> relation, ConflictGroup<BaseTeam>... groups) {
		// Arrays.asList gives a fixed-size view of the varargs array, so the groups are passed
		// without copying.
		execute(Arrays.asList(groups), relation);
	}
}
