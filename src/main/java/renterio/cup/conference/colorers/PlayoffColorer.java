/*
 * Colors teams during the playoff draw so that clashes between teams of the same club before the
 * chosen branch level become visible. Without a drag, teams already in conflict turn red. While a
 * Team is being dragged, each team is colored by whether the dragged team would clash in that
 * team's conference, or whether a swap would. The colors are fixed GUI constants, so the base
 * class's color pool and legend are not touched.
 */
package renterio.cup.conference.colorers;

import algorithm.conference.ConferencePlayoffLotterUtil;

import common.T;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;

import common.Util;
import org.eclipse.swt.graphics.Color;

import renterio.DNDManager;
import renterio.SelectionHandler;
import renterio.cup.LotPart;
import renterio.util.GUI;

public class PlayoffColorer extends ConferenceColorer {

	private SelectionHandler sh;
	private ConferencePlayoffLotterUtil.BranchLevels level;

	public PlayoffColorer(LotPart pp, SelectionHandler sh, ConferencePlayoffLotterUtil.BranchLevels level) {
		super(pp);
		this.sh = sh;
		this.level = level;
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		List<Team> teams = ConferencePlayoffLotterUtil.getTeamsFromTheSameClub(team);
		// Teams that are not in a conference get no color.
		if (conference == null) return null;

		if (DNDManager.hasDrag()) {

			if (DNDManager.peekDrag() instanceof Team) {

				Conference draggedConference = null;
				if (DNDManager.peekSource() instanceof TeamSlot) {
					draggedConference = ((TeamSlot)DNDManager.peekSource()).getConference();
				}

				// Teams in the conference the drag started from get no color.
				if (Util.equals(conference, draggedConference)) return null;

				Team draggedTeam = (Team)DNDManager.peekDrag();
				List<Team> draggedTeams = ConferencePlayoffLotterUtil.getTeamsFromTheSameClub(draggedTeam);


				if (draggedTeams.contains(team)) {
					// We are dragging this team
					return GUI.SWTColor(GUI.RGB_BLUE);

				} else if (ConferencePlayoffLotterUtil.isInConflict(draggedTeam, conference, draggedTeams, level)) {
					// The dragged team would be in conflict with its club's teams in this conference.
					return GUI.SWTColor(GUI.RGB_RED);

				} else if (teams.isEmpty()) {
					// We can just put it anywhere in this conference without conflicts
					return GUI.SWTColor(GUI.RGB_GREEN);

				} else if (draggedConference != null) {

					// Tests whether this team, moved into the dragged team's source conference as
					// in a swap, would clash there. If it would, the color is red when the team
					// has no conflict where it is now, and gray when it already clashes there.
					if (ConferencePlayoffLotterUtil.isInConflict((Team)team, draggedConference, teams, level)) {
						// There is a conflict, but it might be possible to swap teams...

						if (!ConferencePlayoffLotterUtil.isInConflict((Team)team, teams, level)) {
							return GUI.SWTColor(GUI.RGB_RED);
						} else {
							return GUI.SWTColor(GUI.RGB_GRAY);
						}

					} else {
						// Green means this team could move into the source conference without a
						// clash.
						return GUI.SWTColor(GUI.RGB_GREEN);
					}

				}
			}
		} else {

			if (!teams.isEmpty()) {
				// Red when this team already clashes with its club-mates at the chosen level.
				if (ConferencePlayoffLotterUtil.isInConflict((Team)team, teams, level)) {
					return GUI.SWTColor(GUI.RGB_RED);
				}
			}

			return null;
		}

		return null;
	}

	@Override
	public String getLabel() {
		// Only these three levels have labels; any other level gives null.
		switch (level) {
		case eigth:
			return T.T("Slutspel (Möts innan 1/8)");
		case quarter:
			return T.T("Slutspel (Möts innan 1/4)");
		case semi:
			return T.T("Slutspel (Möts innan semi)");
		default:
			return null;
		}
	}


	@Override
	public Color getColor(Conference conference) {

		if (DNDManager.hasDrag()) {
			return null;
		}

		return null;
	}

}
