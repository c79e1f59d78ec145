/*
 * Colors club teams by the edition day they arrive on. The club's form picks the source: either a
 * single club-level arrival date, or the latest time among the team's own arrival records. That
 * time becomes a day label through the edition's day lookup, and the label is the color key, so
 * teams arriving on the same day share a color.
 */
package renterio.cup.conference.colorers;

import common.T;

import java.util.Date;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;

import org.eclipse.swt.graphics.Color;

import renterio.SelectionHandler;
import renterio.cup.LotPart;

public class ArrivalColorer extends ConferenceColorer {

	private SelectionHandler sh;

	public ArrivalColorer(SelectionHandler sh, LotPart pp) {
		super(pp);
		this.sh = sh;
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		String key = null;

		if (team instanceof Team) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper)team.getRegClub().getPost().wrap();

			if (!rcpw.getForm().arrivalInformationPerTeam().isTrue()) {
				if (rcpw.getArrival() != null) {
					key = getString(rcpw.getArrival().getTimeInMillis());
				}
			} else {

				// Starting at 0 makes the loop keep the largest arrival time; with no arrival
				// records the epoch time is passed on.
				long time = 0;

				for (TeamArrivalSubPostWrapper taspw : ((Team)team).getSubPostWrapper().getArrivals()) {
					if (taspw.getArrivalTime() > time) {
						time = taspw.getArrivalTime();
					}
				}

				key = getString(time);

			}

		}

		return key == null ? null : getColor(key);
	}

	private String getString(long time) {
		EditionDay day = sh.getEdition().getEditionDay(new Date(time));
		// A time that falls on no edition day yields null, which getColor turns into no color.
		if (day == null) return null;
		return T.T("Dag X, Y/Z", day.getIndex(), day.getDay(), day.getMonth());
	}

	@Override
	public String getLabel() {
		return T.T("Ankomstdag");
	}

}
