/*
 * Colors club teams by the edition day they leave on. The source is either the club-level
 * departure date or the earliest departure among the team's arrival records, depending on the
 * club's form. That time becomes a day label that serves as the color key.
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

public class DepartureColorer extends ConferenceColorer {

	private SelectionHandler sh;

	public DepartureColorer(SelectionHandler sh, LotPart pp) {
		super(pp);
		this.sh = sh;
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		String key = null;

		if (team instanceof Team) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper)team.getRegClub().getPost().wrap();

			if (!rcpw.getForm().arrivalInformationPerTeam().isTrue()) {
				if (rcpw.getDeparture() != null) {
					key = getString(rcpw.getDeparture().getTimeInMillis());
				}
			} else {

				// Starting at Long.MAX_VALUE makes the loop keep the smallest departure time.
				// Times of zero or less are skipped as unset.
				long time = Long.MAX_VALUE;

				for (TeamArrivalSubPostWrapper taspw : ((Team)team).getSubPostWrapper().getArrivals()) {
					if (taspw.getDepartureTime() < time && taspw.getDepartureTime() > 0) {
						time = taspw.getDepartureTime();
					}
				}

				key = getString(time);

			}
		}

		return key == null ? null : getColor(key);
	}

	private String getString(long time) {
		EditionDay day = sh.getEdition().getEditionDay(new Date(time));
		// A time that matches no edition day yields null, and so no color.
		if (day == null) return null;
		return T.T("Dag X, Y/Z", day.getIndex(), day.getDay(), day.getMonth());
	}

	@Override
	public String getLabel() {
		return T.T("Avresedag");
	}

}
