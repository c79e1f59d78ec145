package algorithm.conference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;

/**
 * Tells, while teams are drawn into conferences, whether teams of one club can meet too early.
 * Two conferences meet before a playoff level when the playoff their stage leads to has a place of
 * each (a pseudo team of the conference) in the same part of its ladder, the part that yields one
 * of the teams left at that level. Teams of one conference always meet.
 */
public class ConferencePlayoffLotterUtil {

	public enum BranchLevels {
		semi(4), quarter(8), eigth(16);

		private final int teamsLeft;

		private BranchLevels(int teamsLeft) {
			this.teamsLeft = teamsLeft;
		}
	}

	/**
	 * The other teams of the team's club in the same category.
	 */
	public static List<Team> getTeamsFromTheSameClub(BaseTeam team) {
		List<Team> teams = new ArrayList<Team>();
		if (team.isPseudo() || team.getRegClub() == null) {
			return teams;
		}
		for (Team t : team.getRegClub().getTeams()) {
			if (t.getCategoryId() == team.getCategoryId() && t.getId() != team.getId()) {
				teams.add(t);
			}
		}
		return teams;
	}

	/**
	 * Whether team, in its present conference, can meet one of teams before level.
	 */
	public static boolean isInConflict(Team team, List<Team> teams, BranchLevels level) {
		Division division = team.getDivision();
		return division instanceof Conference && isInConflict(team, (Conference) division, teams, level);
	}

	/**
	 * Whether team, placed in conference, can meet one of teams (in their present conferences)
	 * before level.
	 */
	public static boolean isInConflict(Team team, Conference conference, List<Team> teams, BranchLevels level) {
		for (Team other : teams) {
			if (other.getId() == team.getId() || !(other.getDivision() instanceof Conference)) {
				continue;
			}
			Conference otherConference = (Conference) other.getDivision();
			if (otherConference.getId() == conference.getId() || meetBefore(conference, otherConference, level)) {
				return true;
			}
		}
		return false;
	}

	private static boolean meetBefore(Conference c1, Conference c2, BranchLevels level) {
		for (Stage stage : c1.getStage().getTransition().getTargets()) {
			if (!(stage instanceof PlayoffStage)) {
				continue;
			}
			for (Division division : c1.getLocalCategory().getLocal(c1.getSubCup(), c1.getEdition(), stage).getDivisions()) {
				if (!(division instanceof Playoff)) {
					continue;
				}
				List<BaseTeam> ladder = ((Playoff) division).getTeamsInLadder();
				int branchSize = ladder.size() / level.teamsLeft;
				if (branchSize < 1) {
					continue;
				}
				Set<Integer> branches = branches(ladder, c1, branchSize);
				branches.retainAll(branches(ladder, c2, branchSize));
				if (!branches.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The parts of the ladder that hold a place of the conference.
	 */
	private static Set<Integer> branches(List<BaseTeam> ladder, Conference conference, int branchSize) {
		Set<Integer> branches = new HashSet<Integer>();
		for (int i = 0; i < ladder.size(); i++) {
			BaseTeam t = ladder.get(i);
			if (t instanceof PseudoTeam && ((PseudoTeam) t).getPseudoDivisionId() == conference.getId()) {
				branches.add(i / branchSize);
			}
		}
		return branches;
	}
}
