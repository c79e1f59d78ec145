/*
 * Replaces the playing times of the single team in a league club registration with a
 * comma-separated list of epoch-millisecond values. It checks the club id, login and edit rights
 * as the rank service does and uses the same status codes. It then marks the time post approved.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.RegistrationClub;
import modules.cup.impl.RegistrationClubImpl;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TimeSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SetLeagueTeamTimesService implements Service {

	private WebRequest wr;

	public SetLeagueTeamTimesService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		String regClubIdStr = params.get("regClubId");
		String timesStr = params.get("times");
		try {

			if (!Util.isNumeric(regClubIdStr)) {

				resp.setStatus(2, "Bad regClubId: '" + regClubIdStr + "'");
				return;
			}

			if (!wr.getSessionGuard().isLoggedIn()) {

				resp.setStatus(3, "Not logged in");
				return;
			}

			int regClubId = new Integer(regClubIdStr);
			RegistrationClub regClub = (RegistrationClub) RegistrationClubImpl.SQL.getEntity(regClubId);

			// Make sure this user can edit the regClub
			if (!wr.getSessionGuard().mayEdit(regClub.getPostWrapped())) {

				resp.setStatus(4, "Not owner of this club.");
				return;
			}

			LeaguePostWrapper lpw = (LeaguePostWrapper) regClub.getPostWrapped();
			TimeSubPostWrapper tspw = lpw.getOnlyTeam().getTimePost();
			Set<Date> teamTimes = tspw.getTimes();

			// Empty the list of times
			teamTimes.clear();

			// go through all new times
			for (String timeStr : timesStr.split(",")) {

				// Each time is given in epoch milliseconds
				long time = Long.parseLong(timeStr);
				teamTimes.add(new Date(time));
			}
			// The rank service sets PENDING, but this change is marked approved straight away.
			tspw.setStatus(Revision.Status.APPROVED);

			resp.setStatus(0, "OK");
		} catch (Exception e) {

			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
